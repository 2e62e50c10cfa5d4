/*
 * Copies one file to a file path or into an existing directory. It reports failure as false, with
 * a reason kept per thread for getLastError and showLastError.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.dranotra.agroslalom.R;

public class FileCopier {
    /**
     * Holds one message per thread, so copies on other threads do not overwrite it; it is null on
     * a thread that never copied.
     */
    final static ThreadLocal lastError = new ThreadLocal();

    public static boolean copyFile(File src, File dst) {
        return copyFileOverwrite(src, dst, false);
    }

    public static boolean copyFileOverwrite(File src, File dst, boolean overwrite) {
        lastError.set("");
        if (!src.exists()) {
            lastError.set("Source file not found");
            return false;
        }
        else if (src.isDirectory()) {
            lastError.set("Source file is a directory");
            return false;
        }
        // A destination that is an existing directory takes the source's name; for example,
        // /a/t.kml copied into /b becomes /b/t.kml. The overwrite check then applies to that path.
        if (dst.isDirectory()) {
            if (dst.exists())
                dst = new File(dst, src.getName());
            else {
                lastError.set("Destination directory doesn't exists");
                return false;
            }
        }
        if (!overwrite && dst.exists()) {
            lastError.set("Destination file exists");
            return false;
        }
        // An existing directory reaches this check only when overwrite is true, because otherwise
        // the existence check above has already failed.
        if (dst.isDirectory()) {
            lastError.set("Destination is a directory");
            return false;
        }

        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            // Copies in 1 KB chunks until read reports the end of the file.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
        catch (IOException e) {
            lastError.set(e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    public static String getLastError() {
        return (String)lastError.get();
    }

    /**
     * Shows the calling thread's last message.
     */
    public static void showLastError(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.copy_error));
        builder.setMessage(getLastError());
        builder.show();
    }
}
