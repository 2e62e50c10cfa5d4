/*
 * Receives replayed track points for one field and passes each to the RecordedTrack. When
 * startOnFirstPass is set, it turns off redraw at the first point at or after startTime, then
 * stops smoothing on points more than 1000 past endTime.
 */
package unnamed;

class FieldEstimateListener implements TrackPointVisitor {
	boolean started;
	final FieldDao fieldStore;
	final boolean startOnFirstPass;
	final long startTime;
	final RecordedTrack field;
	final long endTime;
	final float originalArea;

	FieldEstimateListener(FieldDao fieldStore, boolean startOnFirstPass, long startTime, RecordedTrack field, long endTime, float originalArea) {
		this.fieldStore = fieldStore;
		this.startOnFirstPass = startOnFirstPass;
		this.startTime = startTime;
		this.field = field;
		this.endTime = endTime;
		this.originalArea = originalArea;
		started = false;
	}

	@Override
	public void accept(TimedPose fix) {
		// started is set only when startOnFirstPass holds, so otherwise each point goes to
		// addSample alone.
		if( started == false && startOnFirstPass && fix.getTimestamp() >= startTime ) {
			field.setRedrawOnUpdate(false);
			started = true;
		}
		field.addSample(fix);
		if( started && fix.getTimestamp() > endTime+1000 ) {
			// Relative deviation from the original area.
			double deviation = Math.abs(field.getEstimatedArea() - originalArea)/originalArea;
			if( deviation > 0.01 ) {
			}
			field.stopSmoothing();
		}
	}
};
