/*
 * When the countdown dialog fires its reset, calibrates the service controller to zero and
 * refreshes the owning fragment's tank volume text.
 */
package unnamed;

import ru.dranotra.agroslalom.AgroslalomService;

class ResetFlowListener implements ResetCallback {
	final ResetFlowClickListener outer;

	ResetFlowListener(ResetFlowClickListener resetFlowClickListener) {
		this.outer = resetFlowClickListener;
	}

	@Override
	public void onReset() {
		AgroslalomService.getController().calibrate(0);
		outer.outer.updateTankDisplay();
	}
}
