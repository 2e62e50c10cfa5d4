/*
 * Keeps ExportDialog's format in step with the checked radio button and refreshes which option
 * group is shown; any other id leaves the format unchanged.
 */
package unnamed;

import android.widget.RadioGroup;

import ru.dranotra.agroslalom.R;

class FormatChangeListener implements RadioGroup.OnCheckedChangeListener {
    final ExportDialog owner;

    FormatChangeListener(ExportDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        if (i == R.id.kml_format)
            owner.format = ExportFormat.KML;
        else if (i == R.id.gpx_format)
            owner.format = ExportFormat.GPX;
        owner.updateOptionVisibility();
    }
}
