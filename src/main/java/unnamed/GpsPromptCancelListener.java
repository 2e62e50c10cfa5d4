/*
 * Finishes EnableInternalGPSActivity with result 0x00 when the GPS prompt is cancelled, the same
 * result the negative button's listener gives.
 */
package unnamed;

import android.content.DialogInterface;

import ru.dranotra.agroslalom.activities.EnableInternalGPSActivity;

/**
 * Handles GPS prompt cancel events.
 */
public class GpsPromptCancelListener implements DialogInterface.OnCancelListener {
    final EnableInternalGPSActivity activity;
    
    public GpsPromptCancelListener(EnableInternalGPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finishWithResult(0x00);
    }
}
