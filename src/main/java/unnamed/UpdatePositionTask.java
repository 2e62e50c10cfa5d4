package unnamed;

/**
 * GL-thread job. Refreshes first when the scale changed, then passes the pose and psi.
 */
class UpdatePositionTask implements Runnable {
	final SlalomSurfaceView view;
	final boolean wasSelected;
	final float offset;

	UpdatePositionTask(SlalomSurfaceView view, boolean wasSelected, float offset) {
		this.view = view;
		this.wasSelected = wasSelected;
		this.offset = offset;
	}

	@Override
	public void run() {
		if (wasSelected) {
			view.renderer.refresh();
		}
		view.renderer.updatePosition(view.position, offset);
	}
}
