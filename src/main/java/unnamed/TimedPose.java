/*
 * A mutable pose value. The constructors and setPose fill it from a Route or from raw values, and
 * copyFrom duplicates every field including speed. getPose and toScreen turn it back into a Route
 * or into a ScreenPosition through a Projection.
 */
package unnamed;

/**
 * A timestamped position in easting and northing, with the altitude and the packed settings from
 * SprayState.
 */
public class TimedPose extends SprayState {

    private double northing;
    private double easting;
    // m/s, as dispatched by the provider; not stored.
    private float speed;

    public TimedPose(TimedPose p) {
        copyFrom(p);
    }

    /**
     * Latitude maps to northing and longitude to easting; speed starts at 0.
     */
    public TimedPose(long timestamp, Route pose, long flags) {
        this.timestamp = timestamp;
        this.altitude = (float) pose.getAltitude();
        this.northing = pose.getLatitude().getValue();
        this.easting = pose.getLongitude().getValue();
        this.packedSettings = flags;
    }

    /**
     * Note the parameter order: easting comes before northing.
     */
    public TimedPose(long timestamp, double easting, double northing, float altitude, long flags) {
        this.timestamp = timestamp;
        this.altitude = altitude;
        this.northing = northing;
        this.easting = easting;
        this.packedSettings = flags;
    }

    public void copyFrom(TimedPose p) {
        this.timestamp = p.timestamp;
        this.altitude = p.altitude;
        this.northing = p.northing;
        this.easting = p.easting;
        this.packedSettings = p.packedSettings;
        this.speed = p.speed;
    }

    public Route getPose() {
        // Builds a new Route on each call from the stored coordinates and altitude.
        return new Route(new Longitude(easting, 0), new Latitude(northing, 0), altitude);
    }

    /**
     * The timestamp, settings and altitude carry over to the screen position.
     */
    public ScreenPosition toScreen(Projection projection) {
        GeoPoint coord = projection.project(new Route(new Longitude(easting, 0), new Latitude(northing, 0), altitude));
        ScreenPosition screen = new ScreenPosition(timestamp, coord, packedSettings);
        // ScreenPosition's constructor does not take altitude, so it is copied here.
        screen.altitude = altitude;
        return screen;
    }

    public double getNorthing() {
        return northing;
    }

    public double getEasting() {
        return easting;
    }

    /**
     * Changes only the timestamp; the pose and settings stay.
     */
    public void setTime(long timestamp) {
        this.timestamp = timestamp;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setPose(Route route) {
        this.northing = route.getLatitude().getValue();
        this.easting = route.getLongitude().getValue();
        // The timestamp, settings and speed are left untouched.
        this.altitude = (float)route.getAltitude();
    }

}
