/*
 * Shows one saved field, whose id arrives as the "field_id" extra, on a map and reports details
 * for any point the user picks on it. Once the service connects, the field is either taken live
 * from the service, when it is the current one, or loaded from the database; the map view is then
 * built around it. The map view exists only between connection and onStop, where its position,
 * scale and psi are saved so the next addMapView restores them. A 200 ms timer runs while the
 * activity is resumed. The field can be made current and opened on the map tab, or written to a
 * temporary GPX or KML file for an external viewer.
 */
package ru.dranotra.agroslalom.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;

import ru.dranotra.agroslalom.R;
import ru.dranotra.agroslalom.widgets.ThreatingButton;

import unnamed.Baseline;
import unnamed.CursorResult;
import unnamed.BaselineTracker;
import unnamed.RecordedTrack;
import unnamed.ThemeHelper;
import unnamed.FieldNameEditorListener;
import unnamed.FieldViewUpdateTimerTask;
import unnamed.FieldDatabase;
import unnamed.GpxWriter;
import unnamed.KmlWriter;
import unnamed.LocationState;
import unnamed.ExportPaths;
import unnamed.KmlViewer;
import unnamed.OsmAndNavigator;
import unnamed.AgroslalomActivity;
import unnamed.TimedPose;
import unnamed.SlalomSurfaceView;
import unnamed.SelectPointListener;
import unnamed.AlertMode;

public class FieldViewActivity extends AgroslalomActivity implements SelectPointListener {

	private View fieldButton;
	private ThreatingButton threatButton;
	private FrameLayout mapContainer;
	private SlalomSurfaceView mapView;
	private TextView fieldNameText;
	private EditText nameEditText;
	
	Timer refreshTimer;
	private RecordedTrack field;
	/**
	 * Fitted scale computed by the first addMapView; onCenter returns to it.
	 */
	float zoom = 200;
	TextView turnText;
	TextView timeText;
	TextView dateText;
	TextView speedText;
	TextView altitudeText;

	KmlViewer kmlViewer;
	OsmAndNavigator gpxViewer;
	
	// saved map view state
	TimedPose centerPoint;
	/**
	 * Map position and scale saved in onStop; addMapView uses them only once centerPoint has also
	 * been set.
	 */
	TimedPose lastPosition;
	float savedScale, savedPsi;

	public static RecordedTrack getField(FieldViewActivity activity) {
		return activity.field;
	}

	public static FieldDatabase trackerOf(FieldViewActivity activity) {
		return activity.getTracker();
	}

	public static SlalomSurfaceView getMapView(FieldViewActivity activity) {
		return activity.mapView;
	}

	public static FieldDatabase databaseOf(FieldViewActivity activity) {
		return activity.getTracker();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		ThemeHelper.applyTheme(this);
        this.gpxViewer = new OsmAndNavigator(this);
        this.kmlViewer = new KmlViewer(this);

        setRequestInterval(1000);
		setContentView(R.layout.field_view);
 
		mapContainer = (FrameLayout) this.findViewById(R.id.map_view_container);
		fieldNameText = (TextView) this.findViewById(R.id.field_name_text);
		nameEditText = (EditText) this.findViewById(R.id.field_name_edit);
		nameEditText.setOnEditorActionListener(new FieldNameEditorListener(this));
		
		threatButton = (ThreatingButton) this.findViewById(R.id.threating_button);
		threatButton.setMode(AlertMode.ALERT_THREATING);
		threatButton.setAlertEnabled(true);
		
		fieldButton = this.findViewById(R.id.field_button);
		fieldButton.setEnabled(false);
		// The external-view button stays disabled unless at least one of the two viewers is
		// installed.
		this.findViewById(R.id.view_field_button).setEnabled(
				gpxViewer.isInstalled() || kmlViewer.isInstalled());
		
        turnText = (TextView) this.findViewById(R.id.turn_text);
        timeText = (TextView) this.findViewById(R.id.time_text);
        dateText = (TextView) this.findViewById(R.id.date_text);
        speedText = (TextView) this.findViewById(R.id.speed_text);
        altitudeText = (TextView) findViewById(R.id.altitude_text);
	}
	
	
    @Override
	public void onResume() {
		super.onResume();
	    // startRefreshTimer does nothing if a timer is already running, so the extra call from
	    // onServiceConnected creates no second timer.
	    startRefreshTimer();
    }
	
	@Override
	public void onPause() {
		super.onPause();
		stopRefreshTimer();
	}

	@Override
	public void onStop() {
		super.onStop();
		// mapView is null when onStop runs before the service connected; otherwise its state is
		// saved and the listener detached before the reference is dropped.
		if (mapView != null) {
			mapContainer.removeView(mapView);
	
			lastPosition = mapView.getPosition();
			savedScale = mapView.getScale();
			savedPsi = mapView.getPsi();
			mapView.setSelectPointListener(null);
			mapView = null;
		}
	}
		
	
    @Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		super.onServiceConnected(name, binder);
		
