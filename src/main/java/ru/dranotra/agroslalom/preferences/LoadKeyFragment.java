/*
 * Fragment that opens a file chooser as soon as it is created, listing the .ask files of the
 * export directory under the load-key header title.
 */
package ru.dranotra.agroslalom.preferences;

import android.app.Fragment;
import android.os.Bundle;

import ru.dranotra.agroslalom.R;

import unnamed.FileChooser;
import unnamed.ExportPaths;
import unnamed.KeyLoadHandler;

/**
 * Settings header that lets the user choose a key file from the export directory and hands it
 * to KeyLoadHandler.
 */
public class LoadKeyFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The chooser's answer, either a picked file or a cancel, goes to a KeyLoadHandler that is
        // given this fragment.
        new FileChooser(getActivity(), new KeyLoadHandler(this)).start(
                getString(R.string.pref_header_load_key), ExportPaths.getExportFile(getActivity(), null), "ask");
    }
}
