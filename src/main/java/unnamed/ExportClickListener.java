/*
 * Click listener holding a DatabaseActivity, which forwards every click, with the clicked view, to
 * onExportDatabase.
 */
package unnamed;

import android.view.View;

import ru.dranotra.agroslalom.preferences.DatabaseActivity;

public class ExportClickListener implements View.OnClickListener {
    final DatabaseActivity activity;

    public ExportClickListener(DatabaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onExportDatabase(v);
    }
}
