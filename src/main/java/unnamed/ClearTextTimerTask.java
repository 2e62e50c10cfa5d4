/*
 * Timer callback that hops from the Timer's thread to the activity's UI thread so the header text
 * can be cleared there.
 */
package unnamed;

import java.util.TimerTask;

class ClearTextTimerTask extends TimerTask
{
	final ExportTask owner;

	ClearTextTimerTask(final ExportTask owner_)
	{
		owner = owner_;
	}

	@Override
	public void run()
	{
		owner.activity.runOnUiThread(new ClearTextRunnable(this));
	}
}
