/*
 * Subscriber callback through which a provider reports its state and its positions.
 */
package unnamed;

/**
 * Receives provider status changes and every new position, together with its speed in m/s and
 * bearing in radians.
 */
public interface PositionListener {
  void onStateChanged(LocationState state);
  void onLocation(TimedPose location, float speed, float bearing);
}
