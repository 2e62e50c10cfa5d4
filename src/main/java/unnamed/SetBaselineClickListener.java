/*
 * Saves the field being created, makes the service select it by the id that saving returned, then
 * opens baseline setup.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import ru.dranotra.agroslalom.activities.NewFieldActivity;
import ru.dranotra.agroslalom.activities.SetBaselineActivity;

public class SetBaselineClickListener
        implements View.OnClickListener
{

    final NewFieldActivity activity;

    public SetBaselineClickListener(NewFieldActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // save the field
        long id = activity.saveField();

        // select the saved field
        NewFieldActivity.getServiceOf(activity).selectFieldById(id);

        // open the baseline setup for it
        activity.startActivity(new Intent(activity, SetBaselineActivity.class));
    }

}
