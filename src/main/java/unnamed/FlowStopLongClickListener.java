/*
 * Long-press handler of the work screen that reaches the flow meter through the static
 * AgroslalomService.getController rather than through the fragment it holds.
 */
package unnamed;

import android.view.View;

import ru.dranotra.agroslalom.AgroslalomService;

class FlowStopLongClickListener implements View.OnLongClickListener {
	final WorkFragment outer;

	FlowStopLongClickListener(WorkFragment workFragment) {
		this.outer = workFragment;
	}

	@Override
	public boolean onLongClick(View v) {
		// Long press on the flow rate asks the flow meter to send its stop command; the event is
		// always consumed.
		AgroslalomService.getController().requestStop();
		return true;
	}
}
