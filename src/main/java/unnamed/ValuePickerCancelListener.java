/*
 * Click handler for the value picker's cancel button: it hides the soft keyboard of the owner's
 * text field, then cancels the dialog without calling the callback, so the picked value is
 * discarded.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the keyboard and cancels the dialog.
 */
class ValuePickerCancelListener implements View.OnClickListener {
    final ValuePickerDialog owner;
    
    ValuePickerCancelListener(ValuePickerDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager)owner.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        inputMethodManager.hideSoftInputFromWindow(owner.valueInput.getWindowToken(), 0);
        owner.dialog.cancel();
    }
}
