/*
 * Holds one recorded field track. Its named baselines (segments) are persisted through FieldDao,
 * and a TrackBuffer keeps every timed sample. An optional TrackSampler smooths samples into
 * rawPoints and estimates the area. addSample always feeds the history, and feeds the sampler only
 * while smoothing runs. The sampler reports back through onAreaEstimated, which adopts its points
 * and releases it. Positions are projected into a planar frame whose origin is fallbackLocation.
 * Centre and spans are computed once, lazily, from rawPoints or sampled history. findLastLocation
 * walks the history backwards to choose a resume position.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.dranotra.agroslalom.R;

public class RecordedTrack implements AreaListener {
    TrackSampler sampler;
    private String name;
    private final float lineWidth;
    private final Route fallbackLocation;
    private final TrackBuffer sampleHistory;
    private final FieldDao fieldStore;
    private final long trackId;
    private TrackMode trackMode;
    private float tolerance;
    private float estimatedArea;
    private List segments;
    List rawPoints;
    private long firstTimestamp;
    private long lastTimestamp;
    double centerX;
    double centerY;
    double spanX;
    double spanY;
    /**
     * Once true it is never reset, so the bounds stay as first computed even after more samples or
     * new raw points.
     */
    boolean statsComputed;
    /**
     * Called at most once by onAreaEstimated, which then clears it.
     */
    AreaListener completionListener;
    final Projection projection;
    BaselineTracker baselineTracker;

    public RecordedTrack(final long trackId, final String name, final Route fallbackLocation, final float estimatedArea, final TrackMode trackMode, final float tolerance, final FieldDao fieldStore) {
        this.name = "default";
        this.lineWidth = 3.0f;
        this.segments = new ArrayList();
        this.rawPoints = new ArrayList();
        this.firstTimestamp = 0L;
        this.lastTimestamp = 0L;
        this.statsComputed = false;
        this.baselineTracker = null;
        this.trackId = trackId;
        this.name = name;
        this.fallbackLocation = fallbackLocation;
        this.estimatedArea = estimatedArea;
        this.trackMode = trackMode;
        this.tolerance = tolerance;
        this.sampleHistory = new TrackBuffer(fallbackLocation);
        this.fieldStore = fieldStore;
        this.projection = new Projection(CrsFactory.create("WGS 84"));
        // All projected coordinates in this class are relative to fallbackLocation.
        this.projection.setOrigin(fallbackLocation);
    }

    /**
     * Produces "treated/estimated unit", with the unit text taken from resources and a zero
     * estimated shown as "-". For example, 4 and 12.6 give "4.0/13 unit".
     */
    public static String formatArea(final Context context, final float treated, final float estimated) {
        final String unit = context.getString(R.string.units);
        String estimatedText;
        // Only exactly zero shows as "-". Any tiny nonzero value is formatted.
        if (estimated == 0.0f) {
            estimatedText = "-";
        }
        else {
            estimatedText = formatNumber(estimated);
        }
        return formatNumber(treated) + "/" + estimatedText + " " + unit;
    }
    
    public static String formatNumber(final float n) {
        // Below 10 one decimal is shown, otherwise none. 9.96 still takes this branch and prints
        // "10.0". Both formats use the default locale's decimal separator.
        if (n < 10.0f) {
            return String.format("%.1f", n);
        }
        return String.format("%.0f", n);
    }
    
    public static String formatTimestamp(final long timeInMillis) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        // MONTH is zero-based, hence +1; the fields are in the device time zone.
        return String.format("%4d-%02d-%02d %02d:%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }
    
    public String getName() {
        return this.name;
    }
    
    public long getId() {
        return this.trackId;
    }
    
    /**
     * Renaming persists immediately through fieldStore.
     */
    public void setName(final String name) {
        this.name = name;
        this.fieldStore.updateField(this);
    }
    
    /**
     * On an empty list the baseline is appended whatever requested is. Otherwise requested is
     * clamped (size 3, requested = 7 gives index 2), and the old segment's baseline row is deleted
     * before it is replaced.
     */
    public void replaceSegment(final Baseline baseline, final int requested) {
        if (this.segments.size() == 0) {
            this.segments.add(baseline);
            return;
        }
        // clamp the index into the existing range
        final int index = Math.min(this.segments.size() - 1, Math.max(0, requested));
        // The old baseline's row is deleted before the list slot is overwritten, so it can still
        // be read here.
        this.fieldStore.deleteBaseline(((Baseline)this.segments.get(index)).getSegmentId());
        this.segments.set(index, baseline);
    }
    
    public void addSegment(final Baseline baseline) {
        // Appends only. Nothing is written to fieldStore here.
        this.segments.add(baseline);
    }
    
    public List getSegments() {
        return this.segments;
    }
    
    public void removeSegment(final int index) {
        // Out-of-range indices are ignored without deleting anything.
        if (index >= 0 && index < this.segments.size()) {
            this.fieldStore.deleteBaseline(((Baseline)this.segments.get(index)).getSegmentId());
            this.segments.remove(index);
        }
    }
    
    public Route getFallbackLocation() {
        return this.fallbackLocation;
    }
    
    public void addSample(final TimedPose timedPose) {
        // The history gets every sample. Timestamps are tracked only while a sampler runs.
        this.sampleHistory.addPoint(timedPose);
        if (this.sampler != null) {
            // 0 means unset, so the first sample seen while smoothing sets it.
            if (this.firstTimestamp == 0L) {
                this.firstTimestamp = timedPose.getTimestamp();
            }
            this.lastTimestamp = timedPose.getTimestamp();
            this.sampler.addSample(timedPose);
        }
    }
    
    /**
     * Sampler callback: adopts the smoothed points, notifies the completion listener once and
     * drops the sampler, so a later startSmoothing can run only while the estimated area is still 0.
     */
    @Override
    public void onAreaEstimated(final float area) {
        this.estimatedArea = area;
        // Requires a running sampler. It is read here, before the field is cleared below.
        this.rawPoints = this.sampler.getPoints();
        if (this.completionListener != null) {
            this.completionListener.onAreaEstimated(area);
            this.completionListener = null;
        }
        // After this, isSmoothing returns false and startSmoothing can run again if the area is
        // still 0.
        this.sampler = null;
    }
    
    public void setRedrawOnUpdate(final boolean redraw) {
        TrackRedrawListener trackRedrawListener = null;
        if (redraw) {
            // With redraw false, null is passed and completion notifies nobody.
            trackRedrawListener = new TrackRedrawListener(this);
        }
        this.startSmoothing(trackRedrawListener);
    }
    
    public void startSmoothing(final AreaListener completionListener) {
        // Smoothing starts only with no sampler running, a zero estimated area and a mode other than
        // MANUAL. Otherwise the listener is not stored and never called.
        if (this.sampler == null && this.estimatedArea == 0.0f && this.trackMode != TrackMode.MANUAL) {
            this.completionListener = completionListener;
            this.sampler = new TrackSampler();
            this.sampler.setListener(this);
            SamplingMode samplingMode = SamplingMode.MODE_ALLTRACK;
            // Left unlimited for ALL_TRACK and ALL_BORDERS.
            int maxPoints = Integer.MAX_VALUE;
            switch (trackMode) {
            // MANUAL would land here, but the guard above already excludes it.
            default:
                break;
            case ALL_TRACK: {
                samplingMode = SamplingMode.MODE_ALLTRACK;
                break;
            }
            case BORDERS_2: {
                samplingMode = SamplingMode.MODE_THREATED;
                maxPoints = 2;
                break;
            }
            case BORDERS_3: {
                samplingMode = SamplingMode.MODE_THREATED;
                maxPoints = 3;
                break;
            }
            case BORDERS_4: {
                samplingMode = SamplingMode.MODE_THREATED;
                maxPoints = 4;
                break;
            }
            case ALL_BORDERS: {
                samplingMode = SamplingMode.MODE_THREATED;
                break;
            }
            }
            this.sampler.start(samplingMode, this.tolerance, maxPoints);
        }
    }
    
    public void setAreaListener(final AreaListener completionListener) {
        // Replaces the listener without starting smoothing. onAreaEstimated still calls it only
        // once.
        this.completionListener = completionListener;
    }

    public void stopSmoothing() {
        if (this.sampler != null) {
            this.sampler.stop();
            this.sampler = null;
        }
    }
    
    public boolean isSmoothing() {
        return this.sampler != null;
    }
    
    public float getTreatedArea() {
        return (float)this.sampleHistory.getTreatedArea();
    }
    
    public float getEstimatedArea() {
        return this.estimatedArea;
    }
    
    public long getFirstTimestamp() {
        return this.firstTimestamp;
    }
    
    public long getLastTimestamp() {
        return this.lastTimestamp;
    }
    
    public void setTimestamps(final long firstTimestamp, final long lastTimestamp) {
        this.firstTimestamp = firstTimestamp;
        this.lastTimestamp = lastTimestamp;
    }
    
    public TrackMode getMode() {
        return this.trackMode;
    }
    
    public float getTolerance() {
        return this.tolerance;
    }
    
    public List getRawPoints() {
        return this.rawPoints;
    }
    
    public TrackBuffer getSampleHistory() {
        return this.sampleHistory;
    }
    
    protected void notifyTrackChanged() {
        this.fieldStore.updateField(this);
    }
    
    public BaselineTracker getBaselineTracker() {
        return this.baselineTracker;
    }
    
    public void initBaselineTracker(final Context context) {
        // Receives the list returned by getSegments, which is the same object this class changes.
        // No copy is made here.
        this.baselineTracker = new BaselineTracker(context, this.getSegments());
    }
    
    /**
     * Needs at least two samples. The time bound is the baseline tracker's latest change time if
     * nonzero, otherwise the last sample's time. Index 0 is never examined, and fallbackLocation
     * is returned when nothing qualifies.
     */
    public Route findLastLocation() {
        final int pointCount = this.sampleHistory.getPointCount();
        if (pointCount > 1) {
            final long timestamp = this.sampleHistory.getPoint(pointCount - 1).getTimestamp();
            long cutoffTime = timestamp;
            if (this.baselineTracker != null) {
                final long changeTime = this.baselineTracker.getLatestChangeTime();
                cutoffTime = timestamp;
                if (changeTime != 0L) {
                    cutoffTime = changeTime;
                }
            }
            ScreenPosition successor = this.sampleHistory.getPoint(pointCount - 1);
            // walk backwards to the last valid point that moved more than 1.5 from its successor
            for (int i = pointCount - 2; i > 0; --i) {
                final ScreenPosition candidate = this.sampleHistory.getPoint(i);
                // successor moves back on every step, even for rejected candidates, so each
                // candidate is compared with the sample just after it. Distance is in projected
                // units.
                if (candidate.isValid() && candidate.getTimestamp() <= cutoffTime && new Vector2((float)successor.getPoint().getX(), (float)successor.getPoint().getY()).distanceTo(new Vector2((float)candidate.getPoint().getX(), (float)candidate.getPoint().getY())) > 1.5f) {
                    return this.projection.unproject(candidate.getPoint());
                }
                successor = candidate;
            }
        }
        return this.fallbackLocation;
    }
    
    public Route getCenterLocation() {
        // Bounds are computed on first use and then cached.
        this.computeBounds();
        return this.projection.unproject(new GeoPoint(this.centerX, this.centerY));
    }
    
    public double getSpanX() {
        this.computeBounds();
        return this.spanX;
    }
    
    public double getSpanY() {
        this.computeBounds();
        return this.spanY;
    }
    
    private void computeBounds() {
        if (!this.statsComputed) {
            final ArrayList<GeoPoint> list = new ArrayList<GeoPoint>();
            // Seeded with the local origin, so the bounds always include it. The size checks below
            // also count this extra point.
            list.add(new GeoPoint(0.0,0.0));
            final int maxSamples = 100;
            // 450 samples give step 4, reading 0, 4 … 396. 150 samples give step 1 and read all
            // 150. 250 samples give step 2 and read only indices 0 to 198.
            int step = this.sampleHistory.getPointCount() / maxSamples;
            int sampleCount = maxSamples;
            if (step < 2) {
                step = 1;
                sampleCount = this.sampleHistory.getPointCount();
            }
            for (int i = 0; i < this.rawPoints.size(); ++i) {
                list.add(this.projection.project((Route)this.rawPoints.get(i)));
            }
            // History is used only when there are fewer than 9 raw points.
            if (list.size() < 10) {
                for (int j = 0; j < sampleCount; ++j) {
                    final ScreenPosition screenPosition = this.sampleHistory.getPoint(j * step);
                    // Only samples with flag bit 0 set are taken in this pass.
                    if ((screenPosition.getFlags() & 0x1L) != 0x0L) {
                        list.add(screenPosition.getPoint());
                    }
                }
                // Only the seed is present, so every sampled point is used regardless of flags.
                if (list.size() < 2) {
                    for (int k = 0; k < sampleCount; ++k) {
                        list.add(this.sampleHistory.getPoint(k * step).getPoint());
                    }
                }
            }
            // The list is never empty because of the seed, so these initial values are always
            // replaced.
            double minX = Float.MAX_VALUE;
            double minY = Float.MAX_VALUE;
            double maxX = -Float.MAX_VALUE;
            double maxY = -Float.MAX_VALUE;
            for (final GeoPoint geoPoint : list) {
                minX = Math.min(minX, geoPoint.getX());
                maxX = Math.max(maxX, geoPoint.getX());
                minY = Math.min(minY, geoPoint.getY());
                maxY = Math.max(maxY, geoPoint.getY());
            }
            this.centerX = (maxX + minX) / 2.0;
            this.centerY = (maxY + minY) / 2.0;
            this.spanX = maxX - minX;
            this.spanY = maxY - minY;
            this.statsComputed = true;
        }
    }
}
