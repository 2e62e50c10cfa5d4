package unnamed;

import android.util.FloatMath;

import java.util.ArrayList;
import java.util.List;

/**
 * A straight line between two poses, projected around the given route. Guides run parallel to it
 * at whole multiples of spacing.
 */
public class AngledSegment implements Baseline
{
    final long segmentId;
    long startTime;
    long endTime;
    int segmentIndex;
    float heading;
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
    List points;
    
    public AngledSegment(final long segmentId, final Route route, final TimedPose timedPose, final TimedPose timedPose2, final float spacing) {
        this.resultPoint = new GeoPoint(0.0, 0.0);
        this.projection = new Projection(CrsFactory.create("WGS 84"));
        this.scale = 1.0f;
        this.sideOffset = 0.0f;
        this.points = new ArrayList();
        this.spacing = spacing;
        this.segmentId = segmentId;
        this.points.add(timedPose.getPose());
        this.points.add(timedPose2.getPose());
        this.startTime = timedPose.getTimestamp();
        this.endTime = timedPose2.getTimestamp();
        this.projection.setOrigin(route);
        this.startPoint = this.projection.project(timedPose.getPose());
        this.endPoint = this.projection.project(timedPose2.getPose());
        // atan2(dx, dy) measures the angle from +Y toward +X: dx = dy = 1 gives π/4.
        this.baseAngle = (float)Math.atan2(this.endPoint.getX() - this.startPoint.getX(), this.endPoint.getY() - this.startPoint.getY());
    }
    
    @Override
    public BaselineRenderer createRenderer() {
        return new GuideCurveRenderer(this);
    }
    
    @Override
    public CursorResult locate(final Route route, final float n) {
        // The public overload passes no out-vector.
        return this.computeOffset(this.projection.project(route), n, null);
    }
    
    private CursorResult computeOffset(final GeoPoint geoPoint, final float n, final Vector2 scale) {
        final Vector2 vector2 = new Vector2((float)(geoPoint.getX() - this.startPoint.getX()), (float)(geoPoint.getY() - this.startPoint.getY()));
        // unit vectors along and across the segment
        final Vector2 vector3 = new Vector2(FloatMath.sin(this.baseAngle), FloatMath.cos(this.baseAngle));
        final Vector2 vector4 = new Vector2(FloatMath.cos(this.baseAngle), -FloatMath.sin(this.baseAngle));
        final float dot = vector4.dot(vector2);
        final Vector2 vector5 = new Vector2(FloatMath.sin(n), FloatMath.cos(n));
        // Clamped to [-1, 1] so rounding cannot push acos outside its domain and give NaN.
        final float min = Math.min(1.0f, Math.max(-1.0f, vector3.dot(vector5)));
        // Picks the nearest guide: an across-distance of 7.4 with spacing 3 gives index 2, the
        // guide at 6 and an offset of -1.4 at scale 1.
        final int round = Math.round(dot / this.spacing);
        final float n2 = round * this.spacing;
        final float copySign = Math.copySign(1.0f, min);
        // this.scale is the value stored by the previous update (1.0 before the first call),
        // so the result depends on that earlier one.
        final float n3 = (n2 - dot) * this.scale;
        final float scale2 = this.scale;
        // The angle between heading and line in degrees, folded into 0 to 90 by abs and signed by
        // the across component.
        final float n4 = (float)Math.copySign(Math.acos(Math.abs(min)) * 180.0 / 3.141592653589793, vector4.dot(vector5)) * scale2;
        // When given, the out-vector receives the point's foot on the nearest guide, relative to
        // startPoint.
        if (scale != null) {
            scale.set(vector3.scale(vector3.dot(vector2)).add(vector4.scale(n2)));
        }
        return new CursorResult(round, n3, n4, copySign);
    }
    
    @Override
    public void update(final Route route, final float targetAngle) {
        this.targetPoint = this.projection.project(route);
        this.targetAngle = targetAngle;
        final Vector2 vector2 = new Vector2();
        final CursorResult computeOffset = this.computeOffset(this.targetPoint, targetAngle, vector2);
        this.scale = computeOffset.getScale();
        this.segmentIndex = computeOffset.getIndex();
        this.heading = computeOffset.getBearingOffset();
        this.sideOffset = computeOffset.getCrossTrack();
        // Adds startPoint back to get absolute planar coordinates.
        this.resultPoint.setX(vector2.getX() + this.startPoint.getX());
        this.resultPoint.setY(vector2.getY() + this.startPoint.getY());
    }
    
    @Override
    public int getNearestIndex() {
        return this.segmentIndex;
    }
    
    @Override
    public float getBearingOffset() {
        return this.heading;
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
