/*
 * Opens SetBaselineActivity when its view is tapped, building the Intent from the owning
 * WorkFragment's activity and starting it through that fragment.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import ru.dranotra.agroslalom.activities.SetBaselineActivity;

class BaselineClickListener implements View.OnClickListener {
	final WorkFragment outer;

	BaselineClickListener(WorkFragment workFragment) {
		this.outer = workFragment;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(outer.getActivity(), SetBaselineActivity.class);
		outer.startActivity(intent);
	}
}
