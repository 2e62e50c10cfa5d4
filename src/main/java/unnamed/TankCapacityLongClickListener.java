/*
 * Handles a long press on the tank capacity control by opening a value picker whose result goes to
 * a TankCapacityListener built around this listener.
 */
package unnamed;

import android.view.View;

class TankCapacityLongClickListener implements View.OnLongClickListener {
	final WorkFragment outer;

	TankCapacityLongClickListener(WorkFragment workFragment) {
		this.outer = workFragment;
	}

	@Override
	public boolean onLongClick(View v) {
		// Long press opens a picker seeded with the stored tank capacity, or 120 when none is
		// stored.
		ValuePickerDialog dlg = new ValuePickerDialog(outer.getActivity(), new TankCapacityListener(this));
		// Read each time the picker opens, so it always starts from the last stored value.
		int current = outer.preferences.getInt("tank_capacity", 120);
		dlg.showDialog(current);
		return true;
	}
}
