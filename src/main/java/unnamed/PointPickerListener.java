/*
 * Handles a three-way choice in the new-field activity: confirming opens the point list in pick
 * mode with the result going back to that activity, declining opens the KML file picker, and
 * cancelling does nothing.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import ru.dranotra.agroslalom.activities.NewFieldActivity;
import ru.dranotra.agroslalom.activities.PointsListActivity;

public class PointPickerListener
        implements PickerListener
{

    final NewFieldActivity activity;

    final Context context;

    public PointPickerListener(NewFieldActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onConfirmed() {

        Intent intent = new Intent(context, PointsListActivity.class);
        intent.setAction(Intent.ACTION_PICK);
        activity.startActivityForResult(intent, 0);
    }

    @Override
    public void onDeclined() {

        activity.pickKmlFile();
    }

    @Override
    public void onCancelled() {

    }

}
