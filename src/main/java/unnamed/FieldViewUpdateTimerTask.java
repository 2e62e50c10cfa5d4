/*
 * Timer callback that moves each periodic refresh of FieldViewActivity onto its UI thread, where
 * FieldViewUpdateRunnable updates the title and the map.
 */
package unnamed;

import java.util.TimerTask;

import ru.dranotra.agroslalom.activities.FieldViewActivity;

public class FieldViewUpdateTimerTask extends TimerTask
{
	final FieldViewActivity activity;

	public FieldViewUpdateTimerTask(final FieldViewActivity activity_)
	{
		activity = activity_;
	}

	@Override
	public void run()
	{
		activity.runOnUiThread(new FieldViewUpdateRunnable(this));
	}
}
