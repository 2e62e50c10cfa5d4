/*
 * Flips the activity's applyAllCheck checkbox whenever the view this listener is attached to is
 * long-pressed.
 */
package unnamed;

import android.view.View;

import ru.dranotra.agroslalom.activities.SetBaselineActivity;

public class BaselineLongClickListener implements View.OnLongClickListener {

	final SetBaselineActivity activity;

	public BaselineLongClickListener(SetBaselineActivity setBaselineActivity) {
		activity = setBaselineActivity;
	}

	/**
	 * При долгом нажатии переключаем флажок.
	 */
	@Override
	public boolean onLongClick(View v) {
		activity.applyAllCheck.setChecked(!activity.applyAllCheck.isChecked());
		// Returning true marks the long press as consumed.
		return true;
	}
}
