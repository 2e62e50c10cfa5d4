/*
 * Answers the dialog's positive button by calling sendResult with 1 on the activity; the cancel
 * and No handlers send 0 instead.
 */
package unnamed;

import android.content.DialogInterface;

import ru.dranotra.agroslalom.activities.UseInternalGPSActivity;

public class UseInternalGpsYesListener implements
        DialogInterface.OnClickListener {
    final UseInternalGPSActivity activity;


    public UseInternalGpsYesListener(UseInternalGPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog,
            int which) {
        activity.sendResult(1);
    }
}
