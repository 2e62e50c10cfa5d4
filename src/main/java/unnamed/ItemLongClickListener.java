/*
 * Rename flow for the database list: a long press remembers the row's name and opens an input
 * dialog that calls back here. onInput then checks the new name, renames the database and reopens
 * it if it was the open one.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import ru.dranotra.agroslalom.preferences.DatabaseActivity;

/**
 * A long press renames the database: the name dialog opens with its current name.
 */
public class ItemLongClickListener implements AdapterView.OnItemLongClickListener, InputCallback {
    final DatabaseActivity activity;
    /**
     * Set by each long press and read by the following onInput; it holds the name from before the
     * rename.
     */
    String oldName;

    public ItemLongClickListener(DatabaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        oldName = activity.adapter.getItem(position).name;
        new InputDialog(activity.appContext, this).show(oldName, true);
        // Returning true consumes the long press, so no item click follows.
        return true;
    }

    /**
     * An empty name is ignored, and the name of an existing database is refused with the copy
     * error, as import does. The open database is reopened under its new name.
     */
    @Override
    public void onInput(String value) {
        if (value.length() == 0)
            return;
        if (activity.appContext.getDatabasePath(value + ".asldb").exists()) {
            FileCopier.lastError.set("Destination file exists");
            FileCopier.showLastError(activity.appContext);
            return;
        }
        // Decided before the rename, while the tracker still reports the old name; hasTracker
        // guards the call to getTracker.
        boolean open = activity.hasTracker() && oldName.equals(activity.getTracker().getFieldName());
        FieldDatabase.renameDatabase(activity.appContext, oldName, value);
        if (open)
            activity.getService().openDatabase(value);
        activity.refreshList();
    }

    @Override
    public void onCancel() {
    }
}
