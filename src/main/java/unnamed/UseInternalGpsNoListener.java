/*
 * Answers the dialog's negative button by calling sendResult with 0 on the activity, the same code
 * sent when the dialog is cancelled.
 */
package unnamed;

import android.content.DialogInterface;

import ru.dranotra.agroslalom.activities.UseInternalGPSActivity;

public class UseInternalGpsNoListener implements
        DialogInterface.OnClickListener {
    final UseInternalGPSActivity activity;


    public UseInternalGpsNoListener(UseInternalGPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.sendResult(0);
    }
}
