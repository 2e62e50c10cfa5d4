/*
 * Checks the geometry primitives against values worked out independently: the metre projection
 * around a field origin, geodesic distance and azimuth, the course-line length setter, and the
 * track buffer's polygon query with shoelace area. Each case builds its inputs directly and
 * compares them with a closed-form or brute-force result.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.geom.Path2D;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * The geometry rules the jobs rest on, checked against independently known values.
 */
public class GeometryTest {

    private static Route at(double lat, double lon) {
        // Takes latitude first and longitude second, the reverse of the Route constructor's
        // argument order.
        return new Route(new Longitude(lon, 1), new Latitude(lat, 1), 0);
    }

    /** As TrackBuffer and RecordedTrack set it up: x east, y north in metres from the field's origin. */
    @Test
    public void fieldPlaneIsMetresAroundItsOriginAndUnprojectsBack() {
        Route origin = at(60, 30);
        // The projection needs its origin set before project is called, so offsets are measured
        // from that point.
        Projection projection = new Projection(CrsFactory.create("WGS 84"));
        projection.setOrigin(origin);
        GeoPoint o = projection.project(origin);
        GeoPoint east = projection.project(at(60, 30.01));
        GeoPoint north = projection.project(at(60.01, 30));
        assertEquals(0, o.getX(), 1e-6);
        assertEquals(0, o.getY(), 1e-6);
        // A degree of the parallel at 60° is 55.800 km, of the meridian 111.412 km (WGS 84).
        assertEquals(558.00, east.getX(), 0.01);
        assertEquals(0, east.getY(), 0.1);
        assertEquals(0, north.getX(), 1e-6);
        assertEquals(1114.12, north.getY(), 0.01);

        // The field keeps its samples projected and unprojects them for its last location.
        RecordedTrack field = new RecordedTrack(1, "f", origin, 0, TrackMode.ALL_TRACK, 0, null);
        field.addSample(new TimedPose(1, origin, 0));
        field.addSample(new TimedPose(2, at(60.004, 30.007), 0));
        field.addSample(new TimedPose(3, origin, 0));
        // The returned location is the second sample's, not the third, which repeats the origin.
        // It comes back through the projection to within 1e-7 degrees.
        Route back = field.findLastLocation();
        assertEquals(60.004, back.getLatitudeDegrees(), 1e-7);
        assertEquals(30.007, back.getLongitudeDegrees(), 1e-7);
    }

    /** Vincenty's test line, Flinders Peak to Buninyong: 54972.271 m at 306°52'05.37". */
    @Test
    public void bearingGivesGeodesicDistanceAndAzimuth() {
        // Degrees, minutes and seconds are converted to decimal degrees. The latitudes are south,
        // so they are negated.
        BearingCalculator line = new BearingCalculator(at(-(37 + 57 / 60.0 + 3.72030 / 3600), 144 + 25 / 60.0 + 29.52440 / 3600),
                at(-(37 + 39 / 60.0 + 10.15610 / 3600), 143 + 55 / 60.0 + 35.38390 / 3600));
        assertEquals(54972.271, line.getDistance(), 0.001);
        // Adding 360 and taking the remainder maps a bearing reported in -180 to 180 onto 0 to 360
        // before comparison.
        assertEquals(306 + 52 / 60.0 + 5.37 / 3600, (line.getBearing().getDegrees() + 360) % 360, 1e-5);
    }

    /** AddPointActivity's course line: start, a fix due east, then setLength(100) along the equator. */
    @Test
    public void courseLineSetLengthKeepsStartAndAzimuth() {
        Route start = at(0, 0);
        // The line starts with both ends at the start point. update moves the end 0.0003 degrees
        // east, which sets the azimuth to due east.
        BearingCalculator courseLine = new BearingCalculator(start, start);
        courseLine.update(at(0, 0.0003));
        courseLine.setLength(100);
        Route b = courseLine.getEndPoint();
        // A degree of the equator is 2πa/360 = 111319.49 m.
        assertEquals(0, b.getLatitudeDegrees(), 1e-9);
        // 100 / 111 319.49 is about 0.000898 degrees of longitude. The latitude stays 0 because
        // the azimuth is unchanged.
        assertEquals(100 / 111319.49, b.getLongitudeDegrees(), 1e-9);
    }

    /** TrackBuffer's quadtree query against a brute-force test of every stored point. */
    @Test
    public void trackQueryReturnsExactlyThePointsInsideAPolygon() {
        TrackBuffer buffer = new TrackBuffer(at(50, 30));
        // A fixed seed makes the 2000 points the same on every run.
        Random random = new Random(7);
        for (int i = 0; i < 2000; i++) {
            // Points are spread within +-0.03 degrees of latitude and +-0.045 degrees of longitude
            // of the buffer's origin, several kilometres each way.
            buffer.addPoint(new TimedPose(i, at(50 + (random.nextDouble() - 0.5) * 0.06,
                    30 + (random.nextDouble() - 0.5) * 0.09), 0));
        }
        // A concave ring spanning several root cells: a 4500 x 3500 m box with a notch cut from its top.
        float[][] ring = { { -2000, -1500 }, { 2500, -1500 }, { 2500, 2000 }, { 0, 0 }, { -2000, 2000 } };
        Vector2[] poly = new Vector2[ring.length];
        GridPoint[] closed = new GridPoint[ring.length + 1];
        // Even-odd filling gives the brute-force reference, which also handles the concave notch.
        Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        for (int k = 0; k < ring.length; k++) {
            poly[k] = new Vector2(ring[k][0], ring[k][1]);
            closed[k] = new GridPoint(ring[k][0], ring[k][1]);
            if (k == 0) path.moveTo(ring[k][0], ring[k][1]); else path.lineTo(ring[k][0], ring[k][1]);
        }
        // The ring given to the area calculator repeats its first vertex so that it is closed.
        closed[ring.length] = closed[0];
        // Coordinates are packed three floats per point, with x and y first, so point i is read at
        // i * 3 and i * 3 + 1.
        float[] xyh = buffer.getCoords();
        int[] expected = new int[2000];
        int n = 0;
        for (int i = 0; i < 2000; i++) {
            if (path.contains(xyh[i * 3], xyh[i * 3 + 1])) expected[n++] = i;
        }
        PointSet found = buffer.query(poly);
        // Only the first size() indices are valid, and they are sorted because the query returns
        // them in its own order.
        int[] actual = Arrays.copyOf(found.getIndices(), found.size());
        Arrays.sort(actual);
        assertArrayEquals(Arrays.copyOf(expected, n), actual);
        // The benchmark's shoelace area of the same ring: 4500 x 3500 less the 4500 x 2000 / 2 notch.
        assertEquals(11250000, new PolygonCalculator().calculate(closed).getArea(), 1e-6);
    }
}
