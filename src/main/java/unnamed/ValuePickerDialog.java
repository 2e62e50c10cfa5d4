/*
 * Shows a dialog whose NumberPicker and text field edit one float value and keep each other in
 * sync: picker changes rewrite the text, and editor actions parse the text, clamp it and move the
 * picker. showDialog has to run first, since it creates the views the other methods write to. The
 * confirm and cancel listeners read this object's fields, and confirm reuses onEditorAction before
 * handing value to the callback.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import ru.dranotra.agroslalom.R;

/**
 * Dialog for picking a numeric value, either with a NumberPicker or by typing it into
 * a text field.
 */
public class ValuePickerDialog implements NumberPicker.OnValueChangeListener, TextView.OnEditorActionListener {
    final Context context;
    final ValueCallback callback;
    float value;
    AlertDialog dialog;
    EditText valueInput;
    NumberPicker picker;
    
    public ValuePickerDialog(Context context, ValueCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public AlertDialog showDialog(float initialValue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_value_picker, null);
        layout.setBackgroundColor(ThemeHelper.getColor(context, ColorRole.BACKGROUND));
        
        layout.findViewById(R.id.cancelButton).setOnClickListener(new ValuePickerCancelListener(this));
        layout.findViewById(R.id.okButton).setOnClickListener(new ValuePickerConfirmListener(this));
        
        picker = (NumberPicker)layout.findViewById(R.id.picker);
        valueInput = (EditText)layout.findViewById(R.id.valueInput);

        picker.setMinValue(1);
        picker.setMaxValue(999);
        valueInput.setOnEditorActionListener(this);
        picker.setOnValueChangedListener(this);

        // The dialog is shown first and its content then replaced by the inflated layout; clearing
        // both window flags lets the text field bring up the soft keyboard.
        dialog = builder.show();
        dialog.setContentView(layout);
        dialog.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        
        // This runs after the views exist, since setValue writes to both of them.
        setValue(initialValue);
        
        return dialog;
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        try {
            value = Float.parseFloat(v.getText().toString());
        } catch (NumberFormatException e) {
            // Empty or non-numeric text keeps the last value, which the field shows again.
            valueInput.setText(String.valueOf(value));
        }

        // enforce total range
        float maximized = Math.min(picker.getMaxValue(), value);
        // Example: typed 1500 becomes 999 and 0.4 becomes 1, with the field rewritten; 12.7 is in
        // range and stays, while the picker shows 12 because of the int cast.
        float clipped = Math.max(picker.getMinValue(), maximized);
        
        if (clipped != value) {
            value = clipped;
            valueInput.setText(String.valueOf(value));
        }
        
        picker.setValue((int)value);
        
        return true;
    }

    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        value = newVal;
        valueInput.setText(String.valueOf(value));
    }

    protected void setValue(float newValue) {
        value = newValue;
        valueInput.setText(String.valueOf(value));
        picker.setValue((int)value);
    }
}
