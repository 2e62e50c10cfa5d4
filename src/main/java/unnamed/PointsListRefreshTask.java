/*
 * On each timer tick, posts a point-list refresh to the given Handler, so the refresh runs on that
 * handler's thread rather than on the timer thread.
 */
package unnamed;

import android.os.Handler;

import java.util.TimerTask;

import ru.dranotra.agroslalom.activities.PointsListActivity;

/**
 * Задача таймера, которая передает обновление списка точек в поток Handler.
 * 
 */
public class PointsListRefreshTask extends TimerTask {

	final PointsListActivity activity;
	final Handler handler;

	public PointsListRefreshTask(PointsListActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	public void run() {
		handler.post(new ActivityRefreshRunnable(this));
	}

}
