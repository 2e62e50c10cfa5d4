/*
 * Forwards a file chosen in a file picker to the new-field activity for loading; cancelling the
 * picker does nothing.
 */
package unnamed;

import java.io.File;

import ru.dranotra.agroslalom.activities.NewFieldActivity;

public class FileListener
        implements FileCallback
{
    final NewFieldActivity activity;

    public FileListener(NewFieldActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFileSelected(File file) {

        activity.loadFieldFile(file);
    }

    @Override
    public void onCancel() {

    }

}
