/*
 * Result of a chooser: either a picked file, or onCancel when none was picked.
 */
package unnamed;

import java.io.File;

/**
 * Answer of the FileChooser.
 */
public interface FileCallback {
    void onFileSelected(File file);

    void onCancel();
}
