package unnamed;

/**
 * A projected screen position with its timestamp and packed settings. The heading stays 0.
 */
public class ScreenPosition extends SprayState {

    private float x;
    private float y;

    public ScreenPosition(long timestamp, GeoPoint coord, long flags) {
        this.timestamp = timestamp;
        this.packedSettings = flags;
        this.x = (float) coord.getX();
        this.y = (float) coord.getY();
    }

    public GeoPoint getPoint() {
        return new GeoPoint(x, y);
    }

    /**
     * The timestamp and settings carry over, and the heading comes from the route that unproject
     * returns.
     */
    public TimedPose toGeo(Projection projection) {
        Route pose = projection.unproject(new GeoPoint(x, y));
        return new TimedPose(timestamp, pose, packedSettings);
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
