/*
 * Reports onCancelled whenever the dialog is cancelled, including through the dialog.cancel calls
 * made by the yes, no and dismiss buttons.
 */
package unnamed;

import android.content.DialogInterface;

class ConfirmDialogCancelListener implements DialogInterface.OnCancelListener
{
	final ConfirmDialog owner;

	ConfirmDialogCancelListener(final ConfirmDialog owner_)
	{
		owner = owner_;
	}

	@Override
	public void onCancel(final DialogInterface dialog_)
	{
		owner.listener.onCancelled();
	}
}
