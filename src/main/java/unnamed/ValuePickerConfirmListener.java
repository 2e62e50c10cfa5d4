package unnamed;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the keyboard, applies the typed value and passes the selection to the callback
 * before cancelling the dialog.
 */
class ValuePickerConfirmListener implements View.OnClickListener {
    final ValuePickerDialog owner;
    
    ValuePickerConfirmListener(ValuePickerDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager)owner.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(owner.valueInput.getWindowToken(), 0);
        // Parses and clamps the typed text even if the editor action never fired, so the callback
        // gets the range-checked value.
        owner.onEditorAction(owner.valueInput, 0, null);
        owner.callback.onValueSelected(owner.value);
        // Closing via cancel also fires any cancel listener on the dialog.
        owner.dialog.cancel();
    }
}
