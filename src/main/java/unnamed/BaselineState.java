/*
 * Follows one Baseline across pose samples and detects when the camera rests near a line long
 * enough to bind it. It also measures the signed spacing, delta, between two bound lines. update
 * feeds the pose to the source, reads back the nearest index, cross-track and scale, and derives
 * speed from the previous sample. The owner's bindTimeoutMs and maxInterval decide binding. attach
 * builds a renderer from the source with the owner's widths; marker and colour calls are dropped
 * while no renderer exists.
 */
package unnamed;

/**
 * Tracking state for one source. Integer.MAX_VALUE in boundLine or previousLine means no value
 * has been seen yet.
 */
class BaselineState {
	final BaselineTracker owner;
	final Baseline source;
	int currentLine;
	float crossTrack;
	int boundLine;
	float alignedCrossTrack;
	int previousLine;
	float previousCrossTrack;
	/**
	 * Timestamp of the latest bind; the tracker ranks states by it.
	 */
	long lastChangeTime;
	long prevTime;
	long lastMoveTime;
	float direction;
	/**
	 * Signed spacing between two bound lines; once nonzero it is never changed again.
	 */
	int delta;
	boolean aligned;
	BaselineRenderer renderer;
	
	public BaselineState(final BaselineTracker owner, final Baseline source) {
		this.owner = owner;
		this.currentLine = 0;
		this.crossTrack = 0;
		this.boundLine = Integer.MAX_VALUE;
		this.alignedCrossTrack = 0.0f;
		this.previousLine = Integer.MAX_VALUE;
		this.previousCrossTrack = 0;
		this.lastChangeTime = 0;
		this.prevTime = 0;
		this.lastMoveTime = 0;
		this.direction = 1.0f;
		this.delta = 0;
		this.aligned = false;
		this.renderer = null;
		this.source = source;
	}
	
	public void attach(final CameraView overlay) {
		renderer = source.createRenderer();
		renderer.setCamera(overlay);
		renderer.setLineWidths(owner.baselineWidth, owner.baselineScale);
		renderer.rebuild();
	}
	
	public void detach() {
		renderer = null;
	}
	
	public void update(final TimedPose tp, final float bearing) {
		source.update(tp.getPose(), bearing);
		currentLine = source.getNearestIndex();
		crossTrack = source.getCrossTrack();
		direction = source.getScale();
		
		if (currentLine == 0 && boundLine == Integer.MAX_VALUE) {
			boundLine = 0;
		}
		
		// The first sample only records time and values, and starts the still period, because speed
		// needs a previous timestamp.
		if (prevTime != 0) {
			// Elapsed time divided by 1000; the same timestamps are compared with bindTimeoutMs,
			// so this is seconds. If two samples share a timestamp, t is 0 and speed is infinite
			// or NaN, which fails the 2.5 test and counts as movement.
			final float t = (tp.getTimestamp() - prevTime) / 1000.0f;
			final float speed = Math.abs(crossTrack - previousCrossTrack) / t;
			
			// assume camera stands still when threatment is stable
			final boolean isStable = currentLine == previousLine && speed < 2.5f && tp.isValid();
			aligned = Math.abs(source.getBearingOffset()) < 30.0f;

			if (aligned) {
				alignedCrossTrack = crossTrack;
			}
			
			if (!isStable) {
				lastMoveTime = tp.getTimestamp();
			}
			
			// Once the still period passes the timeout, this branch runs again on every later
			// still sample, re-binding each time until movement resets lastMoveTime.
			if (tp.getTimestamp() - lastMoveTime > owner.bindTimeoutMs) {
				// no movement for longer than the bind timeout
				final int interval = currentLine - boundLine;
				if (delta == 0 && boundLine != Integer.MAX_VALUE && Math.abs(interval) >= 4 && Math.abs(interval) <= owner.maxInterval) {
					// stream (interval) has been found
					delta = interval;
				}
				
				// The sample is stable here, since movement would have just set lastMoveTime, so
				// previousLine equals currentLine and the resting line becomes bound.
				boundLine = previousLine;
				lastChangeTime = tp.getTimestamp();
			}
		} else {
			lastMoveTime = tp.getTimestamp();
		}
		// Stored after the checks so the next sample compares against this one.
		prevTime = tp.getTimestamp();
		previousLine = currentLine;
		previousCrossTrack = crossTrack;
	}
	
	public void setMarker(final int position, final int color) {
		if (renderer != null) {
			renderer.queueGuide(position, color);
		}
	}
	
	public void setBaselineColor(final int color) {
		if (renderer != null) {
			renderer.draw(color);
		}
	}
	
	public long getLastChangeTime() {
		return lastChangeTime;
	}
	
	public boolean isAligned() {
		return aligned;
	}
	
	public int getCurrentLine() {
		return currentLine;
	}
	
	public int getBoundLine() {
		return boundLine;
	}
	
	public float getAlignedCrossTrack() {
		return alignedCrossTrack;
	}
	
	public void reset() {
		if (renderer != null) {
			renderer.rebuild();
		}
	}
	
	public int getDelta() {
		return delta;
	}
}
