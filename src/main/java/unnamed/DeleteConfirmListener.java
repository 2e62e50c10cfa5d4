/*
 * Confirm listener of the delete dialog, built for one FieldSummary.
 */
package unnamed;

import android.content.DialogInterface;

import ru.dranotra.agroslalom.preferences.DatabaseActivity;

/**
 * Moves the database into the archive. When it was the open one, the default database is opened
 * in its place.
 */
public class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DatabaseActivity activity;
    final FieldSummary item;

    public DeleteConfirmListener(DatabaseActivity activity, FieldSummary item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This is checked before archiving, while the tracker still names its field, and
        // hasTracker short-circuits so getTracker is never called without a tracker.
        boolean open = activity.hasTracker() && item.name.equals(activity.getTracker().getFieldName());
        FieldDatabase.archiveDatabase(activity.appContext, item.name);
        if (open)
            activity.getService().openDatabase("");
        // The list is reloaded last, after the archiving and any reopening, so the archived
        // database drops out of it.
        activity.refreshList();
    }
}
