/*
 * Holds one GeographicLib solution and recomputes it whenever the end point or the length changes,
 * so the getters only read fields. The end altitude is copied from the last given end and is never
 * computed.
 */
package unnamed;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicData;

/**
 * Solves the inverse geodesic problem on WGS 84 (GeographicLib): distance and start azimuth
 * from one position to another. setLength solves the direct problem along the same azimuth.
 */
public class BearingCalculator {

    private GeodesicData line;
    private double endAltitude;

    public BearingCalculator(Route from, Route to) {
        line = Geodesic.WGS84.Inverse(from.getLatitudeDegrees(), from.getLongitudeDegrees(),
                to.getLatitudeDegrees(), to.getLongitudeDegrees());
        endAltitude = to.getAltitude();
    }

    /**
     * Replaces the end point and recomputes at once, so the argument may be reused afterwards.
     */
    public void update(Route to) {
        // The start stays at line.lat1/lon1, so it remains the first constructor argument even
        // after setLength.
        line = Geodesic.WGS84.Inverse(line.lat1, line.lon1, to.getLatitudeDegrees(),
                to.getLongitudeDegrees());
        endAltitude = to.getAltitude();
    }

    /**
     * Metres.
     */
    public double getDistance() {
        return line.s12;
    }

    /**
     * Clockwise from north at the start point.
     */
    public Angle getBearing() {
        // GeographicLib gives azi1 in degrees, from -180 to 180, and unit 1 makes Angle convert it
        // to radians.
        return new Angle(line.azi1, 1);
    }

    /**
     * Keeps the start and the azimuth and moves the end point to the given distance in metres.
     */
    public void setLength(double metres) {
        // Direct sets s12 to the given metres and lat2/lon2 to the new end, so after
        // setLength(100), getDistance() returns 100.
        line = Geodesic.WGS84.Direct(line.lat1, line.lon1, line.azi1, metres);
    }

    public Route getEndPoint() {
        return new Route(new Longitude(line.lon2, 1), new Latitude(line.lat2, 1), endAltitude);
    }
}
