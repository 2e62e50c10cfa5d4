/*
 * Binds each field row from a cursor, showing the field name and a formatted area, and highlights
 * the row whose id equals the activity's threatenedFieldId. Column indexes are looked up once in
 * the constructor from the cursor passed in, and every row binding reuses them, so any cursor used
 * later must have the same column layout.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import ru.dranotra.agroslalom.R;
import ru.dranotra.agroslalom.activities.FieldListActivity;

public class FieldListCursorAdapter extends SimpleCursorAdapter
{
	final FieldListActivity activity;
	final int layoutResId;
	final int idColumn;
	final int estimatedAreaColumn;
	final int threatenedAreaColumn;
	final int nameColumn;

	public FieldListCursorAdapter(
			final FieldListActivity activity_,
			final Context context_,
			final int layout_,
			final Cursor c_,
			final String[] from_,
			final int[] to_,
			final int flags_)
	{
		super(context_, layout_, c_, from_, to_, flags_);
		activity = activity_;
		layoutResId = layout_;
		// These indexes come from this first cursor only, and getColumnIndex gives -1 when a
		// column is absent.
		idColumn = c_.getColumnIndex("_id");
		estimatedAreaColumn = c_.getColumnIndex("estimated_area");
		threatenedAreaColumn = c_.getColumnIndex("threated_area");
		nameColumn = c_.getColumnIndex("name");
	}


	@Override
	public void bindView(final View view_, final Context context_, final Cursor cursor_)
	{
		final String name = cursor_.getString(nameColumn);
		final int id = cursor_.getInt(idColumn);
		final float estimatedArea = cursor_.getFloat(estimatedAreaColumn);
		final float threatenedArea = cursor_.getFloat(threatenedAreaColumn);
		((TextView) view_.findViewById(R.id.field_name_text)).setText(name);
		// The activity's context goes to formatArea, with the threatened value passed before the
		// estimated one.
		final String area = RecordedTrack.formatArea(activity.context, threatenedArea, estimatedArea);
		((TextView) view_.findViewById(R.id.fl_field_area_text)).setText(area);

		// highlight the field that is being treated
		if(id == activity.threatenedFieldId)
		{
			view_.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.field_threat));
		}
		else
		{
			// Rows are recycled, so a view that once held the highlighted field must have its
			// background cleared when it is rebound to another field.
			view_.setBackgroundDrawable(null);
		}
	}
}
