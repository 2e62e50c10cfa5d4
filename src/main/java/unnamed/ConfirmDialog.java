package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import ru.dranotra.agroslalom.R;

/**
 * Yes, no and dismiss buttons taken from the layout; NewFieldActivity asks with it whether the
 * reference point comes from the points list (yes) or from a KML file (no).
 */
public class ConfirmDialog
{
	AlertDialog dialog;
	final Context context;
	final PickerListener listener;

	public ConfirmDialog(final Context context_, final PickerListener listener_)
	{
		context = context_;
		listener = listener_;
	}

	public AlertDialog show()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.delete_field));
		builder.setNegativeButton(context.getString(R.string.cancel), new ConfirmDialogNegativeListener(this));
		// Back, outside taps and the negative button all report onCancelled.
		builder.setOnCancelListener(new ConfirmDialogCancelListener(this));
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.edit_dialog, null);
		layout.setBackgroundColor(ThemeHelper.getColor(context, ColorRole.BACKGROUND));
		layout.findViewById(R.id.delete_field_yes).setOnClickListener(new ConfirmDialogYesListener(this));
		layout.findViewById(R.id.delete_field_no).setOnClickListener(new ConfirmDialogNoListener(this));
		layout.findViewById(R.id.field_area_cancel).setOnClickListener(new ConfirmDialogDismissListener(this));
		dialog = builder.show();
		// The layout replaces the dialog content after show.
		dialog.setContentView(layout);
		return dialog;
	}
}
