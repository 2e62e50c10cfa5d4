package unnamed;

/**
 * Receives the area a TrackSampler estimated, in hectares.
 */
public interface AreaListener {
    void onProgress(float area);
}
