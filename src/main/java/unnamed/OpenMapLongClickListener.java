/*
 * Long-press handler on the new-field screen: it saves the field, selects it in the bound service
 * and opens the map tab.
 */
package unnamed;

import android.view.View;

import ru.dranotra.agroslalom.activities.MainActivity;
import ru.dranotra.agroslalom.activities.NewFieldActivity;

public class OpenMapLongClickListener
        implements View.OnLongClickListener
{
    final NewFieldActivity activity;

    public OpenMapLongClickListener(NewFieldActivity activity) {
        this.activity = activity;
    }

    /**
     * The same save-and-select as SetBaselineClickListener, but it goes to the map instead of
     * baseline setup.
     */
    @Override
    public boolean onLongClick(View v) {

        // save and select the field, then go back to the map
        long id = activity.saveField();
        // saveField must come first, because the id it returns is what the service selects.
        NewFieldActivity.getBoundService(activity).selectFieldById(id);

        MainActivity.openMapTab(activity);

        // Consumes the long press so no click follows.
        return true;
    }

}
