/*
 * Handles OK by reading the field's text at click time and passing it unchanged, empty string
 * included, to the dialog's callback.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

class InputOkListener implements DialogInterface.OnClickListener {
    final InputDialog owner;
    final EditText input;

    InputOkListener(InputDialog owner, EditText input) {
        this.owner = owner;
        this.input = input;
    }

    public void onClick(DialogInterface dialogInterface, int whichButton) {
        String value = input.getText().toString();
        owner.callback.onInput(value);
    }
}
