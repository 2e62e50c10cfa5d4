/*
 * Feeds touches on the button into ButtonPressHandler: it keeps the owner's pressed flag in step
 * with the finger and passes that flag to handlePress on every event. While the button is pressed,
 * delayed tasks at 200 and 1000 ms call handlePress again, so the time thresholds fire without new
 * touch events. When it is not pressed, those tasks are removed.
 */
package unnamed;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

class ButtonTouchListener implements View.OnTouchListener {
    final ButtonPressHandler owner;
    final MotionEvent.PointerCoords startCoords;
    final MotionEvent.PointerCoords currentCoords;
    final Handler handler;
    Runnable shortPressTask;
    Runnable longPressTask;

    ButtonTouchListener(ButtonPressHandler owner) {
        this.owner = owner;
        startCoords = new MotionEvent.PointerCoords();
        currentCoords = new MotionEvent.PointerCoords();
        handler = new Handler();
        shortPressTask = new ShortPressTask(this);
        longPressTask = new LongPressTask(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            owner.pressed = true;
            if (motionEvent.getPointerCount() >= 1)
                motionEvent.getPointerCoords(0, startCoords);
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            if (motionEvent.getPointerCount() >= 1) {
                motionEvent.getPointerCoords(0, currentCoords);
                // A move of 10 px or less on both axes leaves pressed as it was. Beyond that,
                // pressed follows whether the finger is strictly inside the view; for example, x
                // of 105 on a 100 px wide view clears it.
                if (Math.abs(currentCoords.x - startCoords.x) > 10 ||
                    Math.abs(currentCoords.y - startCoords.y) > 10) {
                    boolean inRange = 0 < currentCoords.x && currentCoords.x < view.getWidth();
                    inRange = inRange && 0 < currentCoords.y && currentCoords.y < view.getHeight();
                    owner.pressed = inRange;
                }
            } else
                owner.pressed = false;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP)
            owner.pressed = false;
        // A cancelled gesture ends the press without a click, and its fill is cleared.
        if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            owner.pressed = false;
            owner.reset();
            if (owner.target != null)
                owner.target.setBackground(null);
        }

        // This runs after every event, so each MOVE while held posts the tasks again, and
        // removeCallbacks drops every pending copy.
        if (owner.pressed) {
            handler.postDelayed(shortPressTask, 200);
            handler.postDelayed(longPressTask, 1000);
        }
        else {
            handler.removeCallbacks(shortPressTask);
            handler.removeCallbacks(longPressTask);
        }

        owner.handlePress(owner.pressed);
        // Every event is consumed.
        return true;
    }
}
