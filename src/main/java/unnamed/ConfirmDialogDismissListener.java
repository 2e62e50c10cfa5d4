/*
 * Dismiss button handler: it only cancels the dialog, so the listener hears about it through
 * onCancelled.
 */
package unnamed;

import android.view.View;

class ConfirmDialogDismissListener implements View.OnClickListener
{
	final ConfirmDialog owner;

	ConfirmDialogDismissListener(final ConfirmDialog owner_)
	{
		owner = owner_;
	}

	@Override
	public void onClick(final View v)
	{
		owner.dialog.cancel();
	}
}
