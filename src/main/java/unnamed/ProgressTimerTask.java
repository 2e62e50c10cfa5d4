/*
 * Sets the fill progress to the time since the press divided by 1000 ms, so 450 ms gives 0.45. It
 * caps the value at 1 and stops the timer there. It updates the shape on the timer thread, then
 * posts the redraw through the handler.
 */
package unnamed;

import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

class ProgressTimerTask extends TimerTask {
    final ButtonPressHandler owner;
    final Timer timer;
    final Handler handler;
    final ShapeDrawable drawable;

    ProgressTimerTask(ButtonPressHandler owner, Timer timer, Handler handler, ShapeDrawable drawable) {
        this.owner = owner;
        this.timer = timer;
        this.handler = handler;
        this.drawable = drawable;
    }

    @Override
    public void run() {
        owner.progress = (System.currentTimeMillis() - owner.pressTime) / 1000.0f;
        if (owner.progress >= 1.0f) {
            owner.progress = 1.0f;
            timer.cancel();
        }
        owner.animShape.updateProgress(owner.progress);
        handler.post(new InvalidateTask(this));
    }
}