		long fieldId = getIntent().getLongExtra("field_id", -1);
		
		// The id is required; FieldListActivity.onViewField always supplies it.
		if (fieldId == -1)
			throw new IllegalArgumentException("Expected field_id");

		boolean hasActiveTrack = false;

		field = getService().getCurrentField();
		// The service's own object is reused for the current field, so the view shows the same,
		// live instance that is being recorded.
		if ((field != null) && (field.getId() == fieldId)) {
			hasActiveTrack = true;
		} else {
			// A field from the database gets its baseline tracker initialised here;
			// onPointSelected relies on it.
			field = getTracker().loadField(fieldId);
			if (field != null)
				field.initBaselineTracker(this);
		}

		if (field == null)
			throw new IllegalArgumentException("Expected correct field_id");
		
		nameEditText.setText(field.getName());
		this.setTitle(this.getString(R.string.current_field) + ":" + field.getName());
		
		updateTitle();
		fieldButton.setEnabled(isConnected());
		addMapView();
		
		if (hasActiveTrack)
			startRefreshTimer();
    }

	public void onThreatField(View view) {
		if (field == null)
			throw new InvalidParameterException("");
		// Objects are compared by identity, so a loaded copy of the current field still replaces
		// the service's field.
		if (getService().getCurrentField() != field)
			getService().setCurrentField(field);
		MainActivity.openMapTab(this);
	}

    @Override
    public void onStateChanged(LocationState state) {
    	super.onStateChanged(state);
    	fieldButton.setEnabled(isConnected());
    }

    @Override
    public void onLocation(TimedPose sample, float speed, float heading){
    	super.onLocation(sample, speed, heading);
    	// The treat button mirrors whether the latest live sample is enabled.
    	threatButton.setThreating(sample.isEnabled());
    }
    
	public void onBack(View view) {
		finish();
	}

	public void onCenter(View view) {
		// Resets the map to the fitted scale around the field centre with psi 0.
		if (centerPoint != null)
			mapView.updateView(zoom, centerPoint, 0);
	}

	public void onViewExternal(View view) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean canViewGpx = gpxViewer.isInstalled();
		boolean canViewKml = kmlViewer.isInstalled();
		
		// With both viewers installed, the "external_viewer" preference picks one: "0" gives GPX,
		// "1" gives KML, and any other number gives neither. With only one installed, that one is
		// used regardless.
		if (canViewGpx && canViewKml) {
			String selectedViewer = preferences.getString("external_viewer", "0");
			canViewKml = canViewKml & (Integer.parseInt(selectedViewer) == 1);
			canViewGpx = canViewGpx & (Integer.parseInt(selectedViewer) == 0);
		}
		if (canViewGpx) {
			viewGpxExternally();
		} else if (canViewKml) {
			viewKmlExternally();
		}
	}
		
	public void viewGpxExternally() {
		if (field != null) {
			GpxWriter gpxWriter = new GpxWriter();
			// The file is written under the export "tmp" folder, named after the sanitized field
			// name, and is overwritten on each call.
			File file = ExportPaths.getExportFile(this, "tmp");
			file.mkdirs();
			String filename = FieldListActivity.sanitizeFileName(field.getName()) + ".gpx";
			File gpxFile = new File(file, filename);
			try {
				String gpxText = gpxWriter.toGpx(field, true /* only threated */);
				OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(gpxFile));
				try {
					writer.write(gpxText.toCharArray());
				} finally {
					writer.close();
				}
				Intent intent = gpxViewer.createGpxIntent(gpxFile.getAbsolutePath());
				// A null intent means the viewer offered nothing to launch, so the file is written
				// but nothing opens.
				if (intent != null) {
					startActivity(intent);
				}
			} catch (FileNotFoundException e) {
				Log.e("FieldViewActivity", "cannot create file: " + e.getMessage());
				FieldListActivity.showMessage(this, gpxFile.getAbsolutePath());
			} catch (IOException e) {
				Log.e("FieldViewActivity", "Failed writing file:" + e.getMessage());
			}
		}
	}

	public void viewKmlExternally() {
		if (field != null) {
			KmlWriter kmlWriter = new KmlWriter(this);
			File file = ExportPaths.getExportFile(this, "tmp");
			file.mkdirs();
			String filename = FieldListActivity.sanitizeFileName(field.getName()) + ".kml";
			File kmlFile = new File(file, filename);
			try {
				// true is the saveFilled argument, the same flag that writeKmlTo passes through.
				String kmlText = kmlWriter.toKml(field, true);
				OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(kmlFile));
				try {
					writer.write(kmlText.toCharArray());
				} finally {
					writer.close();
				}
				
				Intent intent = kmlViewer.createKmlIntent(kmlFile.getAbsolutePath());
				if (intent != null) {
					startActivity(intent);
				}
			} catch (FileNotFoundException e) {
				Log.e("FieldViewActivity", "cannot create file: " + e.getMessage());
				FieldListActivity.showMessage(this, kmlFile.getAbsolutePath());
			} catch (IOException e) {
				Log.e("FieldViewActivity", "Failed writing file:" + e.getMessage());
			}
		}
	}

	@Override
	public void onPointSelected(TimedPose sample, float speed, float bearing) {
		// Current date, time and speed
		if (sample == null) {
			speedText.setVisibility(View.GONE);
			turnText.setVisibility(View.GONE);
			dateText.setVisibility(View.GONE);
			timeText.setVisibility(View.GONE);
			altitudeText.setVisibility(View.GONE);

		} else {
			BaselineTracker baselineTracker = field.getBaselineTracker();
			float distanceToTurn = Float.MAX_VALUE;
			int turn = 0;
			// Picks the baseline index of the source with the smallest absolute cross-track
			// distance; with no sources distanceToTurn stays at MAX_VALUE and the turn line is
			// hidden.
			for (Baseline baselineSource: (List<Baseline>) baselineTracker.getBaselineSources()) {
				CursorResult result = baselineSource.locate(sample.getPose(), bearing);
				float currentDistanceToTurn = Math.abs(result.getCrossTrack());
				if (currentDistanceToTurn < distanceToTurn) {
					turn = result.getIndex();
					distanceToTurn = currentDistanceToTurn;
				}
			}

			long time = sample.getTimestamp();
			// Calendar.getInstance uses the device's default time zone, so times are shown in
			// local time.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			// Only the last two digits of the year are shown.
			year = year % 100;
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			int second = cal.get(Calendar.SECOND);
			String sign = "";
			// The sign of the index picks the side: index -3 is shown as " 3L", 4 as " 4R", and 0
			// with no letter.
			if (turn > 0)
				sign = "R";
			else if (turn < 0)
				sign = "L";
			if (distanceToTurn < Float.MAX_VALUE) {
				turnText.setVisibility(View.VISIBLE);
				turnText.setText(String.format("%s: % 2d%s", getString(R.string.distance_to_turn), Math.abs(turn), sign));
			} else
				turnText.setVisibility(View.GONE);
			
			// MONTH counts from zero, hence the +1.
			dateText.setText(String.format("%s: %02d.%02d.%02d", getString(R.string.date), day, month + 1, year));
			dateText.setVisibility(View.VISIBLE);
			timeText.setText(String.format("%s: %02d:%02d:%02d", getString(R.string.time), hour, minute, second));
			timeText.setVisibility(View.VISIBLE);

			// Speed is multiplied by 3.6 and truncated, so 5.0 becomes 18 km/h.
			speedText.setText(String.format("%s: %d %s", getString(R.string.speed), (int)(speed * 3.6), getString(R.string.kilometers_per_hour)));
			speedText.setVisibility(View.VISIBLE);

			// Zero or negative altitude hides the altitude line.
			if (sample.getAltitude() > 0) {
				altitudeText.setVisibility(View.VISIBLE);
				altitudeText.setText(String.format("%2.1f %s", sample.getAltitude(), getString(R.string.meters_abbreviation)));
			} else
				altitudeText.setVisibility(View.GONE);
		}
	}	

    protected void addMapView() {
       	if (field == null)
    		throw new IllegalArgumentException("Expected not null field in view");

    	// A new view is built for every connection because onStop drops the old one.
    	mapView = new SlalomSurfaceView(getApplicationContext());
		mapView.setField(field);
		if ((centerPoint != null) && (lastPosition != null)) {
			mapView.updateView(savedScale, lastPosition, savedPsi);
		} else {
			centerPoint = new TimedPose(0, field.getCenterLocation(), 0);
			// The larger of the two spans sets the scale, clamped to the view's range; spans of
			// 350 and 120 give 350 unless that is outside MIN_SCALE to MAX_SCALE.
			zoom = (float)Math.max(field.getSpanX(), field.getSpanY());
			zoom = Math.max(SlalomSurfaceView.MIN_SCALE, zoom);
			zoom = Math.min(SlalomSurfaceView.MAX_SCALE, zoom);
			mapView.updateView(zoom, centerPoint, 0);
		}
		mapContainer.addView(mapView);
		mapView.setSelectPointListener(this);
    }

    public void updateTitle() {
		if (field != null) {

			// Writes to the field text view, not the window title, which onServiceConnected sets.
			String lengthString = RecordedTrack.formatArea(this, field.getTreatedArea(), field.getEstimatedArea());
			lengthString = String.format("%s %s", this.getString(R.string.field_length), lengthString);
	        fieldNameText.setText(lengthString);
		}    	
    }

	protected void startRefreshTimer() {
		if (refreshTimer == null) {
			refreshTimer = new Timer();
			// java.util.Timer runs the task on its own thread, first after 200 ms and then every
			// 200 ms.
			refreshTimer.schedule(new FieldViewUpdateTimerTask(this), 200, 200);
		}
	}
 
	protected void stopRefreshTimer() {
		if (refreshTimer != null) {
			// A cancelled Timer cannot be scheduled again, so the reference is cleared and
			// startRefreshTimer will create a new one.
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}
	
}
