/*
 * Treats the straight line between two timed poses as a guidance baseline with parallel guides
 * spaced `spacing` apart, and works in a planar frame projected from the given origin. The
 * constructor projects both poses and derives the line's direction angle. computeOffset measures a
 * position and heading against the nearest guide. locate returns that measurement and changes
 * nothing. update stores the measurement and the foot point for the getters, and its stored scale
 * feeds the next computation.
 */
package unnamed;

import android.util.FloatMath;

import java.util.ArrayList;
import java.util.List;

public class AngledSegment implements Baseline
{
    /**
     * Returned by getSegmentId; RecordedTrack passes it to fieldStore.deleteBaseline when it
     * replaces or removes this baseline.
     */
    final long segmentId;
    long startTime;
    long endTime;
    int segmentIndex;
    float bearingOffset;
    float sideOffset;
    GeoPoint startPoint;
    GeoPoint endPoint;
    GeoPoint targetPoint;
    float baseAngle;
    protected final float spacing;
    float targetAngle;
    GeoPoint resultPoint;
    final Projection projection;
    float scale;
    /**
     * Holds the two original geographic poses, not their projected points.
     */
    List points;
    
    public AngledSegment(final long segmentId, final Route origin, final TimedPose start, final TimedPose end, final float spacing) {
        this.resultPoint = new GeoPoint(0.0, 0.0);
        this.projection = new Projection(CrsFactory.create("WGS 84"));
        this.scale = 1.0f;
        this.sideOffset = 0.0f;
        this.points = new ArrayList();
        this.spacing = spacing;
        this.segmentId = segmentId;
        this.points.add(start.getPose());
        this.points.add(end.getPose());
        this.startTime = start.getTimestamp();
        this.endTime = end.getTimestamp();
        // The origin must be set before the two project calls below, because both projected points
        // are relative to it.
        this.projection.setOrigin(origin);
        this.startPoint = this.projection.project(start.getPose());
        this.endPoint = this.projection.project(end.getPose());
        // atan2(dx, dy) measures from +Y toward +X. An end point due +X of the start gives π/2.
        this.baseAngle = (float)Math.atan2(this.endPoint.getX() - this.startPoint.getX(), this.endPoint.getY() - this.startPoint.getY());
    }
    
    @Override
    public BaselineRenderer createRenderer() {
        return new GuideCurveRenderer(this);
    }
    
    @Override
    public CursorResult locate(final Route position, final float bearing) {
        return this.computeOffset(this.projection.project(position), bearing, null);
    }
    
    private CursorResult computeOffset(final GeoPoint point, final float bearing, final Vector2 foot) {
        // Index is the nearest guide. With spacing 3 and acrossDistance 7.4, 7.4 / 3 = 2.47 rounds
        // to 2, guideOffset is 6, and crossTrack is -1.4 times scale.
        final Vector2 offset = new Vector2((float)(point.getX() - this.startPoint.getX()), (float)(point.getY() - this.startPoint.getY()));
        // unit vectors along and across the segment
        final Vector2 along = new Vector2(FloatMath.sin(this.baseAngle), FloatMath.cos(this.baseAngle));
        // Perpendicular to along. For baseAngle 0, along is +Y and across is +X, so acrossDistance
        // is positive on the right of the travel direction.
        final Vector2 across = new Vector2(FloatMath.cos(this.baseAngle), -FloatMath.sin(this.baseAngle));
        final float acrossDistance = across.dot(offset);
        final Vector2 direction = new Vector2(FloatMath.sin(bearing), FloatMath.cos(bearing));
        // Clamped so that float rounding cannot push acos outside its domain and produce NaN.
        final float cosAngle = Math.min(1.0f, Math.max(-1.0f, along.dot(direction)));
        final int index = Math.round(acrossDistance / this.spacing);
        final float guideOffset = index * this.spacing;
        final float sign = Math.copySign(1.0f, cosAngle);
        // this.scale is the value stored by the previous update (1.0 before the first call),
        // so the result depends on that earlier one.
        final float crossTrack = (guideOffset - acrossDistance) * this.scale;
        // abs folds the angle into 0..90 degrees. A heading exactly against the line gives 0 here
        // and a sign of -1.
        final float bearingOffset = (float)Math.copySign(Math.acos(Math.abs(cosAngle)) * 180.0 / Math.PI, across.dot(direction)) * this.scale;
        if (foot != null) {
            // Foot point on the chosen guide, relative to startPoint.
            foot.set(along.scale(along.dot(offset)).add(across.scale(guideOffset)));
        }
        return new CursorResult(index, crossTrack, bearingOffset, sign);
    }
    
    @Override
    public void update(final Route position, final float targetAngle) {
        this.targetPoint = this.projection.project(position);
        this.targetAngle = targetAngle;
        final Vector2 foot = new Vector2();
        final CursorResult result = this.computeOffset(this.targetPoint, targetAngle, foot);
        this.scale = result.getScale();
        this.segmentIndex = result.getIndex();
        this.bearingOffset = result.getBearingOffset();
        this.sideOffset = result.getCrossTrack();
        this.resultPoint.setX(foot.getX() + this.startPoint.getX());
        this.resultPoint.setY(foot.getY() + this.startPoint.getY());
    }
    
    @Override
    public int getNearestIndex() {
        return this.segmentIndex;
    }
    
    @Override
    public float getBearingOffset() {
        return this.bearingOffset;
    }
    
    @Override
    public float getCrossTrack() {
        return this.sideOffset;
    }
    
    @Override
    public float getScale() {
        return this.scale;
    }
    
    @Override
    public long getSegmentId() {
        return this.segmentId;
    }
    
    @Override
    public float getWidth() {
        return this.spacing;
    }
    
    @Override
    public int getType() {
        return 1;
    }
    
    @Override
    public List getPoints() {
        return this.points;
    }
}
