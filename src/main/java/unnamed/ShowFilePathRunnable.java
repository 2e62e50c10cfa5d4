/*
 * Runnable that shows the exported file's path through the export task's activity.
 */
package unnamed;

import java.io.File;

import ru.dranotra.agroslalom.activities.FieldListActivity;

/**
 * Shows the absolute path of the exported file as a message; it is posted to the UI thread.
 */
class ShowFilePathRunnable implements Runnable
	{
		final ExportTask owner;
		final File file;
		ShowFilePathRunnable(final ExportTask owner_, final File file_)
		{
			owner = owner_;
			file = file_;
		}

		@Override
		public void run()
		{
			// getAbsolutePath gives the full location even when the file was built from a relative
			// path.
			FieldListActivity.showMessage(owner.activity, file.getAbsolutePath());
		}
	}
