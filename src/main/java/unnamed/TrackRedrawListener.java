package unnamed;

/**
 * Persists the track through notifyTrackChanged whenever smoothing reports its area. The area
 * itself is ignored.
 */
class TrackRedrawListener implements AreaListener {
    final RecordedTrack track;

    TrackRedrawListener(final RecordedTrack track) {
        this.track = track;
    }

    @Override
    public void onAreaEstimated(final float area) {
        this.track.notifyTrackChanged();
    }
}
