/*
 * Mutable planar point. toGeo delegates to Projection.unproject, so the result only means
 * something for the projection the coordinates came from.
 */
package unnamed;

/**
 * A planar point in metres: x east, y north of a projection's origin.
 */
public class GeoPoint {

    private double x;
    private double y;

    public GeoPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public Route toGeo(Projection projection) {
        return projection.unproject(this);
    }
}
