/*
 * Single-method callback; the estimate arrives as a bare float with no other data.
 */
package unnamed;

/**
 * Receives the area a TrackSampler estimated, in hectares.
 */
public interface AreaListener {
    void onAreaEstimated(float area);
}
