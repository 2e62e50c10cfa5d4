package unnamed;

/**
 * Persists the track through notifyTrackChanged whenever smoothing reports progress. The progress
 * value itself is ignored.
 */
class TrackRedrawListener implements AreaListener {
    final RecordedTrack track;

    TrackRedrawListener(final RecordedTrack track) {
        this.track = track;
    }

    @Override
    public void onProgress(final float n) {
        this.track.notifyTrackChanged();
    }
}
