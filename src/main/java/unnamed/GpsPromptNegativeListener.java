/*
 * On the GPS prompt's negative button, finishes EnableInternalGPSActivity with result 0x00,
 * whatever button index arrives in which.
 */
package unnamed;

import android.content.DialogInterface;

import ru.dranotra.agroslalom.activities.EnableInternalGPSActivity;

public class GpsPromptNegativeListener implements DialogInterface.OnClickListener {
    final EnableInternalGPSActivity activity;
    
    public GpsPromptNegativeListener(EnableInternalGPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finishWithResult(0x00);
    }
}
