/*
 * No button handler: reports onDeclined first and then cancels, so the cancel listener's
 * onCancelled follows.
 */
package unnamed;

import android.view.View;

class ConfirmDialogNoListener implements View.OnClickListener
{
	final ConfirmDialog owner;

	ConfirmDialogNoListener(final ConfirmDialog owner_)
	{
		owner = owner_;
	}

	@Override
	public void onClick(final View v)
	{
		owner.listener.onDeclined();
		owner.dialog.cancel();
	}
}
