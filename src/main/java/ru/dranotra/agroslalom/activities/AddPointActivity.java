/*
 * Lets the user add a named point or edit an existing one. Latitude, longitude, height, name and
 * type can be typed, taken from the last location fix, taken from a geo intent or the map, or
 * derived from a two-fix course line. The fields are restored from default shared preferences in
 * onCreate and saved back in onStop, unless OK or Cancel cleared saveOnStop. The edited point's id
 * comes from the "point_id" extra or the "edit_point_id" preference, and the tracker's stored
 * values fill only empty fields once the service connects. onOK parses the fields and either saves
 * the point or adds a new one through the tracker.
 */
package ru.dranotra.agroslalom.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ru.dranotra.agroslalom.R;
import unnamed.AddPointFocusListener;
import unnamed.AgroslalomActivity;
import unnamed.BearingCalculator;
import unnamed.CoordinateFormatter;
import unnamed.CoordinateWatcher;
import unnamed.ThemeHelper;
import unnamed.Route;
import unnamed.TimedPose;
import unnamed.Latitude;
import unnamed.LocationState;
import unnamed.Longitude;
import unnamed.OsmAndNavigator;
import unnamed.UnitsSettings;
import unnamed.NamedPoint;

public class AddPointActivity extends AgroslalomActivity {
    /**
     * Default shared preferences that hold the draft under the add_point_* keys and the edited id
     * under "edit_point_id".
     */
    SharedPreferences prefs;
    // A point being edited, or -1 if the point should be added
    long pointId = -1;
    // Handles of UI editors
    Spinner typeSpinner;
    TextView nameText, latText, lonText, heightText;
    /**
     * Attached in onCreate to the latitude and longitude editors, with the hemisphere letter
     * resource for each.
     */
    CoordinateWatcher latWatcher, lonWatcher;
    // UI buttons. May be disabled based on context
    View getCurrentButton, osmAndButton, courseAButton, courseBButton,
            okButton, deleteButton;
    // Background state
    final CoordinateFormatter coordFormatter = new CoordinateFormatter();
    /**
     * Used to check whether OsmAnd is installed, to parse incoming geo intents and to build the
     * map-pick intent.
     */
    OsmAndNavigator osmAndHelper;
    /**
     * Non-null only between onGetCourseA and onGetCourseB; onLocation feeds each new pose into it.
     */
    BearingCalculator courseLine;

    /**
     * Replaced in onCreate by the user's saved format before any setLocation call, so coordinates
     * written into the fields use that format.
     */
    UnitsSettings coordFormat = UnitsSettings.DD_DECIMAL;

    /**
     * Value of pointId when no point is being edited
     */
    private final long unsetId = -1;

