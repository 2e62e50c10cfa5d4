/*
 * A span of longs. The two-long constructor swaps reversed bounds, so (10, 3) becomes 3 to 10,
 * while the copy constructor takes the fields as they are.
 */
package unnamed;

public class Interval {
    public long start;
    public long end;

    public Interval(long start, long end) {
        this.start = start;
        this.end = end;

        this.normalize();
    }

    public Interval(Interval other) {
        this.start = other.start;
        this.end = other.end;
    }

    public boolean normalize() {
        if (start > end) {
            long swap = end;
            end = start;
            start = swap;
        }
        return true;
    }
}
