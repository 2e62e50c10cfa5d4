/*
 * Immutable value object: Baseline.locate fills in the four values once, and callers only read
 * them.
 */
package unnamed;

/**
 * Where a position lies against a baseline's set of parallel lines: the nearest line index, the
 * signed cross-track offset to it, the bearing offset in degrees and the direction sign (±1).
 */
public class CursorResult {
    private final int index;
    private final float crossTrack;
    private final float bearingOffset;
    private final float scale;

    /**
     * Values are stored as given and no range is checked, so keeping scale at ±1 is up to the
     * caller.
     */
    public CursorResult(int index, float crossTrack, float bearingOffset, float scale) {
        this.index = index;
        this.crossTrack = crossTrack;
        this.bearingOffset = bearingOffset;
        this.scale = scale;
    }

    public int getIndex() {
        return index;
    }

    public float getCrossTrack() {
        return crossTrack;
    }

    public float getBearingOffset() {
        return bearingOffset;
    }

    public float getScale() {
        return scale;
    }
}
