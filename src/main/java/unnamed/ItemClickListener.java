/*
 * Passes row taps in the database list on to the activity's button refresh.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import ru.dranotra.agroslalom.preferences.DatabaseActivity;

/**
 * The list checks the tapped row itself (single choice), so only the buttons are updated.
 */
public class ItemClickListener implements AdapterView.OnItemClickListener {
    final DatabaseActivity activity;

    public ItemClickListener(DatabaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // AbsListView updates the checked row before it calls this listener, so updateButtons sees
        // the new choice.
        activity.updateButtons();
    }
}
