/*
 * A base activity that binds to the service while it is started and subscribes itself as a
 * position listener to the service's location provider while it is resumed. Three triggers try to
 * subscribe: onResume, onServiceConnected and a provider-created broadcast. The subscribed flag
 * lets each of them do so without registering twice. The receiver lives from onCreate to
 * onDestroy. connected mirrors whether the provider reports a fix; it is seeded when the service
 * connects and updated on each state change.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import ru.dranotra.agroslalom.AgroslalomService;

public class AgroslalomActivity extends Activity implements ServiceConnection, PositionListener{

    AgroslalomService service;

    BroadcastReceiver receiver = new ActivityProviderReceiver(this);

    boolean connected = false;
    /**
     * Stays Integer.MAX_VALUE until setRequestInterval is called, and is passed to the provider on
     * each start.
     */
    int interval = Integer.MAX_VALUE;

    boolean subscribed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerProviderReceiver();
    }

    public void registerProviderReceiver() {
        IntentFilter filter = new IntentFilter("ru.dranotra.agroslalom.AgroslalomService.PROVIDER_CREATED");
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        // A subscription made by a late provider broadcast while paused has no onPause to stop it.
        stopProviderRequest();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent serviceIntent = new Intent(this, AgroslalomService.class);
        // With flags 0 the bind does not create the service, so onServiceConnected fires only once
        // the service exists.
        bindService(serviceIntent, this, 0);
    }

    /**
     * Binds as onStart does, for a caller that has just started the service.
     */
    public void bindService() {
        bindService(new Intent(this, AgroslalomService.class), this, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (null != service) {
            this.startProviderRequest();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != service) {
            this.stopProviderRequest();
        }
    }

    /**
     * Runs only the platform onResume, skipping the subscription attempt made by this class's
     * onResume.
     */
    public void superOnResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(this);
    }

    public void setRequestInterval(int interval) {
        // The interval is read only when a subscription starts, so a change after binding could
        // not reach a subscription already made; it is refused instead.
        if (this.isServiceBound()) {
            throw new IllegalStateException("Request interval must be set before service connection");
        }
        this.interval = interval;
    }

    public void startProviderRequest() {
        if (!subscribed) {
            // With no provider yet, subscribed stays false, so a later call (for example from the
            // provider-created broadcast) can retry.
            if (this.getProvider() != null) {
                // The new Handler is tied to the calling thread's looper, which is the main thread
                // in these lifecycle callbacks.
                this.getProvider().start(interval, this, new Handler());
                subscribed = true;
            }
        }
    }

    public void stopProviderRequest() {
        if (subscribed) {
            if (this.getProvider() != null) {
                this.getProvider().stop(this);
            }
            // The flag is cleared even when the provider is gone, so a later start subscribes to
            // whichever provider then exists.
            subscribed = false;
        }
    }

    public boolean isServiceBound() {
        return service != null;
    }

    public boolean isConnected() {
        return connected;
    }

    public AgroslalomService getService() {
        return service;
    }

    public LocationProvider getProvider() {
        return this.isServiceBound() ? service.getProvider() : null;
    }

    public FieldDatabase getTracker() {
        return this.isServiceBound() ? service.getDatabase() : null;
    }

    public boolean hasTracker() {
        return this.isServiceBound() && service.getDatabase() != null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Any binder other than a ServiceBinder throws ClassCastException here.
        service = ((ServiceBinder)binder).getService();
        this.startProviderRequest();
        if (this.getProvider() != null) {
            // Seeds connected from the provider's current state instead of waiting for
            // onStateChanged.
            this.connected = this.getProvider().getState().hasFix();
        }
    }


    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing both makes isServiceBound and isConnected report false once the service is
        // gone.
        connected = false;
        service = null;
    }


    /**
     * Positions are ignored; only the fix state is tracked.
     */
    @Override
    public void onLocation(TimedPose pose, float dx, float dh) {
    }

    @Override
    public void onStateChanged(LocationState state) {
        connected = state.hasFix();
    }

    /**
     * Called by ActivityProviderReceiver when the provider-created broadcast arrives.
     */
    public void onProviderCreated() {
        this.startProviderRequest();
    }

}
