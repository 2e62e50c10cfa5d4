/*
 * Drives the four field screens end to end against a real service and database. setUp stores
 * preferences before AppHost starts the service, brings up simulated GNSS through
 * FieldModelTest.gnssUp, and takes the service's FieldDatabase. Each test fills that database
 * directly before launching a screen. Positions come from FieldModelTest helpers in metres around
 * ORIGIN, and local() turns stored positions back into those metres for assertions. Each test then
 * acts through views and dialogs and checks the database, the service's current field, files under
 * the temporary folder or the next started activity.
 */
package ru.dranotra.agroslalom.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import ru.dranotra.agroslalom.AppHost;
import ru.dranotra.agroslalom.R;
import unnamed.FieldDatabase;
import unnamed.GeoPoint;
import unnamed.Projection;
import unnamed.RecordedTrack;
import unnamed.Route;
import unnamed.SlalomSurfaceView;
import unnamed.TimedPose;
import unnamed.TrackMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.FieldModelTest.T0;
import static unnamed.FieldModelTest.at;
import static unnamed.FieldModelTest.fix;
import static unnamed.FieldModelTest.sample;

/** NewFieldActivity, FieldListActivity, FieldViewActivity and AreaEstimateActivity, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class FieldScreensTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    AppHost host;
    LocationManager lm;
    FieldDatabase db;

    @Before
    public void setUp() {
        // Committed synchronously before AppHost creates the service. Exports land under the
        // temporary folder, where the export test looks for them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("position_provider", "0")
                .putString("export_device", tmp.getRoot().getPath()).commit();
        host = new AppHost();
        lm = unnamed.FieldModelTest.gnssUp(app);
        db = host.service.getDatabase();
    }

    /**
     * Returns the first view in the activity's window whose text equals the string resource; when
     * none matches, get(0) throws and the test fails.
     */
    static View withText(Object activity, int text) {
        View root = ((android.app.Activity) activity).getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, root.getContext().getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * Projects onto a plane centred on ORIGIN, so a position given to fix() at (30, 40) reads back
     * as about (30, 40).
     */
    static GeoPoint local(Route p) {
        return new Projection(unnamed.FieldModelTest.ORIGIN).project(p);
    }

    /**
     * Consumes the next started activity, so two calls check two starts in order.
     */
    static String startedClass(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * A share intent aimed at NewFieldActivity carrying a file URI as its stream, as another app
     * sharing a file would send it.
     */
    Intent send(File file) {
        return new Intent(Intent.ACTION_SEND).setClass(app, NewFieldActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    @Test
    public void newFieldFromTheCurrentFixOpensBaselineSetup() {
        NewFieldActivity form = host.launch(NewFieldActivity.class, new Intent(app, NewFieldActivity.class)).get();
        // The position arrives after launch, so the form receives it as a live update.
        fix(lm, T0, 30, 40);
        View navigate = form.findViewById(R.id.navigate_to_field);
        assertTrue(navigate.isEnabled());
        form.nameEdit.setText("north");
        // "." is no number; after DONE and the two-borders option the estimate shows 12.5, which
        // the saved field keeps as its tolerance.
        form.widthEdit.setText(".");
        form.widthEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        form.findViewById(R.id.option_two_borders).performClick();
        assertEquals("12.5", form.estimateEdit.getText().toString());

        // The tap is sent as a down and an up event 100 ms apart, reaching any touch handling on
        // the view.
        navigate.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        navigate.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 1, 1, 0));
        RecordedTrack field = host.service.getCurrentField();
        assertEquals("north", field.getName());
        assertEquals(TrackMode.BORDERS_2, field.getMode());
        assertEquals(12.5, field.getTolerance(), 1e-6);
        // The fallback location is the position given at launch, (30, 40) m, within 0.1 m.
        assertEquals(30, local(field.getFallbackLocation()).getX(), 0.1);
        assertEquals(40, local(field.getFallbackLocation()).getY(), 0.1);
        assertEquals(SetBaselineActivity.class.getName(), startedClass(form));
    }

    @Test
    @Config(qualifiers = "ru") // a comma as the decimal separator
    public void sentKmzBecomesAFieldWithItsBorderAndBaseline() throws Exception {
        // An empty .kml is rejected with the invalid_track title before any valid file is sent.
        File bad = tmp.newFile("notes.kml");
        new FileOutputStream(bad).close();
        ActivityController<NewFieldActivity> controller = host.launch(NewFieldActivity.class, send(bad));
        NewFieldActivity form = controller.get();
        assertEquals(app.getString(R.string.invalid_track),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        StringBuilder ring = new StringBuilder();
        // A 100 m square closed by repeating its first corner, written as lon,lat,alt tuples
        // separated by spaces.
        for (double[] corner : new double[][] {{0, 0}, {100, 0}, {100, 100}, {0, 100}, {0, 0}}) {
            Route p = at(corner[0], corner[1]);
            ring.append(p.getLongitudeDegrees()).append(',').append(p.getLatitudeDegrees()).append(",0 ");
        }
        // The first baseline runs 20 m south of the square and takes width 20 from its
        // description. The second baseline's coordinates are not numbers, and only one segment
        // survives the import.
        Route a = at(0, -20), b = at(100, -20);
        String kml = "<kml><Document><name>south</name>"
                + "<Placemark><name>border</name><description>0</description><Polygon><outerBoundaryIs><LinearRing>"
                + "<coordinates>" + ring.toString().trim() + "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>"
                + "<Placemark><name>baseline</name><description>20</description><LineString><coordinates>"
                + a.getLongitudeDegrees() + "," + a.getLatitudeDegrees() + ",0 " + b.getLongitudeDegrees() + ","
                + b.getLatitudeDegrees() + ",0</coordinates></LineString></Placemark>"
                + "<Placemark><name>baseline</name><LineString><coordinates>east,north,0</coordinates></LineString></Placemark>"
                + "</Document></kml>";
        File plain = tmp.newFile("south"); // shared without an extension
        java.nio.file.Files.write(plain.toPath(), kml.getBytes("UTF-8"));
        // newIntent delivers the next share to the same open form, which fills in the document's
        // name.
        controller.newIntent(send(plain));
        assertEquals("south", form.nameEdit.getText().toString());
        // The same KML zipped as doc.kml forms a KMZ, sent to the same form.
        File kmz = tmp.newFile("south.kmz");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz));
        zip.putNextEntry(new ZipEntry("doc.kml"));
        zip.write(kml.getBytes("UTF-8"));
        zip.close();
        controller.newIntent(send(kmz));
        assertEquals("south", form.nameEdit.getText().toString());
        form.widthEdit.onEditorAction(EditorInfo.IME_ACTION_DONE); // the track length shown there

        // Going to the field starts MainActivity with the new field's id under
        // navigation_newfield; the checks load the field from the database by that id.
        withText(form, R.string.b_to_field).performClick();
        Intent started = shadowOf(form).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        RecordedTrack field = db.loadField(started.getLongExtra("navigation_newfield", -1));
        assertEquals("south", field.getName());
        // Five points: the four corners plus the repeated first one.
        assertEquals(5, field.getRawPoints().size());
        // The 100 m square is 10000 m², which is 1.0 ha.
        assertEquals(1.0, field.getEstimatedArea(), 0.01);
        assertEquals(1, field.getSegments().size());
        assertEquals(20, ((unnamed.Baseline) field.getSegments().get(0)).getWidth(), 1e-6);
    }

    @Test
    public void fieldListShowsAreasAndRenamesViewsTreatsAndDeletes() {
        fix(lm, T0, 0, 0);
        // alpha gets 2.5 at creation and 1.2 on its one interval, T0 to T0 + 5000; its row must
        // show formatArea of the two. beta gets neither.
        long alpha = db.createField("alpha", at(0, 0), 2.5f, TrackMode.MANUAL, 0);
        db.updateFieldInterval(alpha, db.addFieldInterval(alpha, T0), T0 + 5000, 1.2f);
        long beta = db.createField("beta", at(500, 0), 0, TrackMode.MANUAL, 0);
        FieldListActivity list = host.launch(FieldListActivity.class, new Intent(app, FieldListActivity.class)).get();
        ListView view = (ListView) list.findViewById(R.id.field_list);
        assertEquals(app.getString(R.string.field_list_statistics_count) + " 2",
                ((TextView) list.findViewById(R.id.fields_count)).getText().toString());
        View row = view.getAdapter().getView(2, null, view); // header, beta, alpha
        assertEquals(RecordedTrack.formatArea(app, 1.2f, 2.5f),
                ((TextView) row.findViewById(R.id.fl_field_area_text)).getText().toString());

        // A long click opens the rename dialog; the name is typed into its input and confirmed.
        view.getOnItemLongClickListener().onItemLongClick(view, row, 2, alpha);
        list.nameInput.setText("alpha 2");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm posted before the database is read.
        AppHost.idle();
        assertEquals("alpha 2", db.loadField(alpha).getName());

        // Clicking the row selects alpha, and the view button then starts FieldViewActivity with
        // alpha's field_id.
        view.performItemClick(row, 2, alpha);
        list.findViewById(R.id.view_button).performClick();
        Intent viewing = shadowOf(list).getNextStartedActivity();
        assertEquals(FieldViewActivity.class.getName(), viewing.getComponent().getClassName());
        assertEquals(alpha, viewing.getLongExtra("field_id", -1));
        assertTrue(list.findViewById(R.id.threat_button).isEnabled());
        // The threat button makes alpha the service's current field and starts an activity with
        // fragment_type 5.
        list.findViewById(R.id.threat_button).performClick();
        assertEquals(alpha, host.service.getCurrentField().getId());
        assertEquals(5, shadowOf(list).getNextStartedActivity().getIntExtra("fragment_type", 0));

        // After these two clicks delete removes beta alone; the count of 1 shows alpha remains.
        view.performItemClick(row, 2, alpha);
        view.performItemClick(view.getAdapter().getView(1, null, view), 1, beta);
        list.findViewById(R.id.delete_button).performClick();
        assertNull(db.loadField(beta));
        assertEquals(app.getString(R.string.field_list_statistics_count) + " 1",
                ((TextView) list.findViewById(R.id.fields_count)).getText().toString());
    }

    @Test
    public void fieldListExportsKmzAndGpxAndCleansUpTrackData() throws Exception {
        // gamma's interval covers T0 to T0 + 5000, holding six samples one second and 10 m apart;
        // the two later samples fall outside it.
        long id = db.createField("gamma", at(0, 0), 0, TrackMode.MANUAL, 0);
        db.updateFieldInterval(id, db.addFieldInterval(id, T0), T0 + 5000, 0);
        for (int i = 0; i <= 5; i++) db.addFix(sample(T0 + 1000 * i, 0, 10 * i, true));
        db.addFix(sample(T0 + 30000, 0, 300, false)); // outside every interval
        db.addFix(sample(T0 + 60000, 0, 600, false));
        // AsyncTasks run at once on the calling thread, so each export is written before the
        // checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // External storage is reported as mounted during the export.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        FieldListActivity list = host.launch(FieldListActivity.class, new Intent(app, FieldListActivity.class)).get();
        ListView view = (ListView) list.findViewById(R.id.field_list);
        view.performItemClick(view.getAdapter().getView(1, null, view), 1, id);

        withText(list, R.string.b_export).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.make_archive)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        withText(list, R.string.b_export).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The second export picks the GPX format.
        dialog.findViewById(R.id.gpx_format).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        File dir = new File(tmp.getRoot(), "AgroSlalomTracks");
        ZipFile kmz = new ZipFile(new File(dir, "kml/gamma.kmz"));
        // With the \A delimiter, Scanner returns the whole entry as one token.
        String kml = new Scanner(kmz.getInputStream(kmz.getEntry("gamma.kml")), "UTF-8").useDelimiter("\\A").next();
        assertTrue(kml.contains("<name>gamma</name>") && kml.contains("<name>threat1</name>"));
        assertTrue(kml.contains(app.getString(R.string.value_length) + ": 0.1 " + app.getString(R.string.units) + "\n"));
        String gpx = new Scanner(new File(dir, "gpx/gamma.gpx"), "UTF-8").useDelimiter("\\A").next();
        // Only the six samples inside the interval become track points; seven pieces from split
        // mean six tags.
        assertEquals(6, gpx.split("<trkpt").length - 1);

        // Cleanup drops the sample at T0 + 30000 and keeps the six up to T0 + 5000, checked in the
        // field database file opened read-only.
        withText(list, R.string.b_cleanup).performClick();
        SQLiteDatabase data = SQLiteDatabase.openDatabase(app.getDatabasePath(db.getFieldName() + ".asldb").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(0, DatabaseUtils.queryNumEntries(data, "TrackData", "time = ?", new String[] {String.valueOf(T0 + 30000)}));
        assertEquals(6, DatabaseUtils.queryNumEntries(data, "TrackData", "time <= ?", new String[] {String.valueOf(T0 + 5000)}));
        data.close();
    }

    @Test
    public void fieldViewShowsTheTappedTrackPointAndRenamesTreatsAndOpensAViewer() {
        // Registers an activity that accepts VIEW intents for KML files by file URI, so the view
        // button finds something to start.
        ComponentName viewer = new ComponentName("org.example.kml", "org.example.kml.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter kmlFiles = new IntentFilter(Intent.ACTION_VIEW);
        kmlFiles.addCategory(Intent.CATEGORY_DEFAULT);
        kmlFiles.addDataScheme("file");
        try {
            kmlFiles.addDataType("application/vnd.google-earth.kml+xml");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, kmlFiles);
        // This position comes 100 s after T0, later than every stored sample.
        fix(lm, T0 + 100000, 0, 0);
        long id = db.createField("delta", at(0, 0), 0, TrackMode.MANUAL, 0);
        db.updateFieldInterval(id, db.addFieldInterval(id, T0), T0 + 5000, 0);
        // Six poses 1 s and 10 m apart at 130 m altitude, each with a 25 m swath.
        for (int i = 0; i <= 5; i++) {
            Route p = at(0, 10 * i);
            TimedPose pose = new TimedPose(T0 + 1000 * i, new Route(p.getLongitude(), p.getLatitude(), 130), 1);
            pose.setSwathWidth(25);
            db.addFix(pose);
        }
        // The baseline runs 50 m west of the track with width 25, so the track lies two widths to
        // its side, shown below as 2R.
        db.addBaseline(id, 1, sample(T0 + 9000, -50, 0, false), sample(T0 + 9001, -50, 100, false), 25);

        FieldViewActivity screen = host.launch(FieldViewActivity.class,
                new Intent(app, FieldViewActivity.class).putExtra("field_id", id)).get();
        ViewGroup map = (ViewGroup) screen.findViewById(R.id.map_view_container);
        SlalomSurfaceView mapView = (SlalomSurfaceView) map.getChildAt(0);
        assertEquals(6, FieldViewActivity.getField(screen).getSampleHistory().getPointCount());
        // the map view hands the tapped track point on with the speed to the next one (10 m in 1 s)
        RecordedTrack shown = FieldViewActivity.getField(screen);
        // Passes the third stored point, 2 s after T0, converted with the field's own projection,
        // together with a speed of 10 m/s.
        screen.onPointSelected(shown.getSampleHistory().getPoint(2).toGeo(new Projection(shown.getFallbackLocation())), 10, 0);
        assertEquals(View.VISIBLE, screen.timeText.getVisibility());
        // 10 m/s is shown as 36, in km/h.
        assertTrue(screen.speedText.getText().toString().contains(" 36 "));
        assertTrue(screen.timeText.getText().toString().endsWith(new java.text.SimpleDateFormat("HH:mm:ss").format(T0 + 2000)));
        assertTrue(screen.turnText.getText().toString().endsWith(" 2R"));
        assertEquals(String.format("%2.1f %s", 130f, app.getString(R.string.meters_abbreviation)), screen.altitudeText.getText().toString());

        ((TextView) screen.findViewById(R.id.field_name_edit)).setText("delta 2");
        ((TextView) screen.findViewById(R.id.field_name_edit)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Confirming the name field with DONE saves it straight to the database.
        assertEquals("delta 2", db.loadField(id).getName());

        // The view button writes the field as a KML named after its new name and asks the
        // registered viewer to open it.
        screen.findViewById(R.id.view_field_button).performClick();
        Intent external = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertTrue(external.getData().getPath().endsWith("delta 2.kml"));
        // The field button makes delta current and returns to MainActivity.
        screen.findViewById(R.id.field_button).performClick();
        assertEquals(id, host.service.getCurrentField().getId());
        assertEquals(MainActivity.class.getName(), startedClass(screen));
    }

    @Test
    public void areaEstimateClosesTheDrivenLoopAndSavesAndTreatsTheField() {
        ActivityController<AreaEstimateActivity> withoutFix = host.launch(AreaEstimateActivity.class,
                new Intent(app, AreaEstimateActivity.class));
        assertTrue(withoutFix.get().isFinishing()); // no fix yet to anchor the field
        // The finished activity is torn down before the next launch.
        withoutFix.pause().stop().destroy();
        fix(lm, T0, 0, 0);
        AreaEstimateActivity estimate = host.launch(AreaEstimateActivity.class,
                new Intent(app, AreaEstimateActivity.class)).get();
        // Each side takes ten positions 10 m apart, going anticlockwise. Position i is (i - 1) %
        // 10 + 1 tenths along side (i - 1) / 10, so position 40 lands back on (0, 0), the first
        // one received, and position 41 lies at (10, 0).
        double[][] corners = {{0, 0}, {100, 0}, {100, 100}, {0, 100}};
        for (int i = 1; i <= 41; i++) { // round the square back to the first point received
            double[] a = corners[(i - 1) / 10 % 4], b = corners[((i - 1) / 10 + 1) % 4];
            int step = (i - 1) % 10 + 1;
            fix(lm, T0 + 1000 * i, a[0] + (b[0] - a[0]) * step / 10, a[1] + (b[1] - a[1]) * step / 10);
        }
        // The area text shows 1.0 for the 100 m square.
        assertTrue(((TextView) estimate.findViewById(R.id.area_text)).getText().toString().contains(" 1.0"));
        assertTrue(estimate.findViewById(R.id.save_threat).isEnabled());
        estimate.findViewById(R.id.save_threat).performClick();
        RecordedTrack field = host.service.getCurrentField();
        // The saved field is named after the time of the first position, T0.
        assertEquals(RecordedTrack.formatTimestamp(T0), field.getName());
        assertEquals(1.0, field.getEstimatedArea(), 0.01);
        assertEquals(SetBaselineActivity.class.getName(), startedClass(estimate));
        assertTrue(estimate.isFinishing());
    }
}
