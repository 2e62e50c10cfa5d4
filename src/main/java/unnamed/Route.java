/*
 * Position value with replaceable longitude and latitude and a fixed altitude; equality and
 * hashing compare the raw angle values and the altitude.
 */
package unnamed;

/**
 * A geographic position: longitude, latitude and altitude in metres.
 */
public class Route {

    private Longitude longitude;
    private Latitude latitude;
    private final double altitude;

    /**
     * The origin (0, 0, 0); unit 0 (radians) makes no difference here, since zero is the same in
     * both units.
     */
    public Route() {
        this(new Longitude(0, 0), new Latitude(0, 0), 0);
    }

    public Route(Longitude longitude, Latitude latitude, double altitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
    }

    public Latitude getLatitude() {
        return latitude;
    }

    public Longitude getLongitude() {
        return longitude;
    }

    public double getLatitudeDegrees() {
        return latitude.getDegrees();
    }

    public double getLongitudeDegrees() {
        return longitude.getDegrees();
    }

    public double getAltitude() {
        return altitude;
    }

    public void set(Latitude latitude) {
        this.latitude = latitude;
    }

    public void set(Longitude longitude) {
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Route)) {
            return false;
        }
        Route other = (Route) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
        return Double.compare(longitude.getValue(), other.longitude.getValue()) == 0
                && Double.compare(latitude.getValue(), other.latitude.getValue()) == 0
                && Double.compare(altitude, other.altitude) == 0;
    }

    @Override
    public int hashCode() {
        // Uses the same three values as equals, so equal Routes hash equally. A Route changed by
        // set while it is in a hash set is no longer found there.
        return java.util.Objects.hash(longitude.getValue(), latitude.getValue(), altitude);
    }
}
