/*
 * Input-dialog callback that creates a field database under the typed name and refreshes the
 * activity's list; cancelling does nothing.
 */
package unnamed;

import ru.dranotra.agroslalom.preferences.DatabaseActivity;

/**
 * Creates a database under the typed name; an empty name creates nothing.
 */
public class NewDatabaseCallback implements InputCallback {
    final DatabaseActivity activity;

    public NewDatabaseCallback(DatabaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInput(String value) {
        if (value.length() == 0)
            return;
        FieldDatabase.createDatabase(activity.appContext, value);
        // Refreshing after creation makes the new database appear in the list.
        activity.refreshList();
    }

    @Override
    public void onCancel() {
    }
}
