/*
 * Handles the Cancel button by telling the dialog's callback that input was cancelled.
 */
package unnamed;

import android.content.DialogInterface;

class InputCancelListener implements DialogInterface.OnClickListener {
    final InputDialog owner;

    InputCancelListener(InputDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        owner.callback.onCancel();
    }
}
