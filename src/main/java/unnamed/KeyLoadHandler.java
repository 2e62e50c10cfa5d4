/*
 * Handles the result of a file choice for LoadKeyFragment. A chosen file goes to MainActivity as a
 * VIEW intent with its file URI, clearing the activities above it. The fragment's activity is
 * finished and AgroslalomService is restarted. Cancelling only finishes the activity.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import ru.dranotra.agroslalom.AgroslalomService;
import ru.dranotra.agroslalom.activities.MainActivity;
import ru.dranotra.agroslalom.preferences.LoadKeyFragment;

public class KeyLoadHandler implements FileCallback {
    final LoadKeyFragment fragment;

    public KeyLoadHandler(LoadKeyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFileSelected(File file) {
        Uri uri = Uri.fromFile(file);
        final Intent keyIntent = new Intent(Intent.ACTION_VIEW, uri);
        keyIntent.setClass(fragment.getActivity(), MainActivity.class);
        keyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fragment.getActivity().finish();
        fragment.startActivity(keyIntent);
        AgroslalomService.restart(fragment.getActivity());
    }

    @Override
    public void onCancel() {
        fragment.getActivity().finish();
    }
}
