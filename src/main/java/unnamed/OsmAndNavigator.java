/*
 * Builds view intents for a map app, either at a point or with a GPX file, and parses incoming
 * geo: view intents into a latitude and longitude. The constructor probes two package names in
 * turn. When both are installed, the second one wins because its assignment comes last. Each
 * create method returns null when no package was found. For view intents, it also returns null
 * when no activity of that package resolves the intent.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.util.Locale;

public class OsmAndNavigator {

    String packageName = null;
    /**
     * Set only by parseGeoIntent, and both stay 0 until a geo intent parses.
     */
    float latitude = 0.f, longitude = 0.f;

    final PackageManager packageManager;

    public OsmAndNavigator(Context context) {
        packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("net.osmand", 0);
            packageName = "net.osmand";
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            packageManager.getPackageInfo("net.osmand.plus", 0);
            packageName = "net.osmand.plus";
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    public boolean isInstalled() {
        return packageName != null;
    }

    public Intent createMapIntent(float latitude, float longitude) {
        Intent result = null;
        if (packageName != null) {
            // Float.MAX_VALUE in either coordinate means no position, so the app is simply
            // launched; the launch intent may itself be null.
            if (latitude == Float.MAX_VALUE || longitude == Float.MAX_VALUE) {
                result = packageManager.getLaunchIntentForPackage(packageName);
            } else {
                // Locale.ENGLISH keeps the decimal separator a dot, and %f prints six decimals;
                // for example, 55.5 and 37.25 give geo:55.500000,37.250000?z=10.
                Uri geouri = Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f?z=10", latitude, longitude));
                Intent intent = new Intent(Intent.ACTION_VIEW, geouri);
                intent.setPackage(packageName);
                // Without a resolving activity, result stays null.
                if (intent.resolveActivity(packageManager) != null) {
                    result = intent;
                }
            }
        }
        return result;
    }

    public Intent createGpxIntent(String file) {
        Intent result = null;
        if (packageName != null) {
            File f = new File(file);
            // Uri.fromFile builds a file: URI from the path without checking that the file exists.
            Uri gpxuri = Uri.fromFile(f);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(gpxuri, "application/gpx+xml");

            intent.setPackage(packageName);
            if (intent.resolveActivity(packageManager) != null) {
                result = intent;
            }
        }
        return result;
    }

    /**
     * Only ACTION_VIEW with a geo scheme is accepted. The first two comma-separated numbers before
     * any parameters or query are stored as latitude and longitude; without two readable numbers
     * the intent is refused.
     */
    public boolean parseGeoIntent(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            if (data != null && "geo".equals(data.getScheme())) {
                String str = data.toString();
                try {
                    // For example, geo:55.5,37.25?z=10 splits at the colon into 55.5,37.25?z=10,
                    // is cut at ? or ; to 55.5,37.25, and the comma split yields 55.5 and 37.25.
                    str = str.split(":")[1];
                    str = str.split("[?;]")[0];
                    String[] floats = str.split(",");
                    latitude = Float.parseFloat(floats[0]);
                    // If only the longitude fails to parse, latitude has already been overwritten
                    // before false is returned.
                    longitude = Float.parseFloat(floats[1]);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }
}
