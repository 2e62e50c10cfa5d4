package unnamed;

import ru.dranotra.agroslalom.activities.PointsListActivity;

/**
 * Выполняется в потоке Handler и обновляет список точек.
 * 
 */
class ActivityRefreshRunnable implements Runnable {
	final PointsListRefreshTask	timerTask;

	ActivityRefreshRunnable(PointsListRefreshTask timerTask) {
		this.timerTask = timerTask;
	}
	
	@Override
	public void run() {
		// Runs on the handler's thread, posted by the timer task that holds the activity.
		PointsListActivity.refreshList(timerTask.activity);
	}

}
