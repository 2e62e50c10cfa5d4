/*
 * Runs on the GL thread and re-sends the view's current position and psi to its renderer.
 */
package unnamed;

class RedrawTask implements Runnable {
	final SlalomSurfaceView view;
	RedrawTask(SlalomSurfaceView view) {
		this.view = view;
	}
	@Override
	public void run() {
		view.renderer.updatePosition(view.position, view.psi);
	}
}
