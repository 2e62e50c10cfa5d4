/*
 * On tap, shows a CountdownDialog whose reset callback, ResetFlowListener, calibrates the
 * controller to zero.
 */
package unnamed;

import android.view.View;

class ResetFlowClickListener implements View.OnClickListener {
	final WorkFragment outer;

	ResetFlowClickListener(WorkFragment workFragment) {
		this.outer = workFragment;
	}

	@Override
	public void onClick(View v) {
		CountdownDialog dialog = new CountdownDialog(outer.getActivity(), new ResetFlowListener(this));
		dialog.show();
	}
}