    /**
     * If true, the entered values are saved to prefs when the activity stops;
     * cleared on cancel and after the point has been saved
     */
    boolean saveOnStop = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);

        // 500 is passed to the base class as the request interval used once startProviderRequest
        // runs in onGetCourseA.
        setRequestInterval(500);
        setContentView(R.layout.add_point);

        // Handle some editing text fields
        typeSpinner = (Spinner) findViewById(R.id.point_type);
        // Handle buttons that need listeners
        getCurrentButton = findViewById(R.id.get_current);
        osmAndButton = findViewById(R.id.get_from_osmand);
        courseAButton = findViewById(R.id.get_course_a);
        courseBButton = findViewById(R.id.get_course_b);
        okButton = findViewById(R.id.ok);
        deleteButton = findViewById(R.id.delete);

        nameText = (TextView) findViewById(R.id.point_name);
        latText = (TextView) findViewById(R.id.point_latitude);
        lonText = (TextView) findViewById(R.id.point_longitude);
        heightText = (TextView) findViewById(R.id.point_height);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Initial button states
        getCurrentButton.setEnabled(false);
        courseAButton.setEnabled(false);
        courseBButton.setEnabled(false);

        // OK button is enabled by specific fields
        AddPointFocusListener f = new AddPointFocusListener(this);
        nameText.setOnFocusChangeListener(f);
        latText.setOnFocusChangeListener(f);
        lonText.setOnFocusChangeListener(f);
        heightText.setOnFocusChangeListener(f);

        // Set text watchers
        latWatcher = new CoordinateWatcher(this, R.id.point_latitude,
                R.string.short_north);
        latWatcher.attach((EditText) latText);
        lonWatcher = new CoordinateWatcher(this, R.id.point_longitude,
                R.string.short_east);
        lonWatcher.attach((EditText) lonText);

        coordFormat = coordFormatter.loadFormat(this);
        osmAndHelper = new OsmAndNavigator(this);
        // The map-pick button works only when the helper reports OsmAnd as installed.
        osmAndButton.setEnabled(osmAndHelper.isInstalled());

        // Each draft key is restored only if present. getInt on a key stored as another type
        // throws ClassCastException, and the catch then wipes every draft key and the stored edit
        // id.
        try {
            if (prefs.contains("add_point_name"))
                nameText.setText(prefs.getString("add_point_name", ""));
            if (prefs.contains("add_point_lat")) {
                latText.setText(prefs.getString("add_point_lat", ""));
            }
            if (prefs.contains("add_point_lon")) {
                lonText.setText(prefs.getString("add_point_lon", ""));
            }
            if (prefs.contains("add_point_h")) {
                heightText.setText(prefs.getString("add_point_h", ""));
            }
            if (prefs.contains("add_point_type")) {
                typeSpinner.setSelection(prefs.getInt("add_point_type", 0));
            }
        } catch (Exception e) {
            // On any error, clear prefs
            clearPrefs();
        }

        Intent intent = getIntent();

        // Runs after the draft restore, so coordinates from a VIEW geo intent overwrite restored
        // latitude and longitude while the name and height stay.
        if (intent.getAction() != null
                && intent.getAction().equals("android.intent.action.VIEW"))
            handleIntent(intent);

        // The extra wins; the saved preference is used only when the extra is absent, which
        // resumes an edit after the activity was stopped.
        pointId = intent.getLongExtra("point_id", unsetId);
        if (pointId == unsetId)
            pointId = loadEditPointId();
        if (pointId != unsetId)
            setTitle(getResources().getString(R.string.edit_point));

        // Evaluated once here; until the service connects, getTracker() decides whether OK can
        // enable.
        updateSaveButton();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // An already running instance applies a new VIEW intent's coordinates to the current
        // fields; getIntent is not updated.
        if (intent.getAction() != null
                && intent.getAction().equals("android.intent.action.VIEW"))
            handleIntent(intent);
    }

    /**
     * Returns true only when the helper accepted the intent as a geo location; it then sets
     * latitude and longitude but leaves the height field as it is.
     */
    protected boolean handleIntent(Intent intent) {
        boolean res = false;
        if (osmAndHelper.parseGeoIntent(intent)) {
            setCoordinates(osmAndHelper.getLatitude(), osmAndHelper
                    .getLongitude());
            res = true;
            updateSaveButton();
        }
        return res;
    }

    /**
     * Both buttons follow whether the provider exists and has a last fix; course B is handled
     * separately in onLocation and onGetCourseB.
     */
    protected void updateCourseButtons() {
        boolean isConnected = getProvider() != null
                && getProvider().getLastLocation() != null;
        courseAButton.setEnabled(isConnected);
        getCurrentButton.setEnabled(isConnected);
    }

    @Override
    protected void onResume() {
        super.superOnResume();
        // ADJUST_PAN makes the window pan to keep the focused field visible instead of resizing
        // the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Removes all six keys in one synchronous commit and resets pointId, so the next onCreate
     * starts empty unless a "point_id" extra is given.
     */
    protected void clearPrefs() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("add_point_name");
        editor.remove("add_point_lat");
        editor.remove("add_point_lon");
        editor.remove("add_point_h");
        editor.remove("add_point_type");
        editor.remove("edit_point_id");
        editor.commit();
        pointId = -1;
    }

    @Override
    public void onStop() {
        super.onStop();

        // A plain stop (rotation, leaving the app) keeps the draft for the next onCreate; after OK
        // or Cancel the draft is discarded instead.
        if (saveOnStop) {
            // Save state across changes or closes
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("add_point_name", nameText.getText().toString());
            editor.putString("add_point_lat", latText.getText().toString());
            editor.putString("add_point_lon", lonText.getText().toString());
            editor.putString("add_point_h", heightText.getText().toString());
            editor.putInt("add_point_type", typeSpinner.getSelectedItemPosition());
            editor.commit();
            saveEditPointId();
        } else {
            clearPrefs();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        // Only an edited point is loaded from the tracker; an id with no stored point leaves the
        // fields as they are.
        if (pointId != unsetId) {
            NamedPoint point;
            point = getTracker().getPoint(pointId);
            if (point != null) {
                // Stored values fill only empty fields, so a restored draft is never overwritten; the
                // type goes with the name.
                if (nameText.getText().length() == 0) {
                    nameText.setText(point.getName());
                    typeSpinner.setSelection(point.getType());
                }
                if (latText.getText().length() == 0
                        && lonText.getText().length() == 0
                        && heightText.getText().length() == 0) {
                    setLocation((float) point.getPose().getLatitudeDegrees(),
                            (float) point.getPose().getLongitudeDegrees(), (float) point
                            .getPose().getAltitude());
                }
            }
        }
        // The tracker just became available, so OK may now enable.
        updateSaveButton();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        super.onServiceDisconnected(name);
        // getTracker() is part of the OK condition, so the button is re-evaluated on disconnect.
        updateSaveButton();
    }

    @Override
    public void onStateChanged(LocationState state) {
        super.onStateChanged(state);
        updateCourseButtons();
    }

    @Override
    public void onLocation(TimedPose location, float speed, float yaw) {
        updateCourseButtons();
        // courseBButton is only ever enabled here, once the line from fix A exceeds distance 2 as
        // measured by BearingCalculator, and it stays enabled until onGetCourseB.
        if (courseLine != null) {
            courseLine.update(location.getPose());
            if (courseLine.getDistance() > 2)
                courseBButton.setEnabled(true);
        }
    }

    /**
     * Location button click handler
     */
    public void onGetCurrent(View v) {
        // Relies on a non-null provider and last fix, which updateCourseButtons checked before
        // enabling this button. The height is filled too.
        Route pt = getProvider().getLastLocation().getPose();
        setLocation((float) pt.getLatitudeDegrees(),
                (float) pt.getLongitudeDegrees(), (float) pt.getAltitude());
    }

    /**
     * Open OsmAnd to select location.
     */
    public void onGetFromOsmAnd(View v) {
        // The current field text is parsed so the map can open at the typed position.
        float lat = coordFormatter.parseLatitude(latText.getText()
                .toString());
        float lon = coordFormatter.parseLongitude(lonText.getText()
                .toString());
        Intent intent = osmAndHelper.createMapIntent(lat, lon);
        if (intent != null) {
            // NO_HISTORY keeps the map activity out of the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }

    /**
     * Start course A setting; initial values for course B are pre-set. Only
     * occurs if it was possible to set start values.
     */
    public void onGetCourseA(View v) {
        Route start = getProvider().getLastLocation().getPose();
        // Start and end are both fix A; later fixes move the end in onLocation.
        courseLine = new BearingCalculator(start, start);
        // Location updates from here on drive onLocation until onGetCourseB stops them.
        startProviderRequest();
    }

    /**
     * Finish the course line and take its end point as the coordinates.
     */
    public void onGetCourseB(View v) {
        // The line is stretched to length 100 along the A-to-current bearing. Its end point
        // becomes the coordinates, and the height field is kept.
        courseLine.setLength(100);
        Route bPoint = courseLine.getEndPoint();
        setCoordinates((float) bPoint.getLatitudeDegrees(),
                (float) bPoint.getLongitudeDegrees());
        stopProviderRequest();
        // Clearing the line stops onLocation from updating it, and B stays disabled until a new A
        // is taken.
        courseLine = null;
        courseBButton.setEnabled(false);
    }

    /**
     * Save the new or edited point and close the activity
     */
    public void onOK(View v) {
        String name = nameText.getText().toString();
        try {
            float lat = coordFormatter
                    .parseLatitude(latText.getText().toString());
            float lon = coordFormatter
                    .parseLongitude(lonText.getText().toString());
            // Float.MAX_VALUE is the parse-failure value. Latitude is checked first, so when both
            // fields are bad only the latitude dialog appears. The activity stays open.
            if (lat == Float.MAX_VALUE) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.bad_latitude));
                builder
                        .setMessage(getString(R.string.gps_bad_example)
                                + "\n12.34567\nN 12.34567\u00b0\nS 12\u00b034.567'\nS 12\u00b034'56.7\"");
                builder.show();
            } else if (lon == Float.MAX_VALUE) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.bad_longitude));
                builder
                        .setMessage(getString(R.string.gps_bad_example)
                                + "\n12.34567\nE012.34567\u00b0\nW012\u00b034.567'\nW012\u00b034'56.7\"");
                builder.show();
            } else {
                // An empty or unreadable height field (such as "-") is stored as 0.
                float height = 0f;

                if (heightText.getText().length() > 0) {
                    try {
                        height = Float.parseFloat(heightText.getText().toString());
                    } catch (NumberFormatException unreadable) {
                    }
                }

                int type = typeSpinner.getSelectedItemPosition();
                NamedPoint point;
                // Editing keeps the same id and overwrites the stored point; adding builds a Route
                // from longitude first, then latitude.
                if (pointId != unsetId) {
                    point = new NamedPoint(pointId, name, lat, lon, height, type);
                    getTracker().savePoint(point);
                } else {
                    getTracker().addPoint(name,
                            new Route(new Longitude(lon, 1), new Latitude(lat, 1), height),
                            type);
                }

                // Cleared before finish so onStop discards the draft instead of saving it.
                saveOnStop = false;
                finish();
            }
        } catch (Exception e) {
            // Any exception during parsing or saving shows a generic dialog and keeps the activity
            // open with the entered text.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.bad_latlon));
            builder.setMessage(getString(R.string.gps_bad_example)
                    + "\n1234.56789");
            builder.show();
        }
    }

    /**
     * Cancel button click handler
     */
    public void onCancel(View v) {
        // Cancelling clears saveOnStop, so onStop removes the draft and the edit id.
        saveOnStop = false;
        finish();
    }

    protected void setCoordinates(float lat, float lon) {
        // Float.MAX_VALUE as the height means the height field is left untouched.
        setLocation(lat, lon, Float.MAX_VALUE);
    }

    protected void setLocation(float lat, float lon, float height) {

        // Latitude and longitude are written only when both are valid. A null from the formatter
        // shows "ERROR", which still counts as filled text for updateSaveButton.
        if (lat != Float.MAX_VALUE && lon != Float.MAX_VALUE) {
            String latstr = coordFormatter.formatLatitude(coordFormat,
                    lat);
            String lonstr = coordFormatter.formatLongitude(coordFormat,
                    lon);
            latText.setText(latstr != null ? latstr : "ERROR");
            lonText.setText(lonstr != null ? lonstr : "ERROR");
            updateSaveButton();
        }
        if (height != Float.MAX_VALUE) {
            // The height is truncated toward zero, e.g. 123.9 gives "123" and -0.5 gives "0".
            heightText.setText(String.format("%d", (int) height));
        }
    }

    protected long loadEditPointId() {
        // Returns -1 when no edit id was saved.
        return prefs.getLong("edit_point_id", unsetId);
    }

    protected void saveEditPointId() {
        // Only a real edit id is stored; adding a new point writes nothing here.
        if (pointId != unsetId) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("edit_point_id", pointId);
            editor.commit();
        }
    }

    /**
     * Enable main OK button only if required fields are filled and the tracker is available
     */
    public void updateSaveButton() {
        // Only the field lengths are checked, so unparseable text such as "abc" still enables OK;
        // onOK then shows the error dialog.
        boolean nameOK = (nameText.getText().length() > 0);
        boolean coordsOK = (latText.getText().length() > 0 && lonText.getText()
                .length() > 0);
        boolean enable = nameOK && coordsOK && getTracker() != null;
        okButton.setEnabled(enable);
    }
}// end AddPointActivity
