/*
 * Turns two-pointer touch events into the rotation and scale between consecutive events and
 * reports them to a GestureListener. Each event takes the vector from pointer 0 to pointer 1. The
 * first two-pointer event only records that vector; later events compare it with the previous one.
 * Any event with a different pointer count ends the gesture, so the next two-pointer event starts
 * fresh.
 */
package unnamed;

import android.view.MotionEvent;

public class TwoFingerGestureDetector {
    final Vector2 previous = new Vector2();
    final Vector2 current = new Vector2();
    boolean gestureStarted = false;

    final GestureListener listener;
    float rotation = 0.f;
    float scale = 0.f;

    public TwoFingerGestureDetector(GestureListener listener) {
        this.listener = listener;
    }

    public boolean handleTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (event.getPointerCount() == 2) {
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            event.getPointerCoords(1, coords);
            current.set(coords.x, coords.y);
            event.getPointerCoords(0, coords);
            current.subtract(new Vector2(coords.x, coords.y));
            // if just started, don't calculate
            if (gestureStarted) {
                final float length = current.length();
                final float pLength = previous.length();
                // When the pointers coincide, a zero length would divide by zero, so the
                // calculation is skipped but the event still counts as handled.
                if (pLength > 0 && length > 0) {
                    // rotation angle
                    final float dot = current.dot(previous);
                    final float sign = previous.getX() * current.getY() - previous.getY() * current.getX();
                    // The acos of the normalized dot product, clamped to [-1, 1] against rounding,
                    // gives the unsigned angle, and the cross product's sign picks the direction;
                    // for example, previous (1,0) and current (0,1) give dot 0, cross 1 and
                    // rotation −π/2.
                    rotation = (sign < 0 ? 1.0f : -1.0f) * (float) Math.acos(Math.max(Math.min(dot / (length * pLength), 1), -1));
                    // zoom factor
                    scale = previous.length() / current.length();
                    // The listener is skipped when nothing changed.
                    if (rotation != 0 || scale != 1.0f) {
                        listener.onGesture(this);
                    }
                }
                handled = true;
            } else {
                gestureStarted = true;
            }
            previous.set(current);
        } else {
            gestureStarted = false;
        }
        return handled;
    }

    public float getScale() {

        return scale;
    }

    public float getRotation() {

        return rotation;
    }
}
