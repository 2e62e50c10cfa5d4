/*
 * A callback handed the detector so it can read rotation and scale; the detector ignores the
 * returned boolean.
 */
package unnamed;

public interface GestureListener {

    boolean onGesture(TwoFingerGestureDetector detector);
}
