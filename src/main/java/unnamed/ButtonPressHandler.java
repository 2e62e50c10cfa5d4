/*
 * Turns pressed and released readings, from pose events or from touches on a button, into click
 * and long-click callbacks through a four-state machine. A press counts only after a released
 * reading has been seen. A press held for 200 ms starts a fill animation on the target, a release
 * before 1000 ms gives a click, and a press held to 1000 ms gives a long click.
 * ButtonTouchListener writes the shared pressed flag, which blocks pose events during a touch, and
 * the timer task reads pressTime and writes progress for the fill shapes.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import ru.dranotra.agroslalom.widgets.StylableImageButton;

public class ButtonPressHandler {
    ViewTarget target;
    PressFillShape animShape;
    /**
     * True while a touch on the button is in progress; ButtonTouchListener writes it.
     */
    boolean pressed = false;
    PressState state = PressState.WAITING_RELEASE;
    long pressTime = 0;
    float progress = 0;
    View.OnLongClickListener longClickListener;
    View.OnClickListener clickListener;
    final Context context;

    public ButtonPressHandler(Context context) {
        this.context = context;
    }

    /**
     * Steps to the next constant in declaration order; handlePress calls it only from the first
     * three states, so the index stays in range there.
     */
    protected void advanceState() {
        int val = state.ordinal() + 1;
        if (val >= PressState.values().length)
            state = PressState.WAITING_RELEASE;
        state = PressState.values()[val];
    }

    /**
     * Goes back to WAITING_RELEASE, so a button still held after a click must be released before a
     * new press counts.
     */
    protected void reset() {
        state = PressState.WAITING_RELEASE;
        pressTime = 0;
    }

    /**
     * A plain view gets a left-to-right fill and no touch listener, so only handleEvent or
     * handlePress drive it.
     */
    public void setViewTarget(View view) {
        target = new ViewTarget(this, view);
        animShape = new PressFillWidthShape(this);
    }

    public void setButtonTarget(StylableImageButton button) {
        if (button == null) {
            target = null;
            animShape = null;
        } else {
            target = new ButtonTarget(this, button);
            animShape = new PressFillShape(this);
            button.setOnTouchListener(new ButtonTouchListener(this));
        }
    }

    public void setOnLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void handleEvent(TimedPose pose) {
        // The bit with value 2 of the pose flags is the pressed signal.
        boolean isPressed = (pose.getFlags() & 2L) != 0L;

        // Wait until on screen handling will end
        if (pressed)
            return;

        handlePress(isPressed);
    }

    public void handlePress(boolean isPressed) {
        // Without a target the listeners get no view, and there is no fill to clear.
        View view = target != null ? target.getView() : null;
        switch (state) {
            case WAITING_RELEASE:
                if (!isPressed)
                    advanceState();
                break;
            case WAITING_PRESS:
                if (isPressed) {
                    pressTime = System.currentTimeMillis();
                    advanceState();
                }
                break;
            case BUTTON_PRESSED:
                if (!isPressed) {
                    // simple click
                    if (clickListener != null)
                        clickListener.onClick(view);
                    reset();
                } else if (System.currentTimeMillis() - pressTime >= 200) {
                    if (target != null) {
                        ShapeDrawable shapeDrawable = new ShapeDrawable(animShape);
                        shapeDrawable.setAlpha(96);
                        shapeDrawable.getPaint().setColor(ThemeHelper.getColor(context, ColorRole.FOREGROUND));
                        progress = 0;
                        animShape.resize(target.getWidth(), target.getHeight());
                        target.setBackground(shapeDrawable);
                        animShape.updateProgress(progress);
                        final Timer progressTimer = new Timer();
                        final Handler handler = new Handler();
                        TimerTask progressTimerTask = new ProgressTimerTask(this, progressTimer, handler, shapeDrawable);
                        // Ticks every 25 ms from now, on the timer's own thread.
                        progressTimer.schedule(progressTimerTask, 0, 25);
                    }
                    advanceState();
                }
                break;
            case ANIMATION_STARTED:
                if (!isPressed) {
                    if (clickListener != null)
                        clickListener.onClick(view);
                    if (target != null)
                        target.setBackground(null);
                    reset();
                } else if (System.currentTimeMillis() - pressTime >= 1000) {
                    if (longClickListener != null)
                        longClickListener.onLongClick(view);
                    if (target != null)
                        target.setBackground(null);
                    reset();
                }
                break;
            default:
                reset();
                break;
        }
    }


}
