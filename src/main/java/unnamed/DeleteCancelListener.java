/*
 * Button listener for the delete dialog whose only effect is to dismiss it; it keeps nothing from
 * the activity it is given.
 */
package unnamed;

import android.content.DialogInterface;

import ru.dranotra.agroslalom.preferences.DatabaseActivity;

/**
 * Closes the delete confirmation and keeps the database.
 */
public class DeleteCancelListener implements DialogInterface.OnClickListener {
    public DeleteCancelListener(DatabaseActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
