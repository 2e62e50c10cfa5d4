/*
 * Editor-action listener for FieldViewActivity's field-name box, which renames the loaded field
 * and stores it through the activity's database in one step.
 */
package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

import ru.dranotra.agroslalom.activities.FieldViewActivity;

/**
 * Saves the typed text as the field's name when the editor action fires.
 */
public class FieldNameEditorListener implements TextView.OnEditorActionListener
{
	final FieldViewActivity activity;

	public FieldNameEditorListener(final FieldViewActivity activity_)
	{
		activity = activity_;
	}

	@Override
	public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event)
	{
		String name = view.getText().toString();
		// Nothing is saved while no field is loaded or the database is not open yet.
		if(FieldViewActivity.getField(activity) != null && FieldViewActivity.databaseOf(activity) != null)
		{
			// getField and databaseOf are read anew on every call, so the listener acts on
			// whatever field and database the activity holds when the action fires.
			FieldViewActivity.getField(activity).setName(name);
			FieldViewActivity.databaseOf(activity).saveField(FieldViewActivity.getField(activity));
		}
		// returns true if it consumed the event
		return false;
	}
}
