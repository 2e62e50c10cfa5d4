/*
 * Holds the pose and heading given at construction, so run hands the renderer exactly those values
 * whenever the GL thread gets to it.
 */
package unnamed;

/**
 * GL-thread job. Hands the vehicle's fix to the renderer, which draws the vehicle and the cursor
 * from it.
 */
class CurrentPoseTask implements Runnable {
	final MapRenderer renderer;
	final TimedPose pose;
	final float heading;

	CurrentPoseTask(MapRenderer renderer, TimedPose pose, float heading) {
		this.renderer = renderer;
		this.pose = pose;
		this.heading = heading;
	}

	@Override
	public void run() {
		renderer.setCurrent(pose, heading);
	}
}
