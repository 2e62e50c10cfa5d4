/*
 * Used by tests in place of the system. The constructor creates the single service instance and
 * registers its binder for the service intent, so binds made later resolve to it. launch builds an
 * activity through its full setup and drains the start requests it queued. Those starts go to the
 * same controller, so one service object sees every bind and start. idle() then runs what the main
 * looper holds. A test must build AppHost before launching any activity that binds.
 */
package ru.dranotra.agroslalom;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android system's part that Robolectric lacks for this app: a service manager. The service that the app
 * starts and binds (AgroslalomService) is created as the system would create it, its binder is handed to the app's
 * bindService calls, and the start requests the app makes are delivered to it.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<AgroslalomService> serviceController;
    public final AgroslalomService service;

    public AppHost() {
        serviceController = Robolectric.buildService(AgroslalomService.class).create();
        service = serviceController.get();
        Intent intent = new Intent(app, AgroslalomService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, AgroslalomService.class), service.onBind(intent));
    }

    /** Launches an activity and delivers the service start requests it makes. */
    public <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        deliverStarts();
        return controller;
    }

    /** Delivers the start requests the app has made so far, and runs what they post. */
    public void deliverStarts() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Each queued intent becomes one onStartCommand call with flags 0 and start id 1,
            // looping until the queue is empty.
            serviceController.withIntent(started).startCommand(0, 1);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
