/*
 * Callback for a tapped track sample with its speed and bearing; null position means nothing was
 * found.
 */
package unnamed;

public interface SelectPointListener {
    void onPointSelected(TimedPose position, float speed, float bearing);
}
