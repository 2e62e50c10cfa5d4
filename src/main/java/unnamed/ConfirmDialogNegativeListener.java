/*
 * Handler for the builder's negative button: it reports onCancelled to the owner's listener
 * directly and does not call cancel itself.
 */
package unnamed;

import android.content.DialogInterface;

class ConfirmDialogNegativeListener implements DialogInterface.OnClickListener
{
	final ConfirmDialog owner;

	ConfirmDialogNegativeListener(final ConfirmDialog owner_)
	{
		owner = owner_;
	}

	@Override
	public void onClick(final DialogInterface dialog_, final int which_)
	{
		owner.listener.onCancelled();
	}
}
