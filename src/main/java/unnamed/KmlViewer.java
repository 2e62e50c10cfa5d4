/*
 * Detects a KML-capable app once, by resolving a probe view intent, and builds view intents for
 * given files.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

/**
 * Finds an installed application that views KML files and builds the intent that opens a file in
 * it.
 */
public class KmlViewer {

    static final String KML_TYPE = "application/vnd.google-earth.kml+xml";

    final PackageManager packageManager;
    final boolean installed;

    public KmlViewer(Context context) {
        packageManager = context.getPackageManager();
        // The probe file name only feeds the intent. The result is cached, so apps installed later
        // are not noticed by this instance.
        installed = createViewIntent("track.kml").resolveActivity(packageManager) != null;
    }

    public boolean isInstalled() {
        return installed;
    }

    /**
     * Returns null when no activity accepts the intent.
     */
    public Intent createKmlIntent(String file) {
        Intent intent = createViewIntent(file);
        return intent.resolveActivity(packageManager) != null ? intent : null;
    }

    protected Intent createViewIntent(String file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // An explicit MIME type is set, so resolution does not depend on the file's extension.
        intent.setDataAndType(Uri.fromFile(new File(file)), KML_TYPE);
        return intent;
    }
}
