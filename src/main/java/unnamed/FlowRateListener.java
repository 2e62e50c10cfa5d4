/*
 * Receives the value chosen in the flow-rate dialog and writes it to the fragment's shared
 * preferences as flow_rate, committing synchronously.
 */
package unnamed;

import android.content.SharedPreferences;

class FlowRateListener implements AreaSetListener {
	final FlowRateClickListener outer;

	FlowRateListener(FlowRateClickListener flowRateClickListener) {
		this.outer = flowRateClickListener;
	}

	@Override
	public void onAreaSet(float newRate) {
		SharedPreferences.Editor editor = outer.outer.preferences.edit();
		editor.putFloat("flow_rate", newRate);
		editor.commit();
	}
}
