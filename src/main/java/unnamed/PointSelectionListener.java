/*
 * Toggles a tapped row's id in the activity's selected-id set, then refreshes the activity's
 * buttons for the new selection.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import ru.dranotra.agroslalom.activities.PointsListActivity;

public class PointSelectionListener implements AdapterView.OnItemClickListener {
	final PointsListActivity activity;

	public PointSelectionListener(PointsListActivity activity) {
		this.activity = activity;
	}

	/**
	 * An id that is already selected is removed, otherwise it is added, so two taps restore the
	 * earlier state.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// отмечаем или удаляем отметку о выборе
		if (PointsListActivity.getSelectedIds(activity).contains(id))
			PointsListActivity.getSelectedIds(activity).remove(id);
		else
			PointsListActivity.getSelectedIds(activity).add(id);
		// переключаем кнопки
		PointsListActivity.updateButtonsFor(activity);
	}

}
