package unnamed;

/**
 * Receives provider status changes and every new position, together with two float values.
 */
public interface LocationListener2 {
  void onStateChanged(LocationState state);
  void onLocation(TimedPose location, float x, float y);
}
