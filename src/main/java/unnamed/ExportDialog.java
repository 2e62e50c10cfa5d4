/*
 * Builds the export dialog from a layout and fills it with the format and options last saved in
 * the default SharedPreferences. It shows only the option group of the chosen format.
 * FormatChangeListener keeps the format field and the visible group in step with the radio
 * buttons. The OK button saves the choices and passes them to the ExportListener, while Cancel
 * does nothing.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ru.dranotra.agroslalom.R;

public class ExportDialog {
    final View view;
    final ExportListener listener;
    final CheckBox kmzCheckBox;
    final CheckBox saveFilledCheckBox;
    final CheckBox onlyThreatedCheckBox;
    final View kmlOptionsView;
    final View gpxOptionsView;
    final RadioGroup formatGroup;
    final AlertDialog.Builder dialogBuilder;
    ExportFormat format;
    final SharedPreferences preferences;
    /**
     * These preference keys are shared by loadPreferences and savePreferences, so a saved choice
     * is found again the next time.
     */
    final String formatKey = "export_format";
    final String kmlSaveFilledKey = "export_kml_save_filled";
    final String gpxOnlyThreatedKey = "export_gpx_only_threated";
    final String kmlMakeKmzKey = "export_kml_make_kmz";

    public ExportDialog(Context context, LayoutInflater inflater, ExportListener listener) {
        this.listener = listener;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        view = inflater.inflate(R.layout.export_dialog, null);

        formatGroup = (RadioGroup) view.findViewById(R.id.export_format);
        kmzCheckBox = (CheckBox) view.findViewById(R.id.make_archive);
        saveFilledCheckBox = (CheckBox) view.findViewById(R.id.save_only_filled);
        onlyThreatedCheckBox = (CheckBox) view.findViewById(R.id.only_active_segments);
        kmlOptionsView = view.findViewById(R.id.kml_options);
        gpxOptionsView = view.findViewById(R.id.gpx_options);

        // Runs before the change listener is attached, so checking the saved radio button here
        // does not call it; for that reason visibility is refreshed by hand next.
        loadPreferences();
        updateOptionVisibility();

        formatGroup.setOnCheckedChangeListener(new FormatChangeListener(this));

        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(context.getResources().getString(R.string.export_type_dialog_title));
        dialogBuilder.setView(view);
        dialogBuilder.setPositiveButton(context.getResources().getString(android.R.string.ok), new ExportConfirmListener(this));
        dialogBuilder.setNegativeButton(context.getResources().getString(android.R.string.cancel), null);
    }

    /**
     * Each call creates a fresh dialog from the same builder and views.
     */
    public void show() {
        dialogBuilder.create().show();
    }

    protected void updateOptionVisibility() {
        boolean isKml = format == ExportFormat.KML;
        // INVISIBLE keeps the hidden group's layout space, so the dialog does not change size when
        // the format is switched.
        gpxOptionsView.setVisibility(isKml ? View.INVISIBLE : View.VISIBLE);
        kmlOptionsView.setVisibility(isKml ? View.VISIBLE : View.INVISIBLE);
    }

    protected void loadPreferences() {
        // Defaults to KML when nothing is stored; a stored string that is not a constant name
        // makes valueOf throw IllegalArgumentException.
        format = ExportFormat.valueOf(preferences.getString(formatKey, ExportFormat.KML.toString()));
        boolean kmlMakeKmz = preferences.getBoolean(kmlMakeKmzKey, false);
        boolean kmlSaveFilled = preferences.getBoolean(kmlSaveFilledKey, false);
        boolean gpxOnlyThreated = preferences.getBoolean(gpxOnlyThreatedKey, false);

        int activeFormatButton = 0;
        switch (format) {
            case KML:
                activeFormatButton = R.id.kml_format;
                break;
            case GPX:
                activeFormatButton = R.id.gpx_format;
                break;
        }

        RadioButton activeFormatRadioButton = (RadioButton) view.findViewById(activeFormatButton);
        // RadioButton.toggle only checks an unchecked button, so this selects the saved format.
        activeFormatRadioButton.toggle();

        kmzCheckBox.setChecked(kmlMakeKmz);
        saveFilledCheckBox.setChecked(kmlSaveFilled);
        onlyThreatedCheckBox.setChecked(gpxOnlyThreated);
    }

    protected void savePreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(formatKey, format.toString());
        editor.putBoolean(kmlMakeKmzKey, kmzCheckBox.isChecked());
        editor.putBoolean(kmlSaveFilledKey, saveFilledCheckBox.isChecked());
        editor.putBoolean(gpxOnlyThreatedKey, onlyThreatedCheckBox.isChecked());
        // commit writes synchronously, so the values are stored before the OK listener notifies
        // anyone.
        editor.commit();
    }
}
