package unnamed;

import java.io.File;

/**
 * Answer of the DatabaseImporter file chooser.
 */
public interface FileCallback {
    void onFileSelected(File file);

    void onCancel();
}
