/*
 * Mutable planar point whose x and y are public and can be changed in place.
 */
package unnamed;

/**
 * A point of the quadtree and benchmark polygons, in metres.
 */
public class GridPoint {

    public double x, y;

    public GridPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
