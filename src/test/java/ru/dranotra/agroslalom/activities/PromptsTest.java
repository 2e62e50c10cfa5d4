/*
 * Robolectric tests of the small prompt screens. ask() opens a prompt with a shared ResultReceiver
 * and checks the message of the dialog shown. It then clicks one button and checks that the screen
 * finished, leaving the answer code in a one-slot array. The Bluetooth status screen is checked
 * for its first text, its updates from broadcasts, its finishing on request and the removal of its
 * receiver once destroyed.
 */
package ru.dranotra.agroslalom.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.dranotra.agroslalom.AppHost;
import ru.dranotra.agroslalom.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The prompt activities answer through their ResultReceiver. EnableBluetoothActivity and the "yes" of
 * UseInternalGPSActivity are driven by ProvidersTest, where the connect thread started them.
 */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * -1 means no answer has arrived yet; the array lets the anonymous receiver store the code in
     * a final field.
     */
    final int[] answer = {-1};
    /**
     * With a null handler, ResultReceiver.send calls onReceiveResult directly on the sending
     * thread, so the answer is set before the click returns.
     */
    final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            answer[0] = resultCode;
        }
    };

    Activity ask(Class<? extends Activity> prompt, int expectedMessage, int button) {
        // The receiver travels in the "ResultReceiver" extra; setup() runs the prompt up to
        // resume, by which point the dialog is expected to be shown.
        Activity activity = Robolectric.buildActivity(prompt,
                new Intent(app, prompt).putExtra("ResultReceiver", receiver)).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(expectedMessage), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // idle() runs any work the click posted, so the finish can happen before the check below.
        AppHost.idle();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void gpsQuestionsAnswerThroughTheirResultReceiver() {
        ask(UseInternalGPSActivity.class, R.string.use_inner_gps_for_speed_question, DialogInterface.BUTTON_NEGATIVE);
        // The negative button answers 0.
        assertEquals(0, answer[0]);

        Activity activity = ask(EnableInternalGPSActivity.class, R.string.ask_enable_gps_msg, DialogInterface.BUTTON_POSITIVE);
        // The positive button answers 1 and also opens the system location settings.
        assertEquals(1, answer[0]);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void bluetoothStatusShowsItsTextAndFollowsBroadcasts() {
        ActivityController<BluetoothStatusActivity> controller = Robolectric.buildActivity(BluetoothStatusActivity.class,
                new Intent(app, BluetoothStatusActivity.class)
                        .putExtra("ru.dranotra.agroslalom.BluetoothStatusActivity.STATUS_STRING", "Connecting")).setup();
        BluetoothStatusActivity activity = controller.get();
        TextView text = activity.findViewById(R.id.status_text);
        // The first text comes from the STATUS_STRING extra of the starting intent.
        assertEquals("Connecting", text.getText().toString());

        app.sendBroadcast(new Intent("ru.dranotra.agroslalom.BluetoothStatusActivity.SET")
                .putExtra("ru.dranotra.agroslalom.BluetoothStatusActivity.STATUS_STRING", "Connected"));
        AppHost.idle();
        // A SET broadcast carrying a new STATUS_STRING replaces the text while the screen is open.
        assertEquals("Connected", text.getText().toString());
        app.sendBroadcast(new Intent("ru.dranotra.agroslalom.BluetoothStatusActivity.FINISH"));
        AppHost.idle();
        assertTrue(activity.isFinishing());
        // Once closed, the screen no longer listens for status broadcasts.
        controller.destroy();
        // No receiver is left registered for the SET action once the screen has been destroyed.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("ru.dranotra.agroslalom.BluetoothStatusActivity.SET")).isEmpty());
    }
}
