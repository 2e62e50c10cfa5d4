package unnamed;

import java.util.ArrayList;
import java.util.List;

import ru.dranotra.agroslalom.QuadTree;

/**
 * Holds the projected points of a track. Positions are kept in a flat array (x, y, swath width
 * per point), next to parallel arrays of visibility flags and timestamps.
 */
public class TrackBuffer {
    final Projection projection = new Projection(CrsFactory.create("WGS 84"));
    double treatedArea = 0.0f;
    private final float quadTreeCellSize = 100f;
    private final int quadTreeLevels = 5;
    final QuadTree spatialIndex = new QuadTree(quadTreeLevels, quadTreeCellSize);
    
    List points;
    float[] coords;
    boolean[] flags;
    long[] times;
    int size = 0;

    
    public TrackBuffer(Route route) {
        projection.setOrigin(route);
        
        points = new ArrayList();
        
        final int initialCapacity = 12;
        // Three floats per sample: x, y, swath width.
        coords = new float[initialCapacity * 3];
        flags = new boolean[initialCapacity];
        times = new long[initialCapacity];
    }
    
    /**
     * Stores the given transformed point to the buffers.
     * 
     * The buffers are extended once they are full.
     * 
     * @param pt the point to store at buffer index size 
     */
    protected void storeSample(ScreenPosition pt) {
        final int index = size;
        
        if (index == flags.length) { // not enough room left
            // Grows by 12 while small, then by half. For example, 12 → 18 → 27.
            int newCapacity = index + (index < 6 ? 12 : index >> 1);
            
            float[] newPositions = new float[newCapacity * 3];
            boolean[] newFlags = new boolean[newCapacity];
            long[] newTimes = new long[newCapacity];

            // Only the first index samples are copied. Slots past size stay zeroed.
            System.arraycopy(coords, 0, newPositions, 0, index * 3);
            System.arraycopy(flags, 0, newFlags, 0, index);
            System.arraycopy(times, 0, newTimes, 0, index);

            coords = newPositions;
            flags = newFlags;
            times = newTimes;
        }

        coords[index * 3 + 0] = pt.getX();
        coords[index * 3 + 1] = pt.getY();
        coords[index * 3 + 2] = pt.getSwathWidth();
        // Only bit 0 of the point flags is kept, as the visibility flag.
        flags[index] = (pt.getFlags() & 1L) != 0;
        times[index] = pt.getTimestamp();

        size = index + 1;
    }
    
    // position buffer accessor
    
    public float[] getCoords() {
        return coords;
    }

    // attribute array accessors
    
    public boolean[] getFlags() {
        return flags;
    }

    public long[] getTimes() {
        return times;
    }

    /**
     * Finds the indexed points inside the given polygon.
     * 
     * @param poly the polygon to search
     * @return the matching points
     */
    public PointSet query(Vector2[] poly) {
        synchronized (this) {
            return spatialIndex.queryRegion(poly, quadTreeLevels);
        }
    }

    /**
     * Returns the point at the given index.
     * 
     * @param index the index of the point
     */
    public ScreenPosition getPoint(int index) {
        synchronized (this) {
            if (index >= points.size()) {
                throw new IndexOutOfBoundsException("index out of bounds");
            }
            
            return (ScreenPosition)points.get(index);
        }
    }
    
    public int getPointCount() {
        return points.size();
    }
    
    public void addPoint(TimedPose src) {
        // Projection runs outside the lock. The list, index and buffer updates hold the lock that
        // query, getPoint and the track drawer read under.
        ScreenPosition pt = src.toScreen(projection);
        
        synchronized (this) {
            int id = points.size();

            // Distance is added from the second point on, for the segment from the point before.
            if (id > 0) {
                ScreenPosition prevPt = (ScreenPosition) points.get(id - 1);
                
                boolean prevVisible = (prevPt.getFlags() & 1L) != 0;
                boolean curVisible = (pt.getFlags() & 1L) != 0;
                
                // Distance is added only when both ends are visible.
                if (prevVisible && curVisible) { 
                    float swathWidth = pt.getSwathWidth();

                    GeoPoint prev = prevPt.getPoint();
                    GeoPoint cur = pt.getPoint();
                    
                    Vector2 prevM = new Vector2((float)prev.getX(), (float)prev.getY());
                    Vector2 curM = new Vector2((float)cur.getX(), (float)cur.getY());
                    
                    // The planar distance between the points is scaled by the current swath width /
                    // 10000, which gives hectares.
                    treatedArea += curM.subtract(prevM).length() * swathWidth / 10000.0;
                }
            }
            
            points.add(pt);
            // The spatial index id equals the point's position in points.
            spatialIndex.add(pt.getPoint(), id);
            
            storeSample(pt);
        }
    }
    
    public double getTreatedArea() {
        return treatedArea;
    }
    
}
