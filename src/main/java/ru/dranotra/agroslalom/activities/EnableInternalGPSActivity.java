/*
 * Asks the user in a yes/no dialog whether to turn on the device's GPS, and reports the outcome
 * through the optional "ResultReceiver" extra. The yes, no and cancel listeners are each built
 * with this activity, so they can call finishWithResult with the code to send before closing.
 */
package ru.dranotra.agroslalom.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.ResultReceiver;

import ru.dranotra.agroslalom.R;
import unnamed.ThemeHelper;
import unnamed.GpsPromptCancelListener;
import unnamed.GpsPromptNegativeListener;
import unnamed.LocationSettingsListener;

public class EnableInternalGPSActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.enable_gps_title));
        builder.setMessage(getResources().getString(R.string.ask_enable_gps_msg));
        builder.setPositiveButton(android.R.string.yes, new LocationSettingsListener(this));
        builder.setNegativeButton(android.R.string.no, new GpsPromptNegativeListener(this));
        builder.setOnCancelListener(new GpsPromptCancelListener(this));
        // The dialog is the only thing this activity shows; it has no layout of its own.
        builder.show();
    }

    public void finishWithResult(int resultCode) {
        // The receiver extra is optional here. Without it the activity just finishes, and
        // resultCode is not delivered.
        ResultReceiver receiver = (ResultReceiver) getIntent().getParcelableExtra("ResultReceiver");
        if (receiver != null)
            receiver.send(resultCode, null);
        finish();
    }
}
