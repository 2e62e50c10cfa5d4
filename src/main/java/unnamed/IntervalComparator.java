/*
 * Orders intervals by start alone, so equal starts compare as 0 whatever their ends; it compares
 * values instead of subtracting them.
 */
package unnamed;

import java.util.Comparator;

class IntervalComparator implements Comparator {
    final IntervalSet owner;

    IntervalComparator(IntervalSet owner) {
        this.owner = owner;
    }

    @Override
    public int compare(Object o, Object o2) {
        return compareIntervals((Interval) o, (Interval) o2);

    }

    public int compareIntervals(Interval a, Interval b) {
        return a.start > b.start ? 1 : (a.start < b.start ? -1 : 0);
    }
}
