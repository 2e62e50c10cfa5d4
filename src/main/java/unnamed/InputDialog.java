/*
 * Shows a titled text-entry dialog and reports the result to an InputCallback: OK passes the text
 * through InputOkListener, and Cancel calls onCancel.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import ru.dranotra.agroslalom.R;

public class InputDialog {
    final Context context;
    final InputCallback callback;

    public InputDialog(Context context, InputCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void show(String text, boolean customView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.new_path_title));

        View viewInset = null;
        final EditText editText;
        // The custom layout must contain an EditText with id new_path_name; otherwise a bare
        // EditText becomes the whole dialog view.
        if (customView) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewInset = inflater.inflate(R.layout.path_edit_dialog, null);
            editText = (EditText) viewInset.findViewById(R.id.new_path_name);
        } else {
            editText = new EditText(context);
        }
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Prefills the field for editing; null leaves it empty.
        if (text != null)
            editText.setText(text);
        builder.setView(customView ? viewInset : editText);

        // Set up the buttons
        builder.setPositiveButton(context.getString(R.string.ok), new InputOkListener(this, editText));
        builder.setNegativeButton(context.getString(R.string.cancel), new InputCancelListener(this));
        // This builds and displays the dialog in one step and returns at once; the result arrives
        // later through the listeners.
        builder.show();
    }
}
