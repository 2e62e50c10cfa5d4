/*
 * Collects the data for a new field and saves it through the tracker. The field's origin is held
 * in baseline and comes from live fixes until a saved point or a loaded KML/KMZ track replaces it
 * and sets baselineLoaded; after that, fixes no longer overwrite it. A track can arrive through a
 * send intent, either at creation or in onNewIntent, or from the file chooser. Once a track is
 * loaded, saveField builds the field from the track instead of from the estimate inputs. The
 * estimate radio buttons and the two edit fields feed estimateType, manualOffset and the estimate
 * text that saveField passes to createField.
 */
package ru.dranotra.agroslalom.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.dranotra.agroslalom.AgroslalomService;
import ru.dranotra.agroslalom.R;
import ru.dranotra.agroslalom.widgets.StylableImageButton;

import unnamed.AgroslalomActivity;
import unnamed.ButtonPressHandler;
import unnamed.ConfirmDialog;
import unnamed.CoordinateFormatter;
import unnamed.FileChooser;
import unnamed.ExportPaths;
import unnamed.FileListener;
import unnamed.Route;
import unnamed.EstimateEditorActionListener;
import unnamed.PointPickerListener;
import unnamed.RecordedTrack;
import unnamed.SetBaselineClickListener;
import unnamed.OpenMapLongClickListener;
import unnamed.TimedPose;
import unnamed.TrackMode;
import unnamed.TrackParser;
import unnamed.UnitsSettings;
import unnamed.NamedPoint;
import unnamed.ThemeHelper;

/**
 * Creates a new field from the current position, a saved point
 * or an imported KML/KMZ track.
 */
