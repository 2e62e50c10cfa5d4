/*
 * Collects projected track points between start() and the first call to finish. finish runs either
 * from addSample, when the loop closes, or from stop(). It sets running to false, so later samples
 * are ignored until start() is called again. All geometry is done in metres on the Projection
 * built from the first accepted sample, and only finish converts back. Until then getPoints()
 * holds the previous result, or an empty list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Estimates a field's border and area from the samples of its track, in a local plane around the
 * first sample.
 * MODE_ALLTRACK takes every sample and closes the border by itself once the driven loop closes:
 * the path comes back near its start, or crosses its own earlier path. MODE_THREATED takes only
 * treated samples (flag bit 0) from at most maxPoints treated runs (the border sides driven), and
 * moves the border outward by the tolerance (the driven line lies that far inside the edge).
 * stop() closes the border with what was collected. Either way the listener hears the area once,
 * in hectares, and getPoints() then holds the closed border ring as positions.
 */
public class TrackSampler {
    // Samples closer than this (m) to the last kept one are skipped, so standing still adds none.
    static final double MIN_STEP = 1.0;
    // The loop closes when the path comes back this near (m) to its start...
    static final double CLOSE_DISTANCE = 5.0;
    // ...or to an earlier crossing point, after having been at least this far (m) from it.
    static final double MIN_LOOP_SIZE = 20.0;

    AreaListener listener;
    SamplingMode mode;
    float tolerance;
    int maxPoints;
    boolean running = false;
    /**
     * Whether the previous sample was treated, so a treated sample after an untreated one starts a
     * new run.
     */
    boolean lastTreated = false;
    /**
     * Counts treated runs since start(); samples from run maxPoints + 1 onward are dropped.
     */
    int runs = 0;
    /**
     * Greatest distance from the path start seen so far, so coming back near the start only counts
     * once the path has been MIN_LOOP_SIZE away.
     */
    double farthest = 0;
    Projection projection;
    final List<GeoPoint> path = new ArrayList<GeoPoint>();
    /**
     * Holds the positions returned by Projection.unproject, the last repeating the first; it is
     * replaced, not cleared, on each finish.
     */
    List points = new ArrayList();

    public void setListener(AreaListener listener) {
        this.listener = listener;
    }

    /**
     * Resets all state for a new field. points gets a fresh list, so a list obtained earlier from
     * getPoints() keeps the previous border.
     */
    public void start(SamplingMode mode, float tolerance, int maxPoints) {
        this.mode = mode;
        this.tolerance = tolerance;
        this.maxPoints = maxPoints;
        running = true;
        lastTreated = false;
        runs = 0;
        farthest = 0;
        projection = null;
        path.clear();
        points = new ArrayList();
    }

    public void addSample(TimedPose sample) {
        if (!running) {
            return;
        }
        if (mode == SamplingMode.MODE_THREATED) {
            if (!sample.isEnabled()) {
                lastTreated = false;
                return;
            }
            if (!lastTreated) {
                // a new treated run, i.e. the next border side
                lastTreated = true;
                runs++;
            }
            // With maxPoints 4, the fifth treated run and every later one add nothing, yet running
            // stays true until stop() is called.
            if (runs > maxPoints) {
                return;
            }
        }
        // The plane is anchored on the first accepted sample; in MODE_THREATED that is the first
        // treated one.
        if (projection == null) {
            projection = new Projection(sample.getPose());
        }
        GeoPoint p = projection.project(sample.getPose());
        int n = path.size();
        // Skipped samples never enter path, so n and every index below count kept points only.
        if (n > 0 && distance(p, path.get(n - 1)) < MIN_STEP) {
            return;
        }
        path.add(p);
        // A closure test needs at least two earlier points. n is the size before p was added, so
        // path.get(n - 1) is the last kept point and the newest segment runs from it to p.
        if (mode != SamplingMode.MODE_ALLTRACK || n < 2) {
            return;
        }
        GeoPoint prev = path.get(n - 1);
        double fromStart = distance(p, path.get(0));
        farthest = Math.max(farthest, fromStart);
        // On a 100 m square driven from (0, 0), farthest passes 20 on the first side, and the
        // first sample back within 5 m of (0, 0) closes the ring with the whole path, that sample
        // included.
        if (farthest >= MIN_LOOP_SIZE && fromStart <= CLOSE_DISTANCE) {
            finish(new ArrayList<GeoPoint>(path));
            return;
        }
        // The newest segment against every earlier one but its neighbour.
        for (int i = 0; i + 1 < n - 1; i++) {
            GeoPoint x = intersection(path.get(i), path.get(i + 1), prev, p);
            // A crossing counts only when some point between it and the newest segment lies
            // MIN_LOOP_SIZE from it, so jitter across a recent segment does not close a tiny loop.
            if (x != null && loopSize(x, i + 1, n - 1) >= MIN_LOOP_SIZE) {
                List<GeoPoint> ring = new ArrayList<GeoPoint>();
                ring.add(x);
                // The ring is the crossing point followed by path indices i + 1 to n - 1. p lies
                // beyond the crossing and is left out, as is the lead-in before index i + 1.
                ring.addAll(path.subList(i + 1, n));
                finish(ring);
                return;
            }
        }
    }

    /**
     * Closes the border with the samples collected so far and reports the area.
     */
    public void stop() {
        if (running) {
            finish(new ArrayList<GeoPoint>(path));
        }
    }

