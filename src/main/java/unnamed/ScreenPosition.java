/*
 * Stores the projected point as two floats next to the inherited fields, and converts back to a
 * TimedPose through a Projection.
 */
package unnamed;

/**
 * A projected screen position with its timestamp, packed settings and altitude.
 */
public class ScreenPosition extends SprayState {

    private float x;
    private float y;

    /**
     * Altitude is not set here and stays 0 unless assigned afterwards, as TimedPose.toScreen does.
     */
    public ScreenPosition(long timestamp, GeoPoint coord, long flags) {
        this.timestamp = timestamp;
        this.packedSettings = flags;
        this.x = (float) coord.getX();
        this.y = (float) coord.getY();
    }

    public GeoPoint getPoint() {
        // Returns a new GeoPoint on each call, so callers can change it without touching this
        // position.
        return new GeoPoint(x, y);
    }

    /**
     * The timestamp, settings and altitude carry over.
     */
    public TimedPose toGeo(Projection projection) {
        Route pose = projection.unproject(new GeoPoint(x, y));
        // The route's longitude becomes the easting and its latitude the northing, in TimedPose's
        // constructor order.
        return new TimedPose(timestamp, pose.getLongitude().getValue(), pose.getLatitude().getValue(), altitude, packedSettings);
    }

    public void copyTo(GeoPoint point) {
        point.setX(x);
        point.setY(y);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
