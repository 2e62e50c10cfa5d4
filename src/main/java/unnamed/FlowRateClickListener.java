/*
 * Opens an AreaInputDialog preset to the stored flow_rate preference, 4.0 when unset;
 * FlowRateListener saves the value the user enters.
 */
package unnamed;

import android.view.View;

class FlowRateClickListener implements View.OnClickListener {
	final WorkFragment outer;

	FlowRateClickListener(WorkFragment workFragment) {
		this.outer = workFragment;
	}

	@Override
	public void onClick(View v) {
		AreaInputDialog dlg = new AreaInputDialog(outer.getActivity(), new FlowRateListener(this));
		float current = outer.preferences.getFloat("flow_rate", 4.0f);
		dlg.show(current);
	}
}
