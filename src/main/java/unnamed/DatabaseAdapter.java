/*
 * ArrayAdapter that shows FieldSummary rows in the platform single-choice layout. getView sets
 * each row's text from the summary's name and compares that name with the one given to select.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.dranotra.agroslalom.R;
import ru.dranotra.agroslalom.preferences.DatabaseActivity;

/**
 * Lists the field databases by name, one checkable row each; the row of the database that is open
 * now is highlighted as FieldListCursorAdapter highlights the field being treated.
 */
public class DatabaseAdapter extends ArrayAdapter<FieldSummary> {
	final DatabaseActivity activity;
	String selectedName = null;

	public DatabaseAdapter(DatabaseActivity activity, Context context, ArrayList<FieldSummary> values) {
		// simple_list_item_single_choice is a CheckedTextView, which is why getView can cast the
		// row to TextView.
		super(context, android.R.layout.simple_list_item_single_choice, values);
		this.activity = activity;
	}

	/**
	 * Marks the database of this name as the open one.
	 */
	public void select(String name) {
		// Only the field changes here, and rows pick it up on their next getView, so the list must
		// be redrawn to show it; null highlights no row.
		selectedName = name;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		FieldSummary item = getItem(position);
		((TextView) view).setText(item.name);
		// Rows are recycled, so the background is set or cleared on every call.
		if (item.name.equals(selectedName)) {
			view.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.field_threat));
		} else {
			view.setBackgroundDrawable(null);
		}
		return view;
	}
}
