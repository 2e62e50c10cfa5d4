/*
 * Yes button handler: reports onConfirmed first and then cancels, so the cancel listener's
 * onCancelled follows.
 */
package unnamed;

import android.view.View;

class ConfirmDialogYesListener implements View.OnClickListener
{
	final ConfirmDialog owner;

	ConfirmDialogYesListener(final ConfirmDialog owner_)
	{
		owner = owner_;
	}

	@Override
	public void onClick(final View view_)
	{
		owner.listener.onConfirmed();
		owner.dialog.cancel();
	}
}
