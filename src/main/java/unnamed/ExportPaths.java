/*
 * Works out where exports go: a directory named by the export_device and export_path preferences.
 * These default to a storage directory found by comparing fingerprints and to AgroSlalomTracks.
 * Missing defaults are written back, so the first result is kept for later calls.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class ExportPaths {
    public static File getExportFile(Context context, String filename) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Computed on every call, even when a stored device leaves it unused.
        File distinctPath = ExportPaths.findDistinctDirectory(Environment.getExternalStorageDirectory());
        boolean deviceMissing = false, pathMissing = false;

        String device = preferences.getString("export_device", distinctPath.getAbsolutePath());
        String path = preferences.getString("export_path", "AgroSlalomTracks");
        deviceMissing = !preferences.contains("export_device");
        pathMissing = !preferences.contains("export_path");

        File deviceFile = new File(device, path);
        File exportFile = null;
        if (deviceMissing || pathMissing)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (deviceMissing)
                editor.putString("export_device", device);
            if (pathMissing)
                editor.putString("export_path", path);
            editor.commit();
        }

        // A null filename returns the export directory itself; nothing here creates that
        // directory.
        if(filename == null)
            exportFile = deviceFile;
        else
            exportFile = new File(deviceFile, filename);

        return exportFile;
    }

    /**
     * Looks among the entries of file's parent for a readable directory whose fingerprint differs
     * from file's, and returns the first one the listing yields. If none is found, it retries from
     * the parent while the parent's path splits into more than two parts. For example,
     * /storage/emulated gives three parts and recurses, while /mnt gives two and stops; otherwise
     * file itself is returned.
     */
    public static File findDistinctDirectory(File file) {
        File result = file;
        File parent = file.getParentFile();
        File[] files = parent.listFiles();

        if ((files == null)||(files.length == 0))
            return result;

        for(File f: files) {
            if (!f.canRead())
                continue;

            boolean sameFingerprint = ExportPaths.fingerprint(f) == ExportPaths.fingerprint(file);
            boolean isDir = f.isDirectory();
            if (!sameFingerprint && isDir) {
                return f;
            }
        }

        // for /mnt/external_sd/Android/com.game.asd/files/ format
        // if root has no distinct device, then parent should
        String []pathParents = parent.getAbsolutePath().split(File.separator);
        if (pathParents.length > 2) {
            return ExportPaths.findDistinctDirectory(parent);
        }

        return result;
    }
    /**
     * Hashes the total and usable space together with child names and plain file sizes, so
     * directories on different volumes or with different contents usually differ.
     */
    private static int fingerprint(File file) {
        StringBuilder builder = new StringBuilder();
        builder.append(file.getTotalSpace());
        builder.append(file.getUsableSpace());
        File[] list = file.listFiles();
        // plain files have no listing
        if (list != null) {
            for(File f: list) {
                builder.append(f.getName());
                if(f.isFile())
                    builder.append(f.length());
            }
        }
        return builder.toString().hashCode();
    }


}
