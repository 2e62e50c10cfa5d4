package unnamed;

/**
 * Tracking state for one source. Integer.MAX_VALUE in baseValue or previousValue means no value
 * has been seen yet.
 */
class BaselineState {
	final BaselineTracker owner;
	final Baseline source;
	int currentValue;
	float currentPosition;
	int baseValue;
	float bestPosition;
	int previousValue;
	float previousPosition;
	long lastChangeTime;
	long prevTime;
	long lastMoveTime;
	float strength;
	int delta;
	boolean stable;
	BaselineRenderer renderer;
	
	public BaselineState(final BaselineTracker owner, final Baseline source) {
		this.owner = owner;
		this.currentValue = 0;
		this.currentPosition = 0;
		this.baseValue = Integer.MAX_VALUE;
		this.bestPosition = 0.0f;
		this.previousValue = Integer.MAX_VALUE;
		this.previousPosition = 0;
		this.lastChangeTime = 0;
		this.prevTime = 0;
		this.lastMoveTime = 0;
		this.strength = 1.0f;
		this.delta = 0;
		this.stable = false;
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
	
	public void update(final TimedPose tp, final float rate) {
		source.update(tp.getPose(), rate);
		currentValue = source.getNearestIndex();
		currentPosition = source.getCrossTrack();
		strength = source.getScale();
		
		// The first zero level seeds the base, so intervals can be measured from it before any
		// bind.
		if (currentValue == 0 && baseValue == Integer.MAX_VALUE) {
			baseValue = 0;
		}
		
		// The first sample only records time and values, and starts the still period, because speed
		// needs a previous timestamp.
		if (prevTime != 0) {
			// Timestamps are in ms, so a 500 ms gap gives t = 0.5. Equal timestamps make speed
			// infinite or NaN, and the sample then counts as moving.
			final float t = (tp.getTimestamp() - prevTime) / 1000.0f;
			final float speed = Math.abs(currentPosition - previousPosition) / t;
			
			// assume camera stands still when threatment is stable
			final boolean isStable = currentValue == previousValue && speed < 2.5f && tp.isValid();
			// This depends only on the source angle and is separate from isStable, which drives
			// the bind timer.
			stable = Math.abs(source.getBearingOffset()) < 30.0f;

			if (stable) {
				bestPosition = currentPosition;
			}
			
			if (!isStable) {
				lastMoveTime = tp.getTimestamp();
			}
			
			if (tp.getTimestamp() - lastMoveTime > owner.bindTimeoutMs) {
				// no movement for longer than the bind timeout
				final int interval = currentValue - baseValue;
				// delta is latched once, and only for a magnitude between 4 and maxInterval. For
				// example, base 2 and level 9 give 7.
				if (delta == 0 && baseValue != Integer.MAX_VALUE && Math.abs(interval) >= 4 && Math.abs(interval) <= owner.maxInterval) {
					// stream (interval) has been found
					delta = interval;
				}
				
				// Rebinds on every sample while the timeout holds, so lastChangeTime keeps
				// advancing while still.
				baseValue = previousValue;
				lastChangeTime = tp.getTimestamp();
			}
		} else {
			lastMoveTime = tp.getTimestamp();
		}
		prevTime = tp.getTimestamp();
		previousValue = currentValue;
		previousPosition = currentPosition;
	}
	
	public void setMarker(final int position, final int color) {
		if (renderer != null) {
			renderer.queueGuide(position, color);
		}
	}
	
	public void setBaselineLevel(final int level) {
		if (renderer != null) {
			renderer.draw(level);
		}
	}
	
	public long getLastChangeTime() {
		return lastChangeTime;
	}
	
	public boolean isStable() {
		return stable;
	}
	
	public int getCurrentValue() {
		return currentValue;
	}
	
	public int getBaseValue() {
		return baseValue;
	}
	
	public float getBestPosition() {
		return bestPosition;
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
