/*
 * Clears the FieldListActivity header text on the UI thread, reaching the activity through the
 * task's ExportTask owner.
 */
package unnamed;

import ru.dranotra.agroslalom.activities.FieldListActivity;

class ClearTextRunnable implements Runnable
{
	final ClearTextTimerTask task;

	ClearTextRunnable(final ClearTextTimerTask task_)
	{
		task = task_;
	}

	@Override
	public void run()
	{
		FieldListActivity.getHeaderText(task.owner.activity).setText("");
	}
}
