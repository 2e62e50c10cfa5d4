/*
 * Builds fields through FieldDatabase and through the running service, then checks that a track
 * and its treated area, AB and path baselines, KML and GPX exports, and border-mode areas survive
 * storage and reloading. Positions are set in metres east and north of ORIGIN and turned into
 * geographic coordinates by one shared projection. Live positions pass through the shadow
 * LocationManager, which first needs a satellite status report. AppHost.idle runs after each
 * delivery so the service has handled it before anything is read.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.List;

import ru.dranotra.agroslalom.AppHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** RecordedTrack and FieldDatabase: fields, their track, baselines, storage, KML/GPX and the area sampler. */
@RunWith(RobolectricTestRunner.class)
public class FieldModelTest {

    public static final Route ORIGIN = new Route(new Longitude(39, 1), new Latitude(45, 1), 120);
    /**
     * One projection around ORIGIN is shared by at() and the border comparisons, so metre offsets
     * and read-backs use the same plane.
     */
    static final Projection PLANE = new Projection(ORIGIN);
    public static final long T0 = 1700000000000L;

    final Application app = RuntimeEnvironment.getApplication();

    /** The position x m east and y m north of the origin. */
    public static Route at(double x, double y) {
        // Inverse of PLANE.project. For example, at(0, 10) lies 10 m due north of the origin.
        return PLANE.unproject(new GeoPoint(x, y));
    }

    public static TimedPose sample(long t, double x, double y, boolean treated) {
        // Flag 1 marks the pose as treated, and every sample gets a 25 m swath.
        TimedPose pose = new TimedPose(t, at(x, y), treated ? 1 : 0);
        pose.setSwathWidth(25);
        return pose;
    }

    /** A 100 m square run anticlockwise from the origin in 10 m steps, back to its start. */
    static double[][] square() {
        // 41 points: side i / 10 and step i % 10. For example, i = 13 gives side 1, step 3, which
        // is (100, 30). For i = 40, side 4 clamps to corners[4] for both ends, giving (0, 0),
        // which closes the loop.
        double[][] path = new double[41][];
        for (int i = 0; i <= 40; i++) {
            int side = i / 10, step = i % 10;
            double[][] corners = {{0, 0}, {100, 0}, {100, 100}, {0, 100}, {0, 0}};
            double[] a = corners[side], b = corners[Math.min(side + 1, 4)];
            path[i] = new double[] {a[0] + (b[0] - a[0]) * step / 10, a[1] + (b[1] - a[1]) * step / 10};
        }
        return path;
    }

    public static FieldDatabase open(Context context, String name) {
        FieldDatabase db = new FieldDatabase(context);
        db.open(context, name);
        return db;
    }

    /** The built-in GPS reports 6 satellites in use, as the platform reports it to the app (target SDK 22). */
    public static LocationManager gnssUp(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Bundle satellites = new Bundle();
        satellites.putInt("satellites", 6);
        // Every listener the app registered gets the status with six satellites. The listeners are
        // only those already registered, so the service must exist before this is called.
        for (LocationListener listener : shadowOf(lm).getLocationUpdateListeners()) {
            listener.onStatusChanged(LocationManager.GPS_PROVIDER, android.location.LocationProvider.AVAILABLE, satellites);
        }
        AppHost.idle();
        return lm;
    }

