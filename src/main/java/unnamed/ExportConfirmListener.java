/*
 * Handles the OK button: it saves the dialog's choices first, then hands the format and all three
 * checkbox states to the listener, including those of the hidden format's options.
 */
package unnamed;

import android.content.DialogInterface;

class ExportConfirmListener implements DialogInterface.OnClickListener {
    final ExportDialog owner;

    ExportConfirmListener(ExportDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        owner.savePreferences();
        owner.listener.onExportConfirmed(owner.format, owner.saveFilledCheckBox.isChecked(),
                owner.kmzCheckBox.isChecked(), owner.onlyThreatedCheckBox.isChecked());
    }
}
