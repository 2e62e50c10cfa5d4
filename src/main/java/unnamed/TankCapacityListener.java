/*
 * Applies the value picked in the tank-capacity dialog by calibrating the service controller to
 * it, then redraws the owning fragment's tank volume text.
 */
package unnamed;

import ru.dranotra.agroslalom.AgroslalomService;

class TankCapacityListener implements ValueCallback {
	final TankCapacityLongClickListener outer;

	TankCapacityListener(TankCapacityLongClickListener tankCapacityLongClickListener) {
		this.outer = tankCapacityLongClickListener;
	}

	@Override
	public void onValueSelected(float value) {
		AgroslalomService.getController().calibrate(value);
		outer.outer.updateTankDisplay();
	}
}