    /** A fix from the built-in GPS, delivered as the platform delivers it. */
    public static void fix(LocationManager lm, long t, double x, double y) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        Route p = at(x, y);
        location.setLatitude(p.getLatitudeDegrees());
        location.setLongitude(p.getLongitudeDegrees());
        location.setTime(t);
        // Elapsed realtime is the fix time converted from milliseconds to nanoseconds, so fixes
        // one second apart are one second apart on both clocks.
        location.setElapsedRealtimeNanos(t * 1000000L);
        shadowOf(lm).simulateLocation(location);
        AppHost.idle();
    }

    @Test
    public void recordedFieldReloadsWithItsTrackAndTreatedArea() {
        FieldDatabase db = open(app, "model");
        long id = db.createField("north", ORIGIN, 0, TrackMode.MANUAL, 0);
        // The preferences are committed before AppHost is built, so the service finds this
        // database and field already selected.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("position_provider", "0")
                .putString("current_database", "model").putLong("current_field", id).commit();
        AppHost host = new AppHost();
        LocationManager lm = gnssUp(app);
        host.service.getProvider().setEnabled(true);
        for (int i = 0; i < 6; i++) {
            // Six positions, 10 m apart northward and one second apart, each far enough from the
            // last to be stored.
            fix(lm, T0 + 1000 * i, 0, 10 * i);
        }
        fix(lm, T0 + 6000, 0, 52); // under 5 m from the last stored sample: dropped

        RecordedTrack live = host.service.getCurrentField();
        assertEquals(id, live.getId());
        // Clearing the current field lets a fresh load from the database be compared with the copy
        // that was recorded live.
        host.service.setCurrentField(null);
        RecordedTrack loaded = host.service.getDatabase().loadField(id);

        assertEquals(6, live.getSampleHistory().getPointCount());
        assertEquals(6, loaded.getSampleHistory().getPointCount());
        for (int i = 0; i < 6; i++) {
            ScreenPosition a = live.getSampleHistory().getPoint(i), b = loaded.getSampleHistory().getPoint(i);
            assertEquals(a.getTimestamp(), b.getTimestamp());
            assertEquals(a.getY(), b.getY(), 0.01);
            // The 25 m swath width survives storage for every point.
            assertEquals(25, b.getSwathWidth(), 0.01);
        }
        // 5 steps of 10 m at 25 m width
        assertEquals(0.125, live.getTreatedArea(), 1e-3);
        assertEquals(live.getTreatedArea(), loaded.getTreatedArea(), 1e-6);
        // The fields table holds the same 0.125 ha in its "threated_area" column, so the stored
        // total matches the computed one.
        Cursor row = db.queryFields(new String[] {"threated_area"});
        row.moveToFirst();
        assertEquals(0.125, row.getFloat(0), 1e-3);
        row.close();
    }

    @Test
    public void abAndPathBaselinesLoadBackWithTheSameCrossTrack() {
        FieldDatabase db = open(app, "baselines");
        long id = db.createField("lines", ORIGIN, 0, TrackMode.MANUAL, 0);
        // A type 1 (AB) line from (0, 0) to (0, 100), 25 m wide, due north through the origin.
        db.addBaseline(id, 1, sample(T0, 0, 0, false), sample(T0 + 1, 0, 100, false), 25);
        for (int i = 0; i <= 10; i++) {
            db.addFix(sample(T0 + 100 + i, 0, 10 * i, false));
        }
        // A type 2 baseline spans the stored positions with timestamps T0 + 100 to T0 + 110,
        // running the same 100 m north as the AB line.
        db.addBaseline(id, 2, sample(T0 + 100, 0, 0, false), sample(T0 + 110, 0, 100, false), 25);

        List segments = db.loadField(id).getSegments();
        assertEquals(2, segments.size());
        Baseline ab = (Baseline) segments.get(0), path = (Baseline) segments.get(1);
        assertEquals(1, ab.getType());
        assertEquals(2, path.getType());
        // A point 10 m east of both lines must give the same 10 m cross track and the same line
        // index from either kind of baseline.
        CursorResult onAb = ab.locate(at(10, 50), 0);
        CursorResult onPath = path.locate(at(10, 50), 0);
        assertEquals(10, Math.abs(onAb.getCrossTrack()), 0.1);
        assertEquals(onAb.getCrossTrack(), onPath.getCrossTrack(), 0.1);
        assertEquals(onAb.getIndex(), onPath.getIndex());
        CursorResult nextAb = ab.locate(at(-40, 50), 0), nextPath = path.locate(at(-40, 50), 0);
        assertEquals(2, Math.abs(nextAb.getIndex()));
        assertEquals(nextAb.getIndex(), nextPath.getIndex());
        assertEquals(nextAb.getCrossTrack(), nextPath.getCrossTrack(), 0.1);

        // A path north, 50 m east and north again: 12 m beside its first leg heading north,
        // and 14 m out from its first corner, whose far leg lies 60 m off.
        for (int i = 1; i <= 15; i++) {
            // For i = 1 to 5 this gives x = 10 to 50 at y = 100; for i = 6 to 15 it gives x = 50
            // and y = 110 to 200. With the first stored run, the path goes north 100 m, east 50 m,
            // then north 100 m more, at timestamps T0 + 111 to T0 + 125.
            db.addFix(sample(T0 + 110 + i, Math.min(10 * i, 50), 100 + Math.max(0, 10 * i - 50), false));
        }
        // The jog baseline spans T0 + 100 to T0 + 125, which covers both runs of stored positions.
        Baseline jog = db.loadBaseline(db.addBaseline(id, 2, sample(T0 + 100, 0, 0, false), sample(T0 + 125, 50, 200, false), 25), ORIGIN);
        assertEquals(0, jog.locate(at(-12, 50), 0).getBearingOffset(), 0.1);
        // (-10, 110) is 10 m west and 10 m north of the corner (0, 100), so its distance is
        // sqrt(10^2 + 10^2) = sqrt(200), about 14.14 m.
        assertEquals(Math.sqrt(200), Math.abs(jog.locate(at(-10, 110), 0).getCrossTrack()), 0.1);
    }

    @Test
    public void drivenLoopExportsAsKmlAndGpxAndTheKmlImportsToTheSameBorder() throws Exception {
        FieldDatabase db = open(app, "export");
        long id = db.createField("loop", ORIGIN, 0, TrackMode.ALL_TRACK, 0);
        RecordedTrack field = db.loadField(id);
        double[][] square = square();
        for (int i = 0; i < square.length; i++) {
            // All 41 samples are treated, so the exports carry a treated run as well as the
            // border.
            field.addSample(sample(T0 + 1000 * i, square[i][0], square[i][1], true));
        }
        assertFalse(field.isSmoothing());
        // The 100 m x 100 m square is 10 000 m^2, which is 1 ha.
        assertEquals(1.0, field.getEstimatedArea(), 0.01); // hectares
        List border = field.getRawPoints();
        assertEquals(41, border.size());

        String kml = new KmlWriter(app).toKml(field, true);
        String gpx = new GpxWriter().toGpx(field, false);
        assertTrue(gpx.contains("<name>Border</name>"));
        assertTrue(gpx.contains("<name>threat1</name>"));
        // split yields one more piece than there are "<trkpt" occurrences. 82 means 41 points for
        // the border plus 41 for the treated run.
        assertEquals(41 + 41, gpx.split("<trkpt").length - 1);
        assertTrue(kml.contains("<name>threat1</name>"));

        TrackParser parser = new TrackParser();
        // parse reports success with true. The KML is passed as its UTF-8 bytes.
        assertTrue(parser.parse(new ByteArrayInputStream(kml.getBytes("UTF-8")), false));
        parser.setName("imported");
        RecordedTrack imported = parser.buildField(db);
        List again = imported.getRawPoints();
        // The imported border has as many points as the original, so the points are compared pair
        // by pair in the projected plane.
        assertEquals(border.size(), again.size());
        for (int i = 0; i < border.size(); i++) {
            GeoPoint a = PLANE.project((Route) border.get(i)), b = PLANE.project((Route) again.get(i));
            assertEquals(a.getX(), b.getX(), 0.5); // KML holds float degrees
            assertEquals(a.getY(), b.getY(), 0.5);
        }
        // Reloading the imported field from the database gives the same 1 ha.
        assertEquals(1.0, db.loadField(imported.getId()).getEstimatedArea(), 0.01);
    }

    @Test
    public void borderModesTakeOnlyTreatedRunsAndMoveTheBorderOut() {
        // A field with id -1 and no database, in two-border mode, with 12.5 passed as its width.
        RecordedTrack field = new RecordedTrack(-1, "sides", ORIGIN, 0, TrackMode.BORDERS_2, 12.5f, null);
        // Samples added between startSmoothing and stopSmoothing build the border from the runs.
        field.startSmoothing(null);
        long t = T0;
        for (int y = 0; y <= 100; y += 10) field.addSample(sample(t++, 0, y, true));    // west side
        for (int x = 0; x <= 300; x += 50) field.addSample(sample(t++, x, 400, false)); // headland, off
        for (int y = 100; y >= 0; y -= 10) field.addSample(sample(t++, 100, y, true));  // east side
        field.addSample(sample(t++, 100, -50, false));
        for (int x = 100; x <= 300; x += 10) field.addSample(sample(t++, x, -100, true)); // third run
        field.stopSmoothing();
        // the two sides 100 m apart, each moved out by half the width 25
        assertEquals(1.5625, field.getEstimatedArea(), 0.005);
    }
}
