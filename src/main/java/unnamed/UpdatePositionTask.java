/*
 * Queued to the GL thread by updateView. It refreshes the renderer first when the scale changed,
 * then passes the current position and the psi captured at queue time.
 */
package unnamed;

class UpdatePositionTask implements Runnable {
	final SlalomSurfaceView view;
	final boolean scaleChanged;
	final float psi;

	UpdatePositionTask(SlalomSurfaceView view, boolean scaleChanged, float psi) {
		this.view = view;
		this.scaleChanged = scaleChanged;
		this.psi = psi;
	}

	@Override
	public void run() {
		if (scaleChanged) {
			view.renderer.refresh();
		}
		view.renderer.updatePosition(view.position, psi);
	}
}
