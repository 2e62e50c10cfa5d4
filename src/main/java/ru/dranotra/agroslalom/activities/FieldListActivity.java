/*
 * Lists saved fields with a summary of their count, treated area and database size, and acts on
 * the fields the user has ticked. The click and long-click listeners edit selectedIds through the
 * static accessors, then call refreshButtons so updateButtons can enable only the actions that fit
 * the selection. The field cursor and summary come from the tracker database once the service
 * connects, and they are rebuilt after deletes or renames. Viewing, treating and exporting all
 * read selectedIds; exports run on a serial AsyncTask that writes each field through writeKmlTo or
 * writeGpxTo.
 */
package ru.dranotra.agroslalom.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.InvalidParameterException;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.dranotra.agroslalom.R;

import android.widget.SimpleCursorAdapter;
import unnamed.RecordedTrack;
import unnamed.ThemeHelper;
import unnamed.FieldListItemClickListener;
import unnamed.FieldListItemLongClickListener;
import unnamed.RenameFieldConfirmListener;
import unnamed.ExportTask;
import unnamed.FieldListCursorAdapter;
import unnamed.FieldDatabase;
import unnamed.GpxWriter;
import unnamed.KmlWriter;
import unnamed.LocationState;
import unnamed.ExportDialog;
import unnamed.ExportFormat;
import unnamed.ExportListener;
import unnamed.ExportPaths;
import unnamed.AgroslalomActivity;

public class FieldListActivity extends AgroslalomActivity implements ExportListener {
	private static String logTag = "FieldListActivity";

	/**
	 * Columns handed to both queryFields and the adapter; the adapter binds only the "name"
	 * column, to R.id.field_name.
	 */
	private final String[] projection = new String[] {
		"_id",
		"name",
		"threated_area",
		"estimated_area"
	};

	private View addButton;
	private View viewButton;
	private View threatButton;
	private View deleteButton;

	private TextView headerText;
	private TextView countText;
	private TextView areaText;
	private TextView sizeText;
	
	private ListView listView;
    
	SimpleCursorAdapter adapter;
	
	/**
	 * Holds boxed Long field ids, in the order the listeners added them; callers cast each element
	 * back to Long.
	 */
	private List selectedIds = new LinkedList();
	
	/**
	 * Target of the rename dialog: showRenameDialog sets editId and nameInput, and
	 * RenameFieldConfirmListener receives this activity when OK is pressed.
	 */
	public long editId = -1;
	/**
	 * Id of the service's current field when the service connected; stays -1 if none was active.
	 */
	public long threatenedFieldId = -1;
	public EditText nameInput = null;
	public final Context context = this;
	private SharedPreferences preferences;
	
	final KmlWriter kmlExporter = new KmlWriter(this);
	final GpxWriter gpxExporter = new GpxWriter();	
	/**
	 * While true, updateButtons keeps both the add and delete buttons disabled whatever is
	 * selected.
	 */
	public boolean busy = false;

	/**
	 * Static accessors let listener and task classes reach this activity's private state and
	 * methods.
	 */
	public static TextView getHeaderText(FieldListActivity activity) {
		return activity.headerText;
	}

	public static List getSelectedIds(FieldListActivity activity) {
		return activity.selectedIds;
	}

	public static FieldDatabase trackerOf(FieldListActivity activity) {
		return activity.getTracker();
	}

	public static void refreshButtons(FieldListActivity activity) {
		activity.updateButtons();
	}

	public static void openRenameDialog(FieldListActivity activity, long fieldId, String text) {
		activity.showRenameDialog(fieldId, text);
	}

	public static FieldDatabase databaseOf(FieldListActivity activity) {
		return activity.getTracker();
	}

	public static FieldDatabase fieldDatabaseOf(FieldListActivity activity) {
		return activity.getTracker();
	}

	/**
	 * Replaces each of | ? * < " : > + [ ] / and ' with a dash, so "A/B:1" becomes "A-B-1"; other
	 * characters are kept.
	 */
	public static String sanitizeFileName(String name) {
		return name.replaceAll("[|\\?*<\":>+\\[\\]/']", "-");
	}
	
