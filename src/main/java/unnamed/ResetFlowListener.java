package unnamed;

import ru.dranotra.agroslalom.AgroslalomService;

class ResetFlowListener implements ResetCallback {
	final ResetFlowClickListener outer;

	ResetFlowListener(ResetFlowClickListener resetFlowClickListener) {
		this.outer = resetFlowClickListener;
	}

	@Override
	public void onReset() {
		FlowMeter service = AgroslalomService.getController();
		// On confirmation, calibrates to zero and redraws the tank readout immediately.
		service.calibrate(0);
		outer.outer.updateTankDisplay();
	}
}
