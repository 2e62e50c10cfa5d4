/*
 * Opens the point whose row id was long-pressed in the list, through PointsListActivity.openPoint.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import ru.dranotra.agroslalom.activities.PointsListActivity;

public class PointLongClickListener implements AdapterView.OnItemLongClickListener {
	final PointsListActivity activity;

	public PointLongClickListener(PointsListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		activity.openPoint(id);
		// True marks the long press as consumed.
		return true;
	}

}
