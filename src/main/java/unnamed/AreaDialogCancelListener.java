/*
 * Click handler for the area dialog's cancel button: hides the soft keyboard from the edit text's
 * window, then cancels the dialog without reporting any area to the listener.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class AreaDialogCancelListener implements View.OnClickListener
{
	final AreaInputDialog owner;

	AreaDialogCancelListener(final AreaInputDialog owner_)
	{
		owner = owner_;
	}

	@Override
	public void onClick(final View view_)
	{
		InputMethodManager inputManager = (InputMethodManager) owner.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(owner.areaEditText.getWindowToken(), 0);
		owner.dialog.cancel();
	}
}
