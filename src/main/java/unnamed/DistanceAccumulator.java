/*
 * Running path length, where the constructor's total lets a sum resume from an earlier value.
 */
package unnamed;

/**
 * Sums the lengths of the segments between points added in order.
 */
public class DistanceAccumulator {

    private float total;
    private Vector2 previous;

    public DistanceAccumulator(float total) {
        this.total = total;
    }

    /**
     * With connect, the segment from the previous point is added; the point becomes the previous
     * one either way.
     */
    public void add(Vector2 point, boolean connect) {
        // For example, add(A, false) then add(B, true) with A–B of 10 m adds 10, while add(C,
        // false) adds nothing but makes C the start of the next segment.
        if (connect && previous != null) {
            total += previous.distanceTo(point);
        }
        previous = point;
    }

    /**
     * Ends the path; no closing segment is added.
     */
    public void finish() {
        previous = null;
    }

    public float getTotal() {
        return total;
    }
}
