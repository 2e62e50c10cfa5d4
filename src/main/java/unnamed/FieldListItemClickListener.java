/*
 * Toggles a field's ID in the list activity's selected-ID collection on each item click, then
 * refreshes the activity's buttons so they match the new selection. Clicking the same row twice
 * restores the selection it had before.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import ru.dranotra.agroslalom.activities.FieldListActivity;

/**
 * Provides onItemClick behavior for the field list activity: toggles the selection of the
 * clicked field.
 */
public class FieldListItemClickListener implements AdapterView.OnItemClickListener  {
    final FieldListActivity activity;
    
    public FieldListItemClickListener(FieldListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (FieldListActivity.getSelectedIds(activity).contains(id)) {
            FieldListActivity.getSelectedIds(activity).remove(Long.valueOf(id));
        } else {
            FieldListActivity.getSelectedIds(activity).add(Long.valueOf(id));
        }
        
        FieldListActivity.refreshButtons(activity);
    }
}
