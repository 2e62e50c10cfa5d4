/*
 * Lets the user enter an area either with a NumberPicker of whole values 1 to 50 or as free text,
 * keeping both views in step through the shared area field. Submitting text parses and clamps it
 * and moves the picker, while turning the picker rewrites the text. The OK listener re-reads the
 * text and reports area through AreaSetListener, and cancel reports nothing.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import ru.dranotra.agroslalom.R;

public class AreaInputDialog implements NumberPicker.OnValueChangeListener, TextView.OnEditorActionListener
{
	AlertDialog dialog;
	NumberPicker areaPicker;
	EditText areaEditText;

	final Context context;
	final AreaSetListener listener;
	float area = 0;

	public AreaInputDialog(final Context context_, final AreaSetListener listener_)
	{
		context = context_;
		listener = listener_;
	}

	public AlertDialog show(final float area_)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.area_dialog, null);
		layout.setBackgroundColor(ThemeHelper.getColor(context, ColorRole.BACKGROUND));
		layout.findViewById(R.id.field_area_cancel).setOnClickListener(new AreaDialogCancelListener(this));
		layout.findViewById(R.id.field_area_ok).setOnClickListener(new AreaDialogOkListener(this));
		areaPicker = ((NumberPicker) layout.findViewById(R.id.number_picker));
		areaEditText = ((EditText) layout.findViewById(R.id.area_edit_text));
		areaPicker.setMinValue(1);
		areaPicker.setMaxValue(50);
		areaEditText.setOnEditorActionListener(this);
		areaPicker.setOnValueChangedListener(this);
		dialog = builder.show();
		dialog.setContentView(layout);
		// allow the edit text inside the dialog to bring up the soft keyboard
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// This must run after the views are looked up, because setArea writes into areaEditText
		// and areaPicker, which are null until show assigns them.
		setArea(area_);
		return dialog;
	}

	@Override
	public boolean onEditorAction(final TextView view_, final int actionId_, final KeyEvent event_)
	{
		// A failed parse throws before area is assigned, so the last good area and both views stay
		// as they were.
		try
		{
			area = Float.parseFloat(view_.getText().toString());
			// Worked values: typing 12.7 keeps area 12.7 and the picker shows 12, while typing 80
			// clamps area to 50 and rewrites the text to 50.0.
			float clamped = Math.min((float)areaPicker.getMaxValue(), area);
			clamped = Math.max((float)areaPicker.getMinValue(), clamped);
			if(clamped != area)
			{
				area = clamped;
				areaEditText.setText(String.valueOf(area));
			}
			areaPicker.setValue((int)area);
		}
		catch(Exception e)
		{
			// do nothing
		}
		// The action is always consumed, even when the text could not be parsed.
		return true;
	}

	@Override
	public void onValueChange(final NumberPicker picker_, final int oldVal_, final int newVal_)
	{
		// A picker move drops any fractional typed value, so moving the picker to 7 sets area to
		// 7.0 and the text to "7.0".
		area = newVal_;
		areaEditText.setText(String.valueOf(area));
	}

	protected void setArea(final float area_)
	{
		area = area_;
		areaEditText.setText(String.valueOf(area));
		areaPicker.setValue((int)area);
	}
}
