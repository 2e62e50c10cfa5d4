package unnamed;

import android.view.View;

import ru.dranotra.agroslalom.AgroslalomService;

class ServiceResetLongClickListener implements View.OnLongClickListener {
	final WorkFragment outer;

	ServiceResetLongClickListener(WorkFragment workFragment) {
		this.outer = workFragment;
	}

	@Override
	public boolean onLongClick(View v) {
		// Long press on the flow rate asks the service to stop; the event is always consumed.
		AgroslalomService.getController().requestStop();
		return true;
	}
}
