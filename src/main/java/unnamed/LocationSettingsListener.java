/*
 * Handles the GPS prompt's positive choice: it opens the system location settings screen and then
 * finishes EnableInternalGPSActivity with result 0x01, where the cancel and negative listeners
 * give 0x00.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import ru.dranotra.agroslalom.activities.EnableInternalGPSActivity;

/**
 * Opens the system's location settings and finishes the activity with result 1.
 */
public class LocationSettingsListener implements DialogInterface.OnClickListener {
    final EnableInternalGPSActivity activity;
    
    public LocationSettingsListener(EnableInternalGPSActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(callGPSSettingIntent);
        activity.finishWithResult(0x01);
    }
}
