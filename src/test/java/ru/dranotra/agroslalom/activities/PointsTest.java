/*
 * Robolectric tests of adding, listing and using saved points, run against a position provider
 * chosen in the default preferences. save() fills the add form, presses OK and reads the point
 * back from the service's database by name, so a refused form shows up as null. firstRow() polls
 * the list until its timer-driven refresh has filled in a distance, then selects that row so the
 * list's buttons are enabled. One test follows a point through picking, navigating, editing and
 * deleting, and also checks that the list's refresh timer threads end with the screen. The other
 * tests cover coordinate text formats and a point projected from a driven course.
 */
package ru.dranotra.agroslalom.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;
import java.util.stream.Collectors;

import ru.dranotra.agroslalom.AppHost;
import ru.dranotra.agroslalom.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.dranotra.agroslalom.activities.SettingsTest.press;

/** PointsListActivity and AddPointActivity: points stored from the form, listed with distance and bearing, navigated to, picked, deleted. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {

    /**
     * A fresh host is created for every test in setUp, after the provider preference is written.
     */
    AppHost host;

    @Before
    public void setUp() {
        // The simulated provider: its first fix is 45 N, 39 E.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("position_provider", "3").commit();
        host = new AppHost();
    }

    AddPointActivity form(Intent intent) {
        return host.launch(AddPointActivity.class, intent).get();
    }

    /** Saves the form with the given name and coordinates; returns the stored point, or null when refused. */
    double[] save(AddPointActivity form, String name, String lat, String lon) {
        form.nameText.setText(name);
        form.latText.setText(lat);
        form.lonText.setText(lon);
        press(form, R.id.ok);
        // Every point row is read and the first one whose name matches is returned; with duplicate
        // names, a point saved earlier under the same name would be returned.
        Cursor c = host.service.getDatabase().queryPoints(new String[] {"name", "lat", "lon"});
        try {
            while (c.moveToNext())
                if (c.getString(0).equals(name))
                    return new double[] {c.getDouble(1), c.getDouble(2)};
            return null;
        } finally {
            c.close();
        }
    }

    /** Row 1 of a points list (row 0 is the header), once the timer's refresh has shown its distance. */
    static ListView view(PointsListActivity list) {
        return (ListView) list.findViewById(R.id.points_list);
    }

    View firstRow(PointsListActivity list) throws InterruptedException {
        ListView view = view(list);
        View row = null;
        // The list refreshes from a timer thread that posts to the main thread.
        for (int i = 0; i < 300 && (row == null || ((TextView) row.findViewById(R.id.distance)).length() == 0); i++) {
            Thread.sleep(10);
            AppHost.idle();
            // The row view is built anew on each pass from the adapter's current data, so it shows
            // the latest refresh.
            row = view.getAdapter().getView(1, null, view);
        }
        // Clicking row 1 selects the point; the pick, navigate and delete buttons pressed later
        // must then be enabled, or press() fails.
        view.performItemClick(row, 1, view.getAdapter().getItemId(1));
        return row;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pointFromGeoListedPickedNavigatedEditedAndDeleted() throws Exception {
        // Parameters after the longitude are skipped; one number alone, or no address, fills nothing.
        assertEquals("45.01000", form(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:45.01,39.0;u=35"))).latText.getText().toString());
        assertEquals("", form(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:45.01"))).latText.getText().toString());
        assertEquals("", form(new Intent(Intent.ACTION_VIEW)).latText.getText().toString());
        AddPointActivity form = form(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:45.01,39.0?z=10")));
        assertEquals("45.01000", form.latText.getText().toString());
        // Type index 2 is chosen here; the check after the edit expects type 2 again, which shows
        // that editing kept the stored type.
        form.typeSpinner.setSelection(2);
        assertNotNull(save(form, "north", "45.01000", "39.00000"));
        assertTrue(form.isFinishing());

        // ACTION_PICK makes the list return the selected point as the point_id result extra; the
        // default of -1 would mark a missing id.
        Intent pick = new Intent(Intent.ACTION_PICK, null, host.app, PointsListActivity.class);
        PointsListActivity picker = host.launch(PointsListActivity.class, pick).get();
        firstRow(picker);
        press(picker, R.id.button_pick);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        long id = shadowOf(picker).getResultIntent().getLongExtra("point_id", -1);

        ActivityController<PointsListActivity> listScreen = host.launch(PointsListActivity.class,
                new Intent(host.app, PointsListActivity.class));
        PointsListActivity list = listScreen.get();
        View row = firstRow(list);
        assertEquals("north", text(row, R.id.pointName));
        // The point is 0.01 degree of latitude north of the fix at 45 N, 39 E: 0.01 × about 111.2
        // km per degree gives 1.11 km, and with the same longitude the bearing is 000°.
        assertEquals("1.11 " + list.getString(R.string.km), text(row, R.id.distance));
        assertEquals("000\u00b0", text(row, R.id.bearing));
        press(list, R.id.navigate_to_point);
        // Navigating makes the picked point the service's target and then opens the main screen.
        assertEquals(id, host.service.getTargetPoint().getId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // A long press opens the point for editing.
        view(list).getOnItemLongClickListener().onItemLongClick(view(list), row, 1, id);
        // The intent the list started is used as-is to open the edit form, so the form is filled
        // from whatever that intent carries.
        AddPointActivity edit = form(shadowOf(list).getNextStartedActivity());
        assertEquals("45.01000", edit.latText.getText().toString());
        // The new name differs from the old one, so save() finds the edited row by its new name.
        save(edit, "north edited", "45.01000", "39.00000");
        assertEquals("north edited", host.service.getDatabase().getPoint(id).getName());
        assertEquals(2, host.service.getDatabase().getPoint(id).getType());

        press(list, R.id.button_delete);
        assertNull(host.service.getDatabase().getPoint(id));
        // After the selected point is deleted, nothing is selected, so the navigate button is
        // disabled.
        assertFalse(list.findViewById(R.id.navigate_to_point).isEnabled());

        // The list's refresh timer ends with the screen, however often the screen reconnected.
        Set<Thread> timers = timerThreads();
        listScreen.pause().stop().restart().start().resume();
        AppHost.idle();
        listScreen.pause().stop().destroy();
        Set<Thread> left = timerThreads();
        // Waits up to 200 × 10 ms until the remaining timers are a subset of the snapshot and at
        // least one has ended, so no timer started on the restart may survive; comparing against
        // the snapshot allows for timer threads from elsewhere.
        for (int i = 0; i < 200 && !(timers.containsAll(left) && left.size() < timers.size()); i++) {
            Thread.sleep(10);
            left = timerThreads();
        }
        assertTrue(timers.containsAll(left) && left.size() < timers.size());
    }

    static Set<Thread> timerThreads() {
        // java.util.Timer names its threads "Timer-" plus a counter, so this prefix selects the
        // timer threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    /** Each accepted form of a typed coordinate is stored as degrees; an unreadable one is refused with a dialog. */
    @Test
    public void typedCoordinatesInEachFormat() {
        // Row by row: signed decimal degrees, hemisphere letter with degrees, degrees with
        // minutes, and degrees, minutes and seconds.
        String[][] typed = {
                {"12.34567", "-12.34567"},
                {"N 12.34567\u00b0", "W012.34567\u00b0"},
                {"S 12\u00b034.567'", "E012\u00b034.567'"},
                {"S 12\u00b034'56.7\"", "W012\u00b034'56.7\""}};
        // For example, "S 12°34.567'" gives 12 + 34.567/60 = 12.57612, negated for south;
        // "12°34'56.7"" gives 12 + 34/60 + 56.7/3600 = 12.58242; W and S make a value negative.
        double[][] degrees = {{12.34567, -12.34567}, {12.34567, -12.34567}, {-12.57612, 12.57612},
                {-12.58242, -12.58242}};
        for (int i = 0; i < typed.length; i++) {
            double[] p = save(form(new Intent(host.app, AddPointActivity.class)), "p" + i, typed[i][0], typed[i][1]);
            // The typed text is the failure message, so a failing row names its input; 1e-5
            // matches the five stored decimals.
            assertEquals(typed[i][0], degrees[i][0], p[0], 1e-5);
            assertEquals(typed[i][1], degrees[i][1], p[1], 1e-5);
        }
        AddPointActivity unsure = form(new Intent(host.app, AddPointActivity.class));
        // A height of just "-" does not stop the point from being saved.
        unsure.heightText.setText("-");
        assertNotNull(save(unsure, "no height", "45", "39"));
        AddPointActivity form = form(new Intent(host.app, AddPointActivity.class));
        // "12.3.4" cannot be read, so nothing named "bad" is stored, the form stays open and an
        // error dialog is shown.
        assertNull(save(form, "bad", "12.3.4", "39"));
        assertFalse(form.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The current fix fills the form; course A then B projects 100 m along the driven course (north here). */
    @Test
    public void pointFromCurrentFixAndCourse() {
        AddPointActivity form = form(new Intent(host.app, AddPointActivity.class));
        press(form, R.id.get_current);
        // The fix comes from the provider chosen in setUp, 45 N, 39 E.
        assertEquals("45.00000", form.latText.getText().toString());
        assertEquals("39.00000", form.lonText.getText().toString());

        press(form, R.id.get_course_a);
        // Advances the main looper's clock by three seconds; the B button is then expected to be
        // enabled.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(form.findViewById(R.id.get_course_b).isEnabled());
        press(form, R.id.get_course_b);
        // The form now holds the projected position, and its field text is passed back unchanged
        // so save() stores it.
        double[] p = save(form, "ahead", form.latText.getText().toString(), form.lonText.getText().toString());
        // 100 m north is 100 / 111,195 m per degree ≈ 0.0009 degree, giving 45.0009 within
        // 0.00005; the longitude does not change on a northward course.
        assertEquals(45.0009, p[0], 0.00005);
        assertEquals(39.0, p[1], 1e-5);
    }
}