public class NewFieldActivity extends AgroslalomActivity implements 
		TextView.OnEditorActionListener{

	EditText nameEdit;
	ButtonPressHandler navigatePressHandler;
	TextView latitudeView;
	TextView longitudeView;
	TextView distanceView;
	EditText widthEdit;
	EditText estimateEdit;
	View navigateButton;
	SharedPreferences preferences;
	
	/**
	 * Set once a saved point or a track supplies the origin. From then on onLocation updates only
	 * the press handler and the button, and onServiceConnected no longer writes a time-based name.
	 */
	boolean baselineLoaded = false;
	Route baseline = new Route();
	/**
	 * When true, choosing an estimate mode leaves the estimate text as the user typed it.
	 */
	public boolean estimateLocked = false;
	TrackMode estimateType = TrackMode.MANUAL;
	/**
	 * Raw map from radio button view id to TrackMode. Its keys are also the set of buttons
	 * deselected on every mode change.
	 */
	final Map estimateTypeById = new HashMap();
	/**
	 * Value parsed from the width field by onEditorAction and passed to createField next to the
	 * estimate offset. It stays 0 until that field reports an action.
	 */
	float manualOffset = 0;

	/**
	 * Holds a parsed track between loadFieldFile and saveField; its isLoaded state decides which
	 * branch saveField takes.
	 */
	TrackParser fieldLoader = new TrackParser();
	final CoordinateFormatter coordinateFormatter = new CoordinateFormatter();

	public static AgroslalomService getServiceOf(NewFieldActivity activity) {
		return activity.getService();
	}

	public static AgroslalomService getBoundService(NewFieldActivity activity) {
		return activity.getService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeHelper.applyTheme(this);
		setContentView(R.layout.activity_new_field);

		nameEdit = (EditText)findViewById(R.id.field_name);

		navigateButton = findViewById(R.id.navigate_to_field);
		latitudeView = (TextView) findViewById(R.id.latitude);
		longitudeView = (TextView) findViewById(R.id.longitude);
		distanceView = (TextView) findViewById(R.id.distance_value);
		widthEdit = (EditText) findViewById(R.id.field_width);
		estimateEdit = (EditText) findViewById(R.id.estimated_length);
		estimateEdit.setOnEditorActionListener(
				new EstimateEditorActionListener(this));
		// The starting mode is MANUAL, and "0" matches the offset that onSelectEstimateType gives
		// that mode.
		estimateEdit.setText("0");
		// The navigate button stays off until a fix or a picked point gives an origin; a loaded
		// track alone does not enable it.
		navigateButton.setEnabled(false);

		estimateTypeById.put(R.id.option_all_track, TrackMode.ALL_TRACK);
		estimateTypeById.put(R.id.option_two_borders, TrackMode.BORDERS_2);
		estimateTypeById.put(R.id.option_three_borders, TrackMode.BORDERS_3);
		estimateTypeById.put(R.id.option_all_borders, TrackMode.ALL_BORDERS);
		widthEdit.setOnEditorActionListener(this);
		
		navigatePressHandler = new ButtonPressHandler(this);
		navigatePressHandler.setButtonTarget((StylableImageButton)navigateButton);
		navigatePressHandler.setOnClickListener(new SetBaselineClickListener(this));
		navigatePressHandler.setOnLongClickListener(new OpenMapLongClickListener(this));
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		setRequestInterval(0);
		
		Intent startIntent = getIntent();
		// The && skips importFromIntent when the intent has no action. The service is started and
		// bound here only after a successful import.
		if ((startIntent.getAction() != null) &&importFromIntent(startIntent)) {
			startService(new Intent(this, AgroslalomService.class));
			this.bindService();
		} 
		
	}

	/**
	 * Button handler that shares the lifecycle method's name; it saves the field and closes the
	 * screen without navigating to it.
	 */
	public void onCreate(View v) {
		saveField();
		finish();
	}

	@Override
	public void onNewIntent(Intent startIntent) {
		if (startIntent.getAction() != null) {
			importFromIntent(startIntent);
		}
	}
	
	/**
	 * Handles only ACTION_SEND and returns true only when the shared file was loaded as a track. A
	 * missing path, or a path inside the app's own data directory, is refused without an alert.
	 */
	boolean importFromIntent(Intent startIntent) {
		if (Intent.ACTION_SEND.equals(startIntent.getAction())) {
			Uri importUri;
			
			try {
				// The stream extra is first read as a Uri. If that read throws, for example
				// because the extra is a String or there are no extras, it is read again as a
				// string and parsed.
				importUri = (Uri) startIntent.getExtras().get(Intent.EXTRA_STREAM);
			} catch (Exception e) {
				String streamPath = startIntent.getStringExtra(Intent.EXTRA_STREAM);
				if (streamPath != null) {
					importUri = Uri.parse(streamPath);
				} else {
					importUri = null;
				}
			} 

			if (importUri != null) {
				String path = importUri.getPath();
				Log.d("IMPORT_KMZ", String.format("PATH=%s", path));
				if ((path == null) || isInAppDataDir(new File(path))) {
					return false;
				}
				return loadFieldFile(new File(path));
			} 
		}
		
		return false;
	}

	/**
	 * Compares canonical paths, so links and steps such as ".." are resolved before the prefix
	 * test. The added separator keeps a sibling directory whose name merely starts with the data
	 * path from matching. If either path cannot be resolved, the file is treated as inside and
	 * refused.
	 */
	private boolean isInAppDataDir(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Offers to pick a KML or KMZ file from the export directory
	 */
	public void pickKmlFile() {
		File dir = ExportPaths.getExportFile(this, "kml");
		
		if (dir.exists()) {
			new FileChooser(this, new FileListener(this)).start(getString(R.string.import_header), 
					dir, new String[] {"kml", "kmz"});
		}
	}
	
	/**
	 * Tries to load track from given file. If failed, shows an alert
	 * and returns false
	 * @return true for success loading, false otherwise
	 */
	public boolean loadFieldFile(File file) {
		// The stored treatment width, 25 when unset, is handed to the parser before parsing.
		float defaultWidth = preferences.getFloat("threatment_width", 25);
		fieldLoader.setDefaultLineWidth(defaultWidth);

		String fileName = file.getName();
		// Split at the last dot: "north.field.kmz" gives name "north.field" and extension "kmz";
		// a name without a dot is kept whole. The match below is case-sensitive, so "KMZ" goes
		// through the plain-file branch.
		int extPos = fileName.lastIndexOf(".");
		String extension = fileName.substring(extPos + 1);
		String trackName = extPos < 0 ? fileName : fileName.substring(0, extPos);
		fieldLoader.setName(trackName);
		
		if (extension.equals("kmz")) {
			try {
				ZipFile fileZip = new ZipFile(file);
				// Only the first entry of the archive is parsed. An empty archive leaves the
				// loader unloaded, which leads to the alert below.
				if (fileZip.entries().hasMoreElements()) {
					ZipEntry firstEntry = fileZip.entries().nextElement();
		        	InputStream input = fileZip.getInputStream(firstEntry);
		        	// A failed first parse is retried with the second argument true, on a fresh
		        	// stream of the same entry.
		        	if (!fieldLoader.parse(input, false)) {
		        		input = fileZip.getInputStream(firstEntry);
		        		fieldLoader.parse(input, true);
		        	}
				}
				// Closing the archive also closes its entry streams.
				fileZip.close();
			} catch (Exception e) {
				// Ignore any errors here
			}
		} else {
			try {
				FileInputStream input = new FileInputStream(file);
				// Same two-pass parse as for archives, with the file reopened for the second pass.
				if (!fieldLoader.parse(input, false)) {
					input.close();
					input = new FileInputStream(file);
					fieldLoader.parse(input, true);
				} 
				input.close();
			} catch (Exception e) {
			}
		}
		
		// Any I/O or parse exception above is swallowed, so success is judged only by isLoaded.
		boolean result;
		if (fieldLoader.isLoaded()) {
			nameEdit.setText(fieldLoader.getName());
			Route datum = fieldLoader.getDatum();
			showCoordinates(datum.getLatitudeDegrees(), datum.getLongitudeDegrees(), 
					(float)datum.getAltitude());
			// The track's datum becomes the origin, so later fixes no longer move it.
			baseline = datum;
			this.baselineLoaded = true;
			// The width field shows the track length with one decimal and a dot separator, e.g.
			// 123.456 becomes "123.5".
			widthEdit.setText(String.format(Locale.US, "%.1f", fieldLoader.getTrackLength()));
			result = true;
		} else {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle(getString(R.string.invalid_track));
			alertBuilder.setMessage(getString(R.string.track_invalid_message) + 
					"\n" + file);
			// On failure the alert names the file, and the origin and the input fields keep their
			// previous contents.
			alertBuilder.show();
			result = false;
		}
		return result;
	}
	
	public void onSelectPoint(View v) {
		new ConfirmDialog(this, new PointPickerListener(this, this)).show();
	}

	public void onBack(View v) {
		finish();
	}

	public void onNavigateField(View v) {
		// The field is saved first so its id can be handed to MainActivity; this screen is not
		// finished here.
		long id = saveField();
		MainActivity.startNewField(this, id);
	}

	/**
	 * Handles selection of one of radio buttons: Estimate track, two sides, 
	 * three sides, all sides.
	 */
	public void onSelectEstimateType(View view) {
		// Every option is deselected first, and only the newly chosen one is selected again below.
		for (Integer id: (Set<Integer>) estimateTypeById.keySet()) {
			findViewById(id).setSelected(false);
		}

		int id = view.getId();
		TrackMode selectedType = (TrackMode)estimateTypeById.get(id);

		// Pressing the already selected option returns to MANUAL, with no option highlighted.
		if (estimateType == selectedType) {
			estimateType = TrackMode.MANUAL;
		} else {
			estimateType = selectedType;
			findViewById(id).setSelected(true);
		}

		// Border modes get half the stored treatment width: with the default 25 the estimate
		// becomes "12.5". MANUAL, ALL_TRACK and any other mode get "0.0".
		if (!estimateLocked) {
			float newOffset = 0.f;
			switch (estimateType) {
				case BORDERS_2:
				case BORDERS_3:
				case BORDERS_4:
				case ALL_BORDERS:
					newOffset = preferences.getFloat("threatment_width", 25) / 2;
					break;
			}
			estimateEdit.setText(Float.toString(newOffset));
		}
	}

	/**
	 * Empty or unreadable text (such as ".") counts as 0. Only a positive value switches to MANUAL
	 * and clears the radio buttons. Returning false leaves the default action handling in place.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		String width = v.getText().toString();
		manualOffset = 0;
		if (width.length() > 0) {
			try {
				manualOffset = Float.parseFloat(width);
			} catch (NumberFormatException unreadable) {
			}
		}
		
		if (manualOffset > 0) {
			estimateType = TrackMode.MANUAL;
			for (Integer id: (Set<Integer>) estimateTypeById.keySet()) {
				findViewById(id).setSelected(false);
			}
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// A result without "point_id" gives -1 and is ignored, as is any result other than
			// RESULT_OK.
			long id = data.getLongExtra("point_id", -1);
			if (id !=  -1) {
				NamedPoint point = getTracker().getPoint(id);
				nameEdit.setText(point.getName());
				showCoordinates(point.getPose().getLatitudeDegrees(), 
						point.getPose().getLongitudeDegrees(), 
						(float)point.getPose().getAltitude());
				// The picked point becomes the origin and stops later fixes from replacing it.
				baseline = point.getPose();
				baselineLoaded = true;
				navigateButton.setEnabled(true);
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		super.onServiceConnected(className, service);
		// Names the field after the last fix time, or after the current time when the provider or
		// its last fix is missing. This is skipped once an origin has been loaded, so an imported
		// or picked name stays.
		if (!baselineLoaded) {
			long timestamp = System.currentTimeMillis();
			if (getProvider() != null) {
				TimedPose sample = getProvider().getLastLocation();
				if (sample != null) {
					timestamp = sample.getTimestamp();
				}
			}
			String name = RecordedTrack.formatTimestamp(timestamp);
			nameEdit.setText(name);
		}
		
	}

	@Override
	public void onLocation(TimedPose location, float speed, float yaw) {
		// The press handler sees every fix, even after a baseline has been chosen.
		navigatePressHandler.handleEvent(location);
		if (!baselineLoaded) {
			// Radians to degrees
			showCoordinates(location.getNorthing() / 0.017453292519943295, 
					location.getEasting() / 0.017453292519943295, 
					location.getAltitude());
			baseline = location.getPose();
		}
		// Any fix enables the navigate button, even when the origin came from a point or a track.
		navigateButton.setEnabled(true);
	}

	protected void showCoordinates(double latitude, double longitude,
			float altitude) {
		// Format settings are reloaded on each call, so a change of units shows with the next
		// update.
		UnitsSettings settings = coordinateFormatter.loadFormat(this);
		latitudeView.setText(coordinateFormatter.formatLatitude(settings, (float)latitude));
		longitudeView.setText(coordinateFormatter.formatLongitude(settings, (float)longitude));
		// The altitude value is shown as a whole number at least two digits wide, e.g. 7.4 becomes
		// "07 m".
		distanceView.setText(String.format("%02.0f m", altitude));
	}

	/**
	 * Saves new field data and returns it's ID
	 */
	public long saveField() {
		// A loaded track becomes a route under the edited name and ignores the estimate inputs.
		// Otherwise a field is created around the baseline with the estimate mode and both
		// offsets; an empty or unreadable estimate counts as 0.
		long result;
		Route datum = baseline;
		String name = nameEdit.getText().toString();
		if (fieldLoader.isLoaded()) {
			fieldLoader.setName(name);
			// The edited name overrides the file-derived name before the track is turned into a
			// field.
			RecordedTrack field = fieldLoader.buildField(getTracker());
			result = field.getId();
		} else {
			String estimate = estimateEdit.getText().toString();
			float offset = 0;
			try {
				offset = Float.parseFloat(estimate);
			} catch (NumberFormatException unreadable) {
			}
			result = getTracker().createField(name, datum, manualOffset, estimateType, offset);
		}
		return result;
	}

}