	/**
	 * The dialog text always starts with the unmounted-storage warning, followed by the given
	 * message on a new line.
	 */
	public static void showMessage(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.alert_information));
		builder.setMessage(context.getString(R.string.field_list_warn_unmounted) + "\n" + message);
		builder.show();
	}
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		ThemeHelper.applyTheme(this);

		setContentView(R.layout.field_list);

        addButton = this.findViewById(R.id.add_button);
        viewButton = this.findViewById(R.id.view_button);
        threatButton = this.findViewById(R.id.threat_button);
        deleteButton = this.findViewById(R.id.delete_button);

        headerText = (TextView) this.findViewById(R.id.list_header_text);
        countText = (TextView) this.findViewById(R.id.fields_count);
        areaText = (TextView) this.findViewById(R.id.fields_part);
        sizeText = (TextView) this.findViewById(R.id.fields_megabyte);
		listView = (ListView) this.findViewById(R.id.field_list);
		
		// A non-selectable header row built from the same row layout sits above the fields, so
		// list positions are one higher than cursor positions.
		View headerView = getLayoutInflater().inflate(R.layout.field_list_row, null);
		listView.addHeaderView(headerView, null, false);
	}

	/**
	 * Returns quietly while the tracker is unavailable; the size is turned from bytes into
	 * megabytes, so 3145728 bytes shows as 3.0.
	 */
	protected void updateSummary() {
		FieldDatabase db = getTracker();
		if (db == null)
			return;
		int count = db.getFieldCount();
		float area = db.getTotalThreatedArea();
		float size = (float)db.getDatabaseSize() / (1024*1024);
        
        countText.setText(String.format("%s %d", context.getString(R.string.field_list_statistics_count), count));
        areaText.setText(String.format("%4.1f %s", area, context.getString(R.string.job_area)));
        sizeText.setText(String.format("%2.1f %s", size, context.getString(R.string.field_list_statistics_size)));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The first visible row is stored so onServiceConnected can scroll back to it on the next
		// connection.
		int listOffset = listView.getFirstVisiblePosition();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("field_list_offset", listOffset);
		editor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
        	// Selection is cleared on every resume; updateButtons then enables only the add
        	// button, and only when not busy.
        	threatButton.setEnabled(false);
		viewButton.setEnabled(false);
		addButton.setEnabled(false);
		selectedIds.clear();
		updateButtons();
		updateSummary();
    }
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		super.onServiceConnected(name, binder);

		int[] to = new int []{R.id.field_name};
		// The list is filled here rather than in onCreate because both the tracker and the service
		// are needed.
		Cursor cursor = getTracker().queryFields(projection);
		if (getService().getCurrentField() != null) {
			threatenedFieldId = getService().getCurrentField().getId();
		}
		adapter = new FieldListCursorAdapter(this, this, R.layout.field_list_row, cursor, projection, to, 0);
        listView.setAdapter(adapter);
        getTracker().close();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    listView.setOnItemClickListener(new FieldListItemClickListener(this));
	    listView.setOnItemLongClickListener(new FieldListItemLongClickListener(this));
        updateSummary();
        
		// -1 means no offset was ever saved, in which case the list stays at the top.
		int listOffset = preferences.getInt("field_list_offset", -1);
		if (listOffset != -1) {
			listView.setSelection(listOffset);
		}
	}
	
	/**
	 * Needs exactly one selected id, which updateButtons guarantees by enabling the view button
	 * only in that case.
	 */
	public void onViewField(View view) {
		if (selectedIds.size() != 1) {
			throw new InvalidParameterException("Expected only one selected element");
		}
		Intent intent = new Intent(this, FieldViewActivity.class);
		long fieldId = (Long)selectedIds.get(0);
		intent.putExtra("field_id", fieldId);
		startActivity(intent);
	}
	
	public void onThreatField(View view) {
		if (selectedIds.size() != 1) {
			throw new InvalidParameterException("");
		}
		long fieldId = (Long)selectedIds.get(0);
		RecordedTrack activeTrack = getService().getCurrentField();
		// A field is loaded from the database only when it is not already the active one, so an
		// active track keeps its in-memory object.
		if ((activeTrack == null) || (activeTrack.getId() != fieldId)) {
			RecordedTrack field = getTracker().loadField(fieldId);
			getService().setCurrentField(field);
		}
		// Switches the main pager to the map tab, fragment type 5.
		MainActivity.openMapTab(this);
	}

	public void onDeleteField(View view) {
		if (!selectedIds.isEmpty()) {
			RecordedTrack activeTrack = getService().getCurrentField();
			for (long fieldId: (List<Long>)selectedIds) {
				// If the active field is among those deleted, the service's current field is
				// cleared first; activeTrack is nulled so the check fails for the other ids.
				if ((activeTrack != null) && (activeTrack.getId() == fieldId)) {
					getService().setCurrentField(null);
					activeTrack = null;
				}
				getTracker().deleteField(fieldId);
			}
			// After deleting, the ids, the cursor, the summary, the list's checked rows and the
			// buttons are all reset so none of them points at removed rows.
			selectedIds.clear();
			refreshCursor();
			updateSummary();
	        listView.clearChoices();
			updateButtons();
		}
	}

	public void onExport(View view) {
		ExportDialog dlg = new ExportDialog(this, getLayoutInflater(), this);
		dlg.show();
	}
	
	public void onBack(View view) {
		finish();
	}
	
	public void onCleanup(View view) {
		getTracker().normalizeTrackData();
		updateSummary();
	}

	@Override
	public void onExportConfirmed(ExportFormat format, boolean saveFilled, boolean kmzOption, boolean onlyThreated) {
		// Without mounted external storage the export does nothing at all.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String fileDir = "";
			String fileExt = "";
			// KML goes to the "kml" folder as .kmz or .kml depending on kmzOption; GPX goes to
			// "gpx"; any other format leaves both folder and extension empty.
			switch (format) {
			case KML:
				fileDir = "kml";
				fileExt = kmzOption ? ".kmz" : ".kml";
				break;
			case GPX:
				fileExt = ".gpx";
				fileDir = "gpx";
				break;
			}
			File outputDir = ExportPaths.getExportFile(context, fileDir);
			outputDir.mkdirs();
			ExportTask task = new ExportTask(this, outputDir.getAbsolutePath(), fileExt, format);
			task.setKmlOptions(kmzOption, saveFilled);
			task.setGpxOptions(onlyThreated);
			// Ids are copied into a Long array because the task takes them as varargs;
			// SERIAL_EXECUTOR runs this task after any earlier serial tasks finish.
			Long[] ids = new Long[selectedIds.size()];
			for (int i=0; i<ids.length; i++)
				ids[i] = (Long)selectedIds.get(i);
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, ids);
		}
	}

	/**
	 * On success the given stream has been closed by the time this returns, in both branches; an
	 * IOException is logged and rethrown to the caller.
	 */
	public void writeKmlTo(RecordedTrack field, OutputStream output, boolean compress, boolean saveFilled) throws IOException {
		String fileName = field.getName() + ".kml";
		try {
			String kmlText = kmlExporter.toKml(field, saveFilled);

			// The compressed form is a zip holding one entry named after the field with .kml
			// appended; the writer is flushed before closeEntry so no buffered text is lost.
			if (compress) {
				ZipOutputStream zos = new ZipOutputStream(output);
				ZipEntry zipEntry = new ZipEntry(fileName);
				zos.putNextEntry(zipEntry);
				OutputStreamWriter writer = new OutputStreamWriter(zos);
				writer.write(kmlText.toCharArray());
				writer.flush();
				zos.closeEntry();
				// Closing the zip stream also closes the given output stream.
				zos.close();
			} else {
				// Text is encoded with the platform's default charset here and in the zip branch.
				OutputStreamWriter writer = new OutputStreamWriter(output);
				writer.write(kmlText.toCharArray());
				writer.close();
			}
		} catch (IOException e) {
			Log.e(logTag, "Failed writing file:" + e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Same contract as writeKmlTo: the stream is closed on success, and failures are logged and
	 * rethrown.
	 */
	public void writeGpxTo(RecordedTrack field, OutputStream output, boolean onlyThreated) throws IOException {
		try {
			String gpxText = gpxExporter.toGpx(field, onlyThreated);
			OutputStreamWriter writer = new OutputStreamWriter(output);
			writer.write(gpxText.toCharArray());
			writer.close();
		} catch (IOException e) {
			Log.e(logTag, "Failed writing file:" + e.getMessage());
			throw e;
		}
	}

	@Override
	public void onStateChanged(LocationState state) {
		super.onStateChanged(state);
		// Connection state affects the treat button, so buttons are recomputed on every state
		// change.
		updateButtons();
	}
	
	/**
	 * For example, two selected, connected and not busy: treat off, view off, delete on, add off.
	 */
	private void updateButtons() {
		boolean selectedSingle = selectedIds.size() == 1;
		boolean selectedMore = selectedIds.size() > 0;
		boolean connected = isConnected();
        threatButton.setEnabled(selectedSingle && connected);
		viewButton.setEnabled(selectedSingle);
		deleteButton.setEnabled(selectedMore && !busy);
		addButton.setEnabled(!selectedMore && !busy);
    }

	/**
	 * The input and target id are kept in public fields rather than locals so the confirm listener
	 * can read them from this activity.
	 */
	private void showRenameDialog(long fieldId, String text) {
    	nameInput = new EditText(this);
        nameInput.setText(text);
        nameInput.setSingleLine();
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editId = fieldId;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(nameInput);
        builder.setTitle(getResources().getString(R.string.rename_field_title));
        builder.setPositiveButton(getResources().getString(android.R.string.ok), new RenameFieldConfirmListener(this));
        builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);
        builder.create().show();
    }

	public void refreshCursor() {
        // refresh cursor
        Cursor cursor = getTracker().queryFields(projection);
        // changeCursor swaps in the new cursor and closes the previous one.
        adapter.changeCursor(cursor);
        getTracker().close();
    }

}
