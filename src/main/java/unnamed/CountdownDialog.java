/*
 * Counts down from three seconds and then runs a reset unless the user stops it. A Timer ticks
 * once a second on its own thread, and CountdownTimerTask passes each tick as a message to
 * CountdownHandler, which runs on the thread that built the dialog. The yes button or a tap on the
 * number resets at once, while cancel, back or a touch outside stop the countdown with no reset.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.Timer;

import ru.dranotra.agroslalom.R;

public class CountdownDialog extends Dialog implements View.OnClickListener
{
	int secondsLeft = 3;
	public Activity activity;
	TextView countdownText;
	final ResetCallback listener;
	final Timer timer = new Timer();
	final Handler handler;
	public CountdownDialog(Activity activity_, final ResetCallback listener_)
	{
		super(activity_);
		listener = listener_;
		activity = activity_;
		handler = new CountdownHandler(this);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View layout = inflater.inflate(R.layout.reset_dialog, null);
		layout.setBackgroundColor(ThemeHelper.getColor(activity, ColorRole.BACKGROUND));
		setContentView(layout);
		countdownText = (TextView) findViewById(R.id.timer_text);
		countdownText.setOnClickListener(this);
		findViewById(R.id.reset_yes).setOnClickListener(this);
		findViewById(R.id.field_area_cancel).setOnClickListener(this);
		countdownText.setText(String.format("%d", secondsLeft));
		// The first tick comes after one second: 3 shows for a second, the ticks show 2 and then
		// 1, and the third tick reaches 0 and resets.
		timer.schedule(new CountdownTimerTask(this), 1000, 1000);
	}

	@Override
	public void onClick(final View view_)
	{
		switch(view_.getId())
		{
			// The reset_yes and timer_text cases fall through into the cancel case after onReset,
			// so all three buttons stop the timer and dismiss the dialog.
			case R.id.reset_yes:
			case R.id.timer_text:
				listener.onReset();
			case R.id.field_area_cancel:
				timer.cancel();
				// Setting a large count means a tick message already queued before timer.cancel
				// only decrements the count and updates the text; it cannot reach zero and reset
				// again.
				secondsLeft = 2010 * 50;
				dismiss();
				break;
			default:
				break;
		}
	}

	@Override
	public void cancel()
	{
		// The back key or a touch outside closes the dialog without a reset, as the cancel button does.
		timer.cancel();
		secondsLeft = 2010 * 50;
		super.cancel();
	}
}
