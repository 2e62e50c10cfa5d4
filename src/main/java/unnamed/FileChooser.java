/*
 * Fills the files list first and then shows the names at the same indexes, so onClick can map a
 * tapped row back to its File. The list is refilled by each start.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.dranotra.agroslalom.R;

/**
 * File chooser: lists the files of one directory with the given extensions in a dialog and hands
 * the chosen one to the callback; cancelling calls its onCancel.
 */
public class FileChooser implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	final Context context;
	final FileCallback callback;
	final List<File> files = new ArrayList<File>();

	public FileChooser(Context context, FileCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void start(String title, File dir, String... extensions) {
		files.clear();
		// listFiles returns null when dir is missing or not a directory, and the dialog then opens
		// with no items.
		File[] all = dir.listFiles();
		if (all != null) {
			for (File file : all) {
				for (String extension : extensions) {
					// Matching ignores case, so "KEY.ASK" matches "ask". Directories are skipped
					// even with a matching name, and break keeps a file from being added once per
					// extension.
					if (file.isFile() && file.getName().toLowerCase().endsWith("." + extension.toLowerCase())) {
						files.add(file);
						break;
					}
				}
			}
		}
		// The list is sorted before the names are taken, so names[i] always belongs to
		// files.get(i).
		Collections.sort(files);
		String[] names = new String[files.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = files.get(i).getName();
		}
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setItems(names, this)
				.setNegativeButton(context.getString(R.string.cancel_button), this)
				.setOnCancelListener(this)
				.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Rows give an index of 0 or more, while the Cancel button gives a negative constant and
		// is treated like the back key through onCancel.
		if (which >= 0) {
			callback.onFileSelected(files.get(which));
		} else {
			callback.onCancel();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		callback.onCancel();
	}
}
