/*
 * Timer-thread tick that posts an empty message so the countdown logic runs on the handler's
 * thread.
 */
package unnamed;

import java.util.TimerTask;

class CountdownTimerTask extends TimerTask
{
	final CountdownDialog owner;

	CountdownTimerTask(CountdownDialog owner_)
	{
		owner = owner_;
	}

	@Override
	public void run()
	{
		owner.handler.sendEmptyMessage(0);
	}
}
