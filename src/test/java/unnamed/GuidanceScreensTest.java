/*
 * Drives the work screen, the baseline-setting screen and the navigation screen with GPS positions
 * simulated through the shadow LocationManager. Each scenario builds an AppHost, stores a field or
 * point, and launches the screen; then it delivers positions one simulated second apart and reads
 * the displayed text back. Views drawn on a GL thread are drained before their state is read.
 * Press timing uses both a real sleep and a looper advance, because the button times its press on
 * the wall clock.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.dranotra.agroslalom.AgroslalomService;
import ru.dranotra.agroslalom.AppHost;
import ru.dranotra.agroslalom.R;
import ru.dranotra.agroslalom.activities.MainActivity;
import ru.dranotra.agroslalom.activities.SetBaselineActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** WorkFragment, SetBaselineActivity and NavigationFragment; positions come from the built-in GPS. */
@RunWith(RobolectricTestRunner.class)
public class GuidanceScreensTest {

    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Assigned by startWithField or at the start of a scenario; fix reads the application from it,
     * so it must be set before any position is delivered.
     */
    AppHost host;

    /** A place north metres north and east metres east of 45 N 39 E. */
    static Route place(double north, double east) {
        // Treats one degree as 111 132 m north and 78 710 m east. For example, place(100, 0) lies
        // at 45 + 100 / 111 132, about 45.0009 N.
        return new Route(new Longitude(39 + east / 78710, 1), new Latitude(45 + north / 111132, 1), 0);
    }

    /** One second later, a fix of the built-in GPS at that place, driving north at 5 m/s. */
    void fix(double north, double east) {
        // The main looper clock advances one second before each position, so successive positions
        // are one second apart on the shadow clocks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(place(north, east).getLatitudeDegrees());
        location.setLongitude(place(north, east).getLongitudeDegrees());
        location.setSpeed(5);
        location.setBearing(0);
        // The position's times are taken from the shadow clocks just advanced, so they agree with
        // what the app reads as the current time.
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(host.app.getSystemService(LocationManager.class)).simulateLocation(location);
        AppHost.idle();
    }

    /** Starts the service with a current field; with a baseline, an AB line 25 m wide due north through its origin. */
    RecordedTrack startWithField(boolean baseline) {
        host = new AppHost();
        FieldDatabase db = host.service.getDatabase();
        long id = db.createField("North", place(0, 0), 0, TrackMode.MANUAL, 0);
        if (baseline)
            db.addBaseline(id, 1, new TimedPose(1, place(0, 0), 0), new TimedPose(2, place(100, 0), 0), 25);
        // A first position reaches the service before the field is selected, so the field starts
        // with a known location.
        fix(0, 0);
        host.service.selectFieldById(id);
        return host.service.getCurrentField();
    }

