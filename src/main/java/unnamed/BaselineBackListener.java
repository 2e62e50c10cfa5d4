/*
 * Forwards a click on the view it is attached to onBack of the SetBaselineActivity it was built
 * with, passing the clicked view.
 */
package unnamed;

import android.view.View;

import ru.dranotra.agroslalom.activities.SetBaselineActivity;

public class BaselineBackListener implements View.OnClickListener {

	final SetBaselineActivity activity;
	
	public BaselineBackListener(SetBaselineActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onBack(v);
	}

}
