/*
 * Queued by refreshSelectPoints. It re-sends the position, then gives the track's raw points to
 * the renderer as waypoints unless the list is empty.
 */
package unnamed;

import java.util.List;

class UpdateSelectPointsTask implements Runnable {
	final SlalomSurfaceView view;
	final List points;
	UpdateSelectPointsTask(SlalomSurfaceView view, List points) {
		this.view = view;
		this.points = points;
	}
	@Override
	public void run() {
		view.renderer.updatePosition(view.position, view.psi);
		if (points.size() > 0) {
			view.renderer.setWaypoints(points);
		}
	}
}
