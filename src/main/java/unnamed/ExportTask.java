/*
 * Exports the field IDs passed to execute in the background, one file per field, as KML or GPX
 * depending on the format fixed at construction. The option setters have to be called before
 * execute, since doInBackground reads their flags. onPreExecute marks the activity busy and
 * refreshes its buttons, each field's progress text reaches the header through publishProgress,
 * and onPostExecute restores the header, clears busy and refreshes the buttons again.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;

import ru.dranotra.agroslalom.R;
import ru.dranotra.agroslalom.activities.FieldListActivity;

/**
 * Exports the given fields to files in the given format (KML or GPX).
 * 
 * To be run asynchronously.
 */
public class ExportTask extends AsyncTask<Long, String, Void> {
    final FieldListActivity activity;
    final String outputDir;
    final String fileSuffix;
    final ExportFormat format;
    boolean makeKmz = false;
    boolean saveFilled = false;
    boolean onlyThreated = false;

    public ExportTask(FieldListActivity activity, String outputDir, String fileSuffix, ExportFormat format) {
        this.activity = activity;
        this.outputDir = outputDir;
        this.fileSuffix = fileSuffix;
        this.format = format;
    }
    
    public void setKmlOptions(boolean makeKmz, boolean saveFilled) {
        this.makeKmz = makeKmz;
        this.saveFilled = saveFilled;
    }

    public void setGpxOptions(boolean onlyThreated) {
        this.onlyThreated = onlyThreated;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        activity.busy = true;
        FieldListActivity.refreshButtons(activity);
    }

    @Override
    protected Void doInBackground(Long... params) {
        // Fields are exported in the given order; an IOException on one field is handled inside
        // exportField, so the loop goes on with the next ID.
        for (Long selectedId : params) {
            exportField(selectedId.longValue());
        }
        
        return null;
    }
    
    @Override
    protected void onProgressUpdate(String... params) {
        super.onProgressUpdate(params);
        
        // Only the first string of each progress batch is shown.
        FieldListActivity.getHeaderText(activity).setText(params[0]);
    }
    
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        
        FieldListActivity.getHeaderText(activity).setText(activity.getString(R.string.label_select_fields));

        activity.busy = false;
        FieldListActivity.refreshButtons(activity);
        
        // Runs ClearTextTimerTask on a new Timer 2000 ms after the export has finished.
        new Timer().schedule(new ClearTextTimerTask(this), 2000);
    }
    
    protected void exportField(long fieldId) {
        long nanoStart = System.nanoTime();
        
        RecordedTrack src = FieldListActivity.databaseOf(activity).loadField(fieldId);
        publishProgress(String.format("%s %d", activity.getString(R.string.field_list_preparing_export), fieldId));

        // The file name is the sanitized field name plus fileSuffix, placed in outputDir;
        // FileOutputStream replaces the contents of any existing file with that name.
        String fileName = FieldListActivity.sanitizeFileName(src.getName()) + fileSuffix;

        File newFile = new File(outputDir, fileName);
        FileOutputStream outputStream;

        publishProgress(String.format("%s %s", activity.getString(R.string.field_list_exporting_field), src.getName()));

        try {
            outputStream = new FileOutputStream(newFile);
            
            long nanoThen = System.nanoTime();

            // Each format gets only its own options: makeKmz and saveFilled for KML, onlyThreated
            // for GPX.
            switch (format) {
                case KML:
                    activity.writeKmlTo(src, outputStream, makeKmz, saveFilled);
                    break;

                case GPX:
                    activity.writeGpxTo(src, outputStream, onlyThreated);
                    break;
            }

            long nanoNow = System.nanoTime();
            
        } catch (IOException ex) {
            // When opening or writing the file throws IOException, ShowFilePathRunnable is posted
            // to the UI thread with the target file.
            activity.runOnUiThread(new ShowFilePathRunnable(this, newFile));
        }
    }
}
