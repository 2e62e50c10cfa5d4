/*
 * File-picker callback that imports a database file into the app and then refreshes the activity's
 * list.
 */
package unnamed;

import java.io.File;

import ru.dranotra.agroslalom.preferences.DatabaseActivity;

/**
 * Copies the chosen database file into the app's database directory, then lists it.
 */
public class ImportCallback implements FileCallback {
    final DatabaseActivity activity;

    public ImportCallback(DatabaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFileSelected(File file) {
        // The database path with the same name only serves to locate the databases directory,
        // which is where the file is copied.
        File dir = activity.appContext.getDatabasePath(file.getName()).getParentFile();
        if (!FileCopier.copyFile(file, dir))
            FileCopier.showLastError(activity.appContext);
        activity.refreshList();
    }

    @Override
    public void onCancel() {
    }
}
