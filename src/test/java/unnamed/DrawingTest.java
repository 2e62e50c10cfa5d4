/*
 * Exercises the map renderer, the field map's tap selection and the theme colour lookup against a
 * small recorded field. The GL entry points are called with null because GL calls do nothing here.
 * The geometry and colour arrays they build are read back through reflection. Surface setup, the
 * vehicle position and the layer mask must be set before onDrawFrame, because each frame builds
 * from that state.
 */
package unnamed;

import android.content.Context;
import android.opengl.Matrix;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import ru.dranotra.agroslalom.R;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.getField;

/** The map's drawing code (GL calls do nothing here, the geometry is built) and the theme colours. */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

    final Context context = RuntimeEnvironment.getApplication();

    /** A fix at 39 E, north metres north of 45 N (0.00005 degrees of latitude are 5.56 m), 10 m wide. */
    static TimedPose fix(long time, int step, long flags) {
        // Each step adds 0.00005 degrees of latitude; for example, step 6 lies at 45.0003 N. The
        // flags value is passed through unchanged, which lets callers mark a pose as treated.
        TimedPose pose = new TimedPose(time, new Route(new Longitude(39, 1), new Latitude(45 + step * 0.00005, 1), 0), flags);
        pose.setSwathWidth(10);
        return pose;
    }

    /** A field with six samples along a line north, the first three treated, and an AB baseline along them. */
    RecordedTrack recordedField() {
        FieldDatabase db = new FieldDatabase(context);
        // Every call opens the database named "drawing", so each test works on that same store.
        db.open(context, "drawing");
        long id = db.createField("North", fix(0, 0, 0).getPose(), 0, TrackMode.MANUAL, 0);
        RecordedTrack field = db.loadField(id);
        field.initBaselineTracker(context);
        for (int i = 0; i < 6; i++)
            field.addSample(fix(1000L * i, i, i < 3 ? 1 : 0));
        // A type 1 baseline, 10 m wide, from sample 0 to sample 5. It is stored, reloaded relative
        // to the field's fallback location, and attached as a segment so the baseline tracker has
        // a guide to build.
        field.addSegment(db.loadBaseline(db.addBaseline(id, 1, fix(0, 0, 0), fix(5000, 5, 0), 10), field.getFallbackLocation()));
        return field;
    }

    static int gl(int argb) {
        // Swaps the red and blue bytes and keeps alpha and green, turning an ARGB int into the
        // byte order held in colorData. For example, 0xFF112233 becomes 0xFF002200 | 0x330000 |
        // 0x11 = 0xFF332211. The mask after >> 16 drops the sign bits the arithmetic shift brings
        // in.
        return (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >> 16) & 0xFF);
    }

    @Test
    public void oneFrameBuildsTrackMeshGuideLinesAndCursor() {
        RecordedTrack field = recordedField();
        CameraView camera = new CameraView();
        camera.update(1.2216405f, 1.6f, 100f, 0f, (float) Math.PI / 2);
        MapRenderer renderer = new MapRenderer(context, camera, field);
        // Surface creation and sizing (400 x 600) must come before the first frame; the null GL
        // handle is accepted because no GL call has an effect here.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 400, 600);
        // The vehicle is one step past the last sample and treated. setCurrent and updatePosition
        // both receive it, so the frame joins the track to it.
        TimedPose vehicle = fix(6000, 6, 1);
        renderer.setCurrent(vehicle, 0);
        renderer.updatePosition(vehicle, 0);
        renderer.onDrawFrame(null);

        // Five quads join the six samples and one joins the last sample to the vehicle.
        assertEquals(6, (int) getField(renderer.trackDrawer, "primitiveCount"));
        int[] colors = getField(renderer.trackDrawer, "colorData");
        // Entries 4 and 6 fall on the treated and untreated stretches of the track. They are
        // compared after the same byte swap that gl applies.
        assertEquals(gl(ThemeHelper.getColor(context, ColorRole.THREATING)), colors[4]);
        assertEquals(gl(ThemeHelper.getColor(context, ColorRole.TRACK)), colors[6]);

        // The baseline's guides: columns one width (10 m) apart.
        List<BaselineState> states = getField(field.getBaselineTracker(), "baselines");
        GuideCurveRenderer guides = (GuideCurveRenderer) states.get(0).renderer;
        FloatBuffer lines = getField(guides, "vertexBuffer");
        assertTrue(guides.cols > 0 && guides.rows > 0);
        // Stepping rows * 6 floats skips one full column of guide vertices. The difference between
        // the first coordinates of two neighbouring columns must equal the 10 m baseline width.
        assertEquals(10f, lines.get(guides.rows * 6) - lines.get(0), 1e-3f);

        // The cursor bar is as wide as the swath, centred on the vehicle.
        FloatBuffer cursor = getField(renderer.cursorDrawer, "lineBuffer");
        // The bar's two ends lie at x = -5 and x = +5, half of the 10 m swath on each side of the
        // vehicle.
        assertEquals(-5f, cursor.get(0), 1e-3f);
        assertEquals(5f, cursor.get(6), 1e-3f);

        // The path layer takes thirteen markers, 48 indices each.
        List<Marker> markers = new ArrayList<>();
        for (int i = 0; i < 13; i++) {
            markers.add(new Marker());
            // Each marker gets a non-zero radius before the list is handed to the renderer.
            markers.get(i).radius = 1;
        }
        renderer.setPath(markers);
        // 63 sets the six low bits of the layer mask, so the path layer is drawn by the next
        // frame.
        renderer.setLayers(63);
        renderer.onDrawFrame(null);
        // 13 markers at 48 indices each give 624 indices.
        assertEquals(13 * 48, renderer.pathDrawer.indexCount);
    }

    /** Taps the map at a pixel. */
    static void tap(SlalomSurfaceView map, float x, float y) {
        // A down event at 0 ms and an up event at 50 ms on the same pixel make a short tap rather
        // than a drag.
        map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void fieldMapSelectsTheTrackPointNearestATap() {
        RecordedTrack field = recordedField();
        SlalomSurfaceView map = new SlalomSurfaceView(context);
        // The view is positioned before it is sized here; the reverse order is checked further
        // down and must give the same camera.
        map.updateView(SlalomSurfaceView.MIN_SCALE, fix(5000, 5, 0), 0);
        map.onSizeChanged(400, 600, 0, 0);
        map.setField(field);
        // The renderer needs a surface and a position before getPathMatrix can map a track point
        // to the screen.
        map.renderer.onSurfaceCreated(null, null);
        map.renderer.updatePosition(map.getPosition(), 0);
        final TimedPose[] selected = new TimedPose[1];
        map.setSelectPointListener((pose, speed, bearing) -> selected[0] = pose);

        // The pixel where the third sample is drawn, nudged 2 m towards the second.
        ScreenPosition third = field.getSampleHistory().getPoint(2);
        float[] screen = new float[4];
        // Projects the third sample, moved 2 m south, to clip coordinates. screen[3] is the w
        // divisor.
        Matrix.multiplyMV(screen, 0, map.renderer.getPathMatrix(), 0, new float[] {third.getX(), third.getY() - 2, 0, 1}, 0);
        // Converts clip coordinates to pixels on the 400 x 600 view, flipping y because screen
        // rows grow downward. For example, the centre (0, 0) maps to pixel (200, 300).
        tap(map, (screen[0] / screen[3] + 1) * 200, (1 - screen[1] / screen[3]) * 300);
        // 2000 ms is sample index 2, so the tap 2 m off still picks the third sample rather than
        // the second.
        assertEquals(2000, selected[0].getTimestamp());

        // Pixel (2, 2) is far from the track, so the listener is called with null and clears the
        // earlier selection.
        tap(map, 2, 2);
        assertNull(selected[0]);

        // Sized before its first view, the map gets the same camera; it takes another field.
        SlalomSurfaceView sizedFirst = new SlalomSurfaceView(context);
        sizedFirst.onSizeChanged(400, 600, 0, 0);
        sizedFirst.updateView(SlalomSurfaceView.MIN_SCALE, fix(5000, 5, 0), 0);
        // Sizing before the first view must give the same camera matrix, within 1e-4, as viewing
        // before sizing.
        assertArrayEquals(map.camera.getMatrix(), sizedFirst.camera.getMatrix(), 1e-4f);
        RecordedTrack other = recordedField();
        map.setField(other);
        // A second setField replaces the field the renderer draws.
        assertSame(other, map.renderer.host);
    }

    @Test
    public void themeColourOfARoleIsTheStoredOneOfTheModeElseTheDefault() {
        int dayDefault = context.getResources().getColor(R.color.dayForeground);
        // With nothing stored, the colour comes from the day resource.
        assertEquals(dayDefault, ThemeHelper.getColor(context, ColorRole.FOREGROUND));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("day.foreground", 0xff010203).putInt("night.foreground", 0xff040506).commit();
        assertEquals(0xff010203, ThemeHelper.getColor(context, ColorRole.FOREGROUND));
        // After switching to night, the night key is read. CURSOR has no stored value, so it falls
        // back to the night resource.
        ThemeHelper.setTheme(context, ThemeMode.NIGHT);
        assertEquals(0xff040506, ThemeHelper.getColor(context, ColorRole.FOREGROUND));
        assertEquals(context.getResources().getColor(R.color.nightCursor), ThemeHelper.getColor(context, ColorRole.CURSOR));
    }
}
