/*
 * Text watcher that, once attached to a coordinate EditText, asks AddPointActivity to recheck its
 * save button after every edit; the other two hooks do nothing.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import ru.dranotra.agroslalom.activities.AddPointActivity;

/**
 * Watches a coordinate field of the point form and updates the form's OK button after each change,
 * not only when the field loses focus. The field's view id and hemisphere letter that the caller
 * names are not needed for that: the parser reads the letter in the text.
 */
public class CoordinateWatcher implements TextWatcher {
	final AddPointActivity activity;

	public CoordinateWatcher(AddPointActivity activity, int viewId, int letterRes) {
		this.activity = activity;
	}

	public void attach(EditText editText) {
		editText.addTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after every change, programmatic setText included, so the button state also follows
		// partial input.
		activity.updateSaveButton();
	}
}
