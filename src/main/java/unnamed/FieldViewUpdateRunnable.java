/*
 * UI-thread step of the periodic field-view refresh: if the activity's map view exists, it updates
 * the title and refreshes the selected points; otherwise it does nothing.
 */
package unnamed;

import ru.dranotra.agroslalom.activities.FieldViewActivity;

class FieldViewUpdateRunnable implements Runnable
	{
		final FieldViewUpdateTimerTask task;

		FieldViewUpdateRunnable(final FieldViewUpdateTimerTask task_)
		{
			task = task_;
		}

		@Override
		public void run()
		{
			if(FieldViewActivity.getMapView(task.activity) != null)
			{
				task.activity.updateTitle();
				FieldViewActivity.getMapView(task.activity).refreshSelectPoints();
			}
		}
	}
