package ru.dranotra.agroslalom.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.dranotra.agroslalom.R;
import unnamed.AgroslalomActivity;
import unnamed.AreaEstimateListener;
import unnamed.ThemeHelper;
import unnamed.CrsFactory;
import unnamed.FieldDatabase;
import unnamed.TimedPose;
import unnamed.Projection;
import unnamed.RecordedTrack;
import unnamed.Route;
import unnamed.SlalomSurfaceView;
import unnamed.TrackMode;

/**
 * This activity shows an area estimate being run. Once run, it can save or discard
 * the result.
 */
public class AreaEstimateActivity extends AgroslalomActivity {

    /**
     * Timestamp of the last location received
     */
    long lastFixTime = 0;

    /**
     * Estimated area, in hectares
     */
    float area = 0.0f;
    /**
     * Data store for entered coordinates
     */
    FieldDatabase database = null;
    /**
     * Treatment width from preferences, applied to stored locations
     */
    float threatmentWidth = 25.0f;

    // Widgets
    private SlalomSurfaceView fieldView;
    private FrameLayout mapContainer;
    private TextView areaText;
    private EditText nameEdit;
    private View saveFieldButton, saveThreatButton;

    // Field being recorded
    private RecordedTrack field;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.area_estimate);

        setRequestInterval(500);

        // Cached members of main layout, to be used watching for field preview and save
        mapContainer = (FrameLayout) findViewById(R.id.map_container);
        areaText = (TextView) findViewById(R.id.area_text);
        saveFieldButton = findViewById(R.id.save_field);
        saveThreatButton = findViewById(R.id.save_threat);
        saveFieldButton.setEnabled(false);
        saveThreatButton.setEnabled(false);

        nameEdit = (EditText) findViewById(R.id.tool_name);

        threatmentWidth = PreferenceManager.getDefaultSharedPreferences(this)
                .getFloat("threatment_width", 25);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * When the service has connected, set up the required GUI to run this tool. Or, if
     * there is no connection or no location, finish.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        // database is taken before the checks. Without a connection or a first fix the activity
        // finishes, because that fix anchors the field.
        database = getTracker();
        if (!isConnected())
            finish();
        else {
            TimedPose startPosition = getProvider().getLastLocation();
            if (startPosition == null)
                finish();
            else {
                fieldView = new SlalomSurfaceView(getApplicationContext());
                String defaultName = RecordedTrack.formatTimestamp(startPosition.getTimestamp());
                nameEdit.setText(defaultName);
                // Use the start point as the field's origin
                field = new RecordedTrack(-1, defaultName, startPosition.getPose(), 0,
                        TrackMode.ALL_TRACK, 0, null);
                // The same name is used for both the text field and the route until the user edits
                // the name.
                field.startSmoothing(null);
                // Carry the field just allocated
                field.initBaselineTracker(this);
                fieldView.setField(field);
                // Center the view on the start position
                TimedPose offsetSample =
                        new TimedPose(startPosition.getTimestamp(), field.getFallbackLocation(), 0);
                float zoom = 400;
                fieldView.updateView(zoom, offsetSample, 0);
                mapContainer.addView(fieldView);
                fieldView.setDrawMask(9);

                // Listener bound to this activity
                AreaEstimateListener areaListener = new AreaEstimateListener(this);
                field.setAreaListener(areaListener);
            }
        }
    }

    /**
     * Updates the area display state
     */
    public void setArea(float area) {
        // Stopping location requests ends recording, so the area shown is the one that gets saved.
        this.area = area;
        areaText.setText(getString(R.string.current_area_is) + " "
                + RecordedTrack.formatNumber(this.area)
                + getString(R.string.square_meters));
        stopProviderRequest();
        fieldView.setDrawMask(12);
        fieldView.refreshSelectPoints();
        saveFieldButton.setEnabled(true);
        saveThreatButton.setEnabled(true);
    }

    public void onCancel(View v) {
        finish();
    }

    /**
     * Save the area to field list
     */
    public void onSaveField(View v) {
        buildField();
        finish();
    }

    /**
     * Save the area to field list, then open baseline setup for it.
     */
    public void onSaveThreatField(View v) {
        // buildField clears the recorded route. The reloaded database copy is the one made active.
        RecordedTrack storedField = buildField();
        getService().setCurrentField(storedField);
        startActivity(new Intent(this, SetBaselineActivity.class));
        finish();
    }

    /**
     * Coordinate update - adds the location to the field and to the stored track
     */
    @Override
    public void onLocation(TimedPose loc, float speed, float heading) {
        // The copy added to the route gets swath width 2 and time 0. The original fix goes to the
        // store with the treatment width as its swath width. The copy is made first so it is not
        // affected by that change.
        TimedPose traceLoc = new TimedPose(loc);
        traceLoc.setSwathWidth(2f);
        traceLoc.setTime(0);
        if (database != null) {
            loc.setSwathWidth(threatmentWidth);
            database.addFix(loc);
        }
        field.addSample(traceLoc);
        fieldView.refreshSelectPoints();
        lastFixTime = loc.getTimestamp();
    }

    /**
     * Store the recorded field in the database
     *
     * @return The stored field
     */
    protected RecordedTrack buildField() {
        // Reads both timestamps before the route reference is dropped. It creates the field, then
        // one interval spanning those timestamps, then reloads the field and saves it with them.
        String name = nameEdit.getText().toString();
        Route location = field.getFallbackLocation();
        Projection proj = new Projection(CrsFactory.create("WGS 84"));
        proj.project(location);
        FieldDatabase fields = this.getTracker();
        long firstTimestamp = field.getFirstTimestamp();
        long lastTimestamp = field.getLastTimestamp();
        long fieldId = fields.createField(name, location, area,
                TrackMode.ALL_TRACK, 0);
        long intervalId = fields.addFieldInterval(fieldId, firstTimestamp);
        fields.updateFieldInterval(fieldId, intervalId, lastTimestamp, 0.0f);
        field = null;
        // Reload the stored field
        RecordedTrack dbField = fields.loadField(fieldId);
        dbField.setTimestamps(firstTimestamp, lastTimestamp);
        // Store the timestamps with the field
        fields.saveField(dbField);
        return dbField;
    }

}