    public List getPoints() {
        return points;
    }

    /**
     * ring is open: a last point back on the first (a closed ring fed in again) is dropped.
     */
    void finish(List<GeoPoint> ring) {
        // Cleared first so sampling ends even when finish was reached from addSample.
        running = false;
        if (ring.size() > 1 && distance(ring.get(0), ring.get(ring.size() - 1)) < MIN_STEP) {
            ring.remove(ring.size() - 1);
        }
        double area = signedArea(ring);
        // The sign of the area gives the winding. offset moves points to the right of travel for
        // positive d, which is outward on an anticlockwise ring, so each winding grows outward. A
        // 100 m square with tolerance 5 becomes a 110 m square, 1.21 ha instead of 1.0.
        if (mode == SamplingMode.MODE_THREATED && tolerance != 0 && ring.size() > 2) {
            ring = offset(ring, area > 0 ? tolerance : -tolerance);
            area = signedArea(ring);
        }
        List result = new ArrayList();
        for (GeoPoint g : ring) {
            // Requires projection to be set, which addSample does before any point enters path.
            result.add(projection.unproject(g));
        }
        if (ring.size() > 0) {
            // Repeating the first point closes the ring; an empty ring gives an empty list.
            result.add(projection.unproject(ring.get(0)));
        }
        points = result;
        if (listener != null) {
            // The absolute value makes the area independent of the driving direction; 10000 m²
            // make one hectare.
            listener.onAreaEstimated((float) (Math.abs(area) / 10000.0));
        }
    }

    static double distance(GeoPoint a, GeoPoint b) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }

    /**
     * Shoelace area in m², positive when the ring runs anticlockwise (x east, y north).
     */
    static double signedArea(List<GeoPoint> ring) {
        // The modulo wraps the last point to the first, so the ring need not repeat its start.
        double sum = 0;
        for (int i = 0; i < ring.size(); i++) {
            GeoPoint a = ring.get(i);
            GeoPoint b = ring.get((i + 1) % ring.size());
            sum += a.getX() * b.getY() - b.getX() * a.getY();
        }
        return sum / 2;
    }

    /**
     * The crossing point of segments ab and cd, or null when they do not cross.
     */
    static GeoPoint intersection(GeoPoint a, GeoPoint b, GeoPoint c, GeoPoint d) {
        double rx = b.getX() - a.getX(), ry = b.getY() - a.getY();
        double sx = d.getX() - c.getX(), sy = d.getY() - c.getY();
        // denom is the cross product of the two directions; at zero the segments are parallel or
        // collinear and are taken as not crossing, even when they overlap.
        double denom = rx * sy - ry * sx;
        if (denom == 0) {
            return null;
        }
        double qx = c.getX() - a.getX(), qy = c.getY() - a.getY();
        // t is the fraction along ab and u along cd; both within 0 to 1, ends included, means a
        // crossing. For a (0, 0), b (10, 0), c (5, -5), d (5, 5): denom is 100, t and u are 0.5,
        // giving (5, 0).
        double t = (qx * sy - qy * sx) / denom;
        double u = (qx * ry - qy * rx) / denom;
        if (t < 0 || t > 1 || u < 0 || u > 1) {
            return null;
        }
        return new GeoPoint(a.getX() + t * rx, a.getY() + t * ry);
    }

    /**
     * The largest distance from x to any path point in from..to, inclusive, taken as the loop's
     * size.
     */
    double loopSize(GeoPoint x, int from, int to) {
        double size = 0;
        for (int i = from; i <= to; i++) {
            size = Math.max(size, distance(x, path.get(i)));
        }
        return size;
    }

    /**
     * Moves each corner of the ring along the bisector of its two edge normals so that both edges
     * lie d further out (to the right of the direction of travel for positive d).
     */
    static List<GeoPoint> offset(List<GeoPoint> ring, double d) {
        List<GeoPoint> result = new ArrayList<GeoPoint>();
        int n = ring.size();
        for (int i = 0; i < n; i++) {
            GeoPoint prev = ring.get((i + n - 1) % n);
            GeoPoint cur = ring.get(i);
            GeoPoint next = ring.get((i + 1) % n);
            double l1 = distance(prev, cur), l2 = distance(cur, next);
            // Unit normals to the right of the incoming and outgoing edges.
            double n1x = (cur.getY() - prev.getY()) / l1, n1y = -(cur.getX() - prev.getX()) / l1;
            double n2x = (next.getY() - cur.getY()) / l2, n2y = -(next.getX() - cur.getX()) / l2;
            double bx = n1x + n2x, by = n1y + n2y;
            if (Math.hypot(bx, by) < 1e-6) {
                // the path turns back on itself here
                bx = n1x;
                by = n1y;
            }
            double length = Math.hypot(bx, by);
            // cos is the cosine between the bisector and each normal. Dividing d by it makes the
            // shift project to d on both normals, and dividing by length makes b a unit vector. At
            // a right-angle corner length is √2 and cos is 1/√2, so the corner moves d√2 along the
            // diagonal.
            double cos = (bx * n1x + by * n1y) / length;
            double scale = d / cos / length;
            result.add(new GeoPoint(cur.getX() + bx * scale, cur.getY() + by * scale));
        }
        return result;
    }
}
