/*
 * Click handler for the area dialog's OK button: hides the keyboard, re-reads the typed text,
 * reports the resulting area to the listener and closes the dialog.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class AreaDialogOkListener implements View.OnClickListener
{
	final AreaInputDialog owner;

	AreaDialogOkListener(final AreaInputDialog owner_)
	{
		owner = owner_;
	}

	@Override
	public void onClick(final View view_)
	{
		InputMethodManager inputManager = (InputMethodManager) owner.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(owner.areaEditText.getWindowToken(), 0);
		// Running the editor-action handler first means text typed without pressing the keyboard's
		// action key is still parsed and clamped into owner.area before it is reported.
		owner.onEditorAction(owner.areaEditText, 0, null);
		owner.listener.onAreaSet(owner.area);
		owner.dialog.cancel();
	}
}