    /** Waits until the map's GL thread has run what the screen queued for it. */
    static void drain(GLSurfaceView map) throws InterruptedException {
        // The latch is queued behind the screen's earlier GL events, so its countdown shows that
        // they have all run. The 10 s timeout fails the test if the GL thread never gets there.
        CountDownLatch done = new CountDownLatch(1);
        map.queueEvent(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    static void touch(View view, int action) {
        // The event is timed with the current uptime at pixel (1, 1), and the looper is idled so
        // its handlers run before the next event.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
        AppHost.idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void workScreenGuidesAlongTheBaselineAndRecordsTheSprayedArea() throws Exception {
        // A stored tank volume of 2 is what a newly created flow meter reads at start.
        preferences.edit().putString("flowmeter_mode", "2").putFloat("current_volume", 2).commit();
        // The flow meter is kept in a static field; a new one reads the stored tank volume.
        ReflectionHelpers.setStaticField(AgroslalomService.class, "controller", null);
        RecordedTrack field = startWithField(true);
        MainActivity main;
        // Holding GLSurfaceView's lock keeps the map's GL thread from its first update during the launch, as a slow
        // GL thread start does on a device: the screen must not read a baseline before the map has picked one.
        synchronized (ReflectionHelpers.getStaticField(GLSurfaceView.class, "sGLThreadManager")) {
            main = host.launch(MainActivity.class, new Intent(host.app, MainActivity.class)).get();
        }
        // Resuming opens the work page, which holds the current field.
        main.findViewById(R.id.resumeButton).performClick();
        WorkFragment work = ((MainPagerAdapter) MainActivity.getPager(main).getAdapter()).getWorkFragment();
        View screen = work.getView();
        assertSame(field, work.trackView.course);

        // Turns spraying on, so the following positions count toward the sprayed area.
        screen.findViewById(R.id.ButtonThreat).performClick();
        // Four positions at 0, 100, 200 and 300 m north, 50 m east of the line. Each is drained so
        // the map has handled it before the readouts are checked.
        for (int north = 0; north <= 300; north += 100) {
            fix(north, 50);
            drain(work.trackView);
        }
        assertEquals("2R", text(screen, R.id.TextLineNumber));
        // 5 m/s is 18.0 km/h.
        assertEquals("18.0", text(screen, R.id.TextSpeed));
        assertEquals("25 m", text(screen, R.id.TextOffset));
        // 25 m wide over the 300 m sprayed (a hair under, as the fixes lie): 0.75 ha, shown as 0.7.
        assertEquals("0.7", text(screen, R.id.TextDistance));
        // The area readout's second line is not cut to the speed's baseline.
        assertFalse(((android.widget.LinearLayout) screen.findViewById(R.id.TextDistance).getParent()).isBaselineAligned());

        View baselineButton = screen.findViewById(R.id.BaselineButton);
        // A press that the gesture's parent takes over neither clicks nor, held, long-clicks.
        touch(baselineButton, MotionEvent.ACTION_DOWN);
        touch(baselineButton, MotionEvent.ACTION_CANCEL);
        // The real sleep and the looper advance together let a full second pass on both clocks;
        // after a cancel, that must not count as a held press, so the baseline stays.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(field.getSegments().isEmpty());
        // A clean down and up on the button is a click, which opens the baseline-setting screen.
        touch(baselineButton, MotionEvent.ACTION_DOWN);
        touch(baselineButton, MotionEvent.ACTION_UP);
        assertEquals(SetBaselineActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        fix(400, 50);
        // Holding the button for a second on both clocks before release removes the baseline from
        // the field.
        touch(baselineButton, MotionEvent.ACTION_DOWN);
        // The button times its press on the wall clock.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(baselineButton, MotionEvent.ACTION_UP);
        assertTrue(field.getSegments().isEmpty());
        // Without a baseline the screen shows line 0, as a field without one does.
        fix(500, 50);
        assertEquals("0", text(screen, R.id.TextLineNumber));
        assertEquals(0f, work.trackView.getDeviation(), 0);
        // A tap on the work map selects no track point.
        touch(work.trackView, MotionEvent.ACTION_DOWN);
        touch(work.trackView, MotionEvent.ACTION_UP);

        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // The flow rate after volume-up is stored in the preferences, where it is read back.
        assertEquals(4.1f, preferences.getFloat("flow_rate", 0), 1e-4f);

        // A tap on the tank starts the reset countdown; back closes it and the tank volume stays.
        screen.findViewById(R.id.TankCapacity).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        // The 3.2 s wait runs past the countdown, so a countdown still running after back would
        // have reset the tank by now.
        Thread.sleep(3200);
        AppHost.idle();
        assertEquals(2f, AgroslalomService.getController().getCurrentVolume(), 1e-3f);
        screen.findViewById(R.id.TankCapacity).performClick();
        // Confirming the reset empties the tank, shown as 0.0.
        ShadowDialog.getLatestDialog().findViewById(R.id.reset_yes).performClick();
        assertEquals("0.0", text(screen, R.id.TankText));
        // The capacity picker confirmed with an emptied field closes as with the value it shows.
        screen.findViewById(R.id.TankCapacity).performLongClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.valueInput)).setText("");
        dialog.findViewById(R.id.okButton).performClick();
        assertFalse(dialog.isShowing());

        screen.findViewById(R.id.FinishButton).performClick();
        // Finishing leaves the service with no current field.
        assertNull(host.service.getCurrentField());
    }

    @Test
    public void baselineSetAThenBIsSavedToTheFieldAndOpensTheMap() {
        // With this preference set, the baseline screen puts a TrackView in its map container.
        preferences.edit().putBoolean("ab_draw_track", true).commit();
        RecordedTrack field = startWithField(false);
        SetBaselineActivity screen = host.launch(SetBaselineActivity.class, new Intent(host.app, SetBaselineActivity.class)).get();
        assertTrue(((ViewGroup) screen.findViewById(R.id.ab_map_container)).getChildAt(0) instanceof TrackView);

        fix(0, 0);
        EditText width = (EditText) screen.findViewById(R.id.threatment_width_manual);
        // A lone point is no width: the last one stays.
        width.setText(".");
        width.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("25.0", width.getText().toString());
        // 12 is accepted and becomes the width of the baseline saved below.
        width.setText("12");
        width.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A is set at the origin. B is set after a position 50 m north, so the two points differ.
        screen.findViewById(R.id.set_a_point).performClick();
        fix(50, 0);
        screen.findViewById(R.id.set_b_point).performClick();

        Baseline baseline = (Baseline) field.getSegments().get(0);
        assertEquals(1, baseline.getType());
        assertEquals(12f, baseline.getWidth(), 0);
        // A fresh load from the database finds the baseline, so it was stored as well as added to
        // the live field.
        assertEquals(1, host.service.getDatabase().loadField(field.getId()).getSegments().size());
        // Saving B starts the next activity with fragment_type 5.
        assertEquals(5, shadowOf(screen).getNextStartedActivity().getIntExtra("fragment_type", 0));
    }

    @Test
    public void navigationGuidesToAPickedPoint() throws Exception {
        host = new AppHost();
        // The point is 2000 m due east of 45 N 39 E.
        long point = host.service.getDatabase().addPoint("Well", place(0, 2000), 0);
        MainActivity main = host.launch(MainActivity.class, new Intent(host.app, MainActivity.class)).get();
        main.findViewById(R.id.navigationButton).performClick();
        // Navigation is the pager's page 1.
        NavigationFragment navigation = (NavigationFragment) ((MainPagerAdapter) MainActivity.getPager(main).getAdapter()).getPage(1).getFragment();
        View screen = navigation.getView();
        screen.findViewById(R.id.pointButton).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker's result returns the point's id, and the screen then labels its mode with the
        // point's name.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("point_id", point));
        assertEquals("Well", text(screen, R.id.modeLabel));

        // The arrow's surface exists on a device; here its renderer is told so directly.
        navigation.navigationView.renderer.onSurfaceCreated(null, null);
        // The renderer's surface is created and sized before the first position, so the arrow
        // matrix is built.
        navigation.navigationView.renderer.onSurfaceChanged(null, 256, 256);
        fix(0, 0);
        drain(navigation.navigationView);
        // 2000 m to the point is shown as 2.0.
        assertEquals("2.0", text(screen, R.id.distanceView));
        assertEquals("18", text(screen, R.id.headingView));
        // Driving north to a point due east: the arrow turns a quarter clockwise.
        float[] arrow = navigation.navigationView.renderer.overlay.overlayMatrix;
        // In the column-major GL matrix, element 1 is the sine of the rotation about z. A value of
        // -1 is a turn of -90 degrees, which appears clockwise on screen.
        assertEquals(-1f, arrow[1], 1e-3f);
    }
}
