/*
 * Dialog listener that renames the field being edited, using the activity's editId and its name
 * input.
 */
package unnamed;

import android.content.DialogInterface;

import ru.dranotra.agroslalom.activities.FieldListActivity;

/**
 * Handles save button click event: renames the edited field, saves it and refreshes the list.
 */
public class RenameFieldConfirmListener implements DialogInterface.OnClickListener {
    final FieldListActivity activity;

    public RenameFieldConfirmListener(FieldListActivity activity) {
        this.activity = activity;
    }
    
    /**
     * which is ignored, so any dialog button that this listener is set on performs the rename.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Loads the track with editId and replaces only its name before saving.
        String newName = activity.nameInput.getText().toString();

        // The whole track is loaded and written back, so the rest of its saved data stays as it
        // was.
        RecordedTrack field = FieldListActivity.databaseOf(activity).loadField(activity.editId);
        field.setName(newName);
        
        FieldListActivity.databaseOf(activity).saveField(field);
        // Reloads the list so the new name shows.
        activity.refreshCursor();
    }
}
