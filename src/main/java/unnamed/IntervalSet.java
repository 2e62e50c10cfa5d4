package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * After normalize, holds intervals sorted by start with no overlapping or touching neighbours.
 */
public class IntervalSet {
    private List intervals;
    final IntervalComparator comparator = new IntervalComparator(this);

    public IntervalSet(List intervals) {
        setIntervals(intervals);
        normalize();
    }

    /**
     * Keeps the given object itself, not a copy, and does not normalize.
     */
    public IntervalSet(Interval interval) {
        intervals = new ArrayList();
        intervals.add(interval);
    }

    /**
     * Swaps reversed bounds, sorts, then merges overlapping or touching neighbours.
     * [1,5],[3,8],[8,9] become [1,9].
     */
    protected void normalize() {
        for (Object intervalObj : intervals) {
            Interval interval = (Interval) intervalObj;
            interval.normalize();
        }

        // The merge below only works on a list sorted by start.
        Collections.sort(intervals, comparator);

        /* Reduce number of intervals */
        Iterator it = intervals.iterator();
        if (it.hasNext()) {
            /* Check if we already have some interval */
            Interval prev = (Interval) it.next();
            while (it.hasNext()) {
                Interval iter = (Interval) it.next();
                /* If end of previous intersects with start of current */
                if (prev.end >= iter.start) {
                    /* Join this two intervals */
                    prev.end = Math.max(prev.end, iter.end);
                    /* Remove it from set, previous stays the joined one */
                    it.remove();
                    continue;
                }
                prev = iter;
            }
        }
    }

    /* Subtract single interval from list of non-overlapping intervals */
    List subtractInterval(Interval a, List bs) {
        // bs must be sorted and non-overlapping. Example: [0,10] minus [2,3],[5,12] gives
        // [0,2],[3,5]. Ends that only touch, such as [0,5] against [5,8], are not cut.
        List out = new LinkedList();
        Interval last = new Interval(a);

        for (Object obj : bs) {
            Interval b = (Interval)obj;
            /* Only if they overlaps */
            if (last.end <= b.start || last.start >= b.end)
                continue;
            /* If b overlaps a completely, just return empty range */
            if (last.end <= b.end && last.start >= b.start) {
                // null marks a fully removed interval, so nothing is added after the loop.
                last = null;
                break;
            }
            /* If a.start inside b, then move start out of b */
            else if (last.start >= b.start && last.end > b.end) {
                last.start = b.end;
                continue;
            }
            /* If a.end inside b, then move end out of b */
            else if (last.start < b.start && last.end <= b.end) {
                last.end = b.start;
                // Later b start further right, so nothing remains to cut.
                break;
            }
            /* If a contains b completely */
            else if (last.start < b.start && last.end > b.end) {
                /* Subtract b from a */
                out.add(new Interval(last.start, b.start));
                last.start = b.end;
                continue;
            }
        }
        /* If result isn't empty push to list*/
        if (last != null)
            out.add(last);
        return out;
    }

    /**
     * Removes from this set every part covered by set, then merges the remainder again.
     */
    public void subtract(IntervalSet set) {
        List mySet = intervals;
        List remainder = new LinkedList();

        // subtract all intervals from another list
        for (Object obj : mySet) {
            Interval interval = (Interval) obj;
            List subtracted = subtractInterval(interval, set.intervals);
            remainder.addAll(subtracted);
        }

        intervals = remainder;
        normalize();
    }

    public List getIntervals() {
        // A new list, but it holds the same Interval objects.
        return new ArrayList(intervals);
    }

    /**
     * Copies each interval so that normalize cannot change the caller's objects.
     */
    protected void setIntervals(List intervals) {
        this.intervals = new LinkedList();
        for (Object interval : intervals)
            this.intervals.add(new Interval((Interval) interval));
    }

}
