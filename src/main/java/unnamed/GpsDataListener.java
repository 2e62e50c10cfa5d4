/*
 * Callback contract for a receiver decoder: onGpsData delivers each fix, and onReceiverStatus
 * delivers the receiver's quality figures.
 */
package unnamed;

/**
 * Receives what the receiver module decodes: the receiver status (satellites used, dilution of
 * precision, accuracy) and each fix.
 */
public interface GpsDataListener {
    void onGpsData(int week, int ms, long flags,
                   double longitude, double latitude, float altitude, float bearing, float speed);

    void onReceiverStatus(int satellites, float dop, float accuracy);
}
