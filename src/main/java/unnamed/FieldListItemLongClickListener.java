/*
 * On a long press, reads the field's current name from the row's field_name_text view and opens
 * the activity's rename dialog for that row's ID and name.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import ru.dranotra.agroslalom.R;
import ru.dranotra.agroslalom.activities.FieldListActivity;

/**
 * Provides onItemLongClick behavior for the field list activity: Opens a "rename" dialog.
 */
public class FieldListItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final FieldListActivity activity;
    
    public FieldListItemLongClickListener(FieldListActivity activity) {
        this.activity = activity; 
    }
    
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        TextView textView = (TextView)view.findViewById(R.id.field_name_text);
        String name = textView.getText().toString();
        
        FieldListActivity.openRenameDialog(activity, id, name);
        // Returning true marks the long click as consumed.
        return true;
    }
}
