/*
 * Handles each tick on the handler's thread: counts secondsLeft down and shows it, and once the
 * count drops below 1 it stops the timer, parks the count high, resets and dismisses.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

class CountdownHandler extends Handler
{
	final CountdownDialog owner;

	CountdownHandler(CountdownDialog owner_)
	{
		owner = owner_;
	}

	@Override
	public void handleMessage(Message msg)
	{
		owner.secondsLeft--;
		if(owner.secondsLeft < 1)
		{
			owner.timer.cancel();
			owner.secondsLeft = 2010 * 50;
			owner.listener.onReset();
			owner.dismiss();
		}
		else
		{
			owner.countdownText.setText(String.format("%d", owner.secondsLeft));
		}
	}
}
