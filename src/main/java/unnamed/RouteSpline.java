package unnamed;

import android.util.Pair;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Turn a list of waypoints into a baseline with parallel offset curves
 */

public class RouteSpline implements Baseline
{
    // Maximum number of offset curves on each side
    private final int MAX_ITERS = 25;

    // Interpolation parameters
    private final int MAX_SPLINE_POINTS = 2000;
    private final float SPLINE_SCALE = 50.0f; // spacing of synthetic control points

    // Projection used for input / output coords
    private final Projection projection = new Projection (CrsFactory.create ("WGS 84"));

    // Track point coordinates
    List<Route> trackPoints = new ArrayList<Route> ();

    // Control points for the spline
    final Vector2[] controlPoints;

    // Parallel curves to the left and right of the centerline
    final SplineOffsetBuilder leftOffsetCurve;
    final SplineOffsetBuilder rightOffsetCurve;

    // Buffer to hold vertex data
    final FloatBuffer vertexBuffer;

    // Distance between the centerline and its parallel curves
    private final float offsetDistance;

    // Number of rendering vertices
    final int vertexCount;
    final int segmentCount;

    // Id of the baseline this spline draws
    final long segmentId;

    /**
     * State from the last update(); scale starts at 1 before any update.
     */
    GeoPoint lastPosition;
    float heading;
    int nearestIndex;
    float crossTrack;
    float bearingOffset;
    float scale = 1.0f;

    /**
     * Create an empty route
     */

    protected RouteSpline ()
    {
        // Curves, control points and the vertex buffer stay null here, and locate, update and
        // projectOntoCurve dereference them.
        segmentId = 0;
        trackPoints = new ArrayList<Route> ();
        leftOffsetCurve = null;
        rightOffsetCurve = null;
        controlPoints = null;
        vertexCount = 0;
        segmentCount = 0;
        vertexBuffer = null;
        offsetDistance = 0.0f;
    }

    public RouteSpline (long segmentId,
                       Route origin,
                       List<Route> trackPoints,
                       float clearance)
    {
        // Record our track point locations
        this.trackPoints.addAll (trackPoints);

        // Record clearance parameter and baseline id
        offsetDistance = clearance;
        this.segmentId = segmentId;

        // Make a set of control points. Add 40 extrapolated points at the beginning and
        // at the end
        int trackPointCount = trackPoints.size ();
        int index = 0;

        projection.setOrigin (origin);

        // Project all of the original track points and plug them in to the vertex array
        controlPoints = new Vector2[trackPointCount + 40 + 40];
        for (int i = 0; i < trackPoints.size (); i++)
        {
            // Retrieve next track point and project
            GeoPoint position = projection.project (trackPoints.get (i));

            // Create a spline control point
            float x = (float) position.getX ();
            float y = (float) position.getY ();
            controlPoints[index + 40] = new Vector2 (x, y);
            index++;
        }

        // Create 40 synthetic control points at the beginning, extending
        // the first segment backwards
        Vector2 d = new Vector2 (controlPoints[40]);
        // Unit direction from the second point back to the first, stretched to SPLINE_SCALE. Point
        // 39 lies 50 before point 40 and point 0 lies 2000 before it.
        d.subtract (controlPoints[40 + 1]);
        d.scale (SPLINE_SCALE / d.length ());
        for(int i = 40 - 1; i >= 0; i--)
        {
            // Filled downwards because each point is built from its successor.
            controlPoints[i] = new Vector2 (controlPoints[i + 1]);
            controlPoints[i].add (d);
        }

        // Create synthetic points at the end, likewise
        d = new Vector2 (controlPoints[trackPointCount + 40 - 1]);
        // Direction of the last real segment; point n+40 lies 50 beyond the last track point.
        d.subtract (controlPoints[trackPointCount + 40 - 2]);
        d.scale (SPLINE_SCALE / d.length ());
        for(int i = trackPointCount + 40; i < trackPointCount + 40 + 40; i++)
        {
            controlPoints[i] = new Vector2 (controlPoints[i - 1]);
            controlPoints[i].add (d);
        }

        // Build offset curves
        long start = System.nanoTime ();
        // A negative distance offsets to the left.
        leftOffsetCurve = new SplineOffsetBuilder (this, controlPoints, -offsetDistance);
        rightOffsetCurve = new SplineOffsetBuilder (this, controlPoints, offsetDistance);
        long finish = System.nanoTime ();

        // Determine vertex count
        segmentCount = controlPoints.length - 1;
        // Counts segments of every curve including the centerline. Each segment takes two vertices
        // of two four-byte floats, so 16 bytes. 89 segments with 3 curves per side give 623
        // segments and 9968 bytes.
        vertexCount = segmentCount * (1 + leftOffsetCurve.getCurveCount () +
                                      rightOffsetCurve.getCurveCount ());

        // Initialize vertex buffer
        ByteBuffer buffer = ByteBuffer.allocateDirect (vertexCount * 2 * 2 * 4);
        // The order must be set before asFloatBuffer, since the view keeps the order the byte
        // buffer had when the view was created.
        buffer.order (ByteOrder.nativeOrder ());
        vertexBuffer = buffer.asFloatBuffer ();

        // Fill the vertex buffer
        start = System.nanoTime ();
        fillVertexBuffer (controlPoints);
        finish = System.nanoTime ();
    }

    /**
     * Writes curves from leftmost through the centerline to rightmost, each as separate start/end
     * pairs, so shared points repeat and the buffer fills exactly to capacity. Runs once, then the
     * position is rewound for reading.
     */
    protected void fillVertexBuffer (Vector2[] controlPoints)
    {
        // Offset buffer
        for (int i = -leftOffsetCurve.getCurveCount (); i <= rightOffsetCurve.getCurveCount (); i++)
        {
            // Copy each curve, starting at its first point
            Vector2 prev = controlPoint (i, 0);
            for(int j = 1; j < controlPoints.length; j++)
            {
                // Get control points for this segment
                Vector2 cur = controlPoint (i, j);

                // Send segment to vertex buffer
                vertexBuffer.put (prev.getX ());
                vertexBuffer.put (prev.getY ());
                vertexBuffer.put (cur.getX ());
                vertexBuffer.put (cur.getY ());

                // Prepare for the next iteration
                prev = cur;
            }
        }
        ((Buffer) vertexBuffer).position (0);
    }

    /**
     * @inheritDoc
     */

    @Override
    public CursorResult locate (Route position, float bearing)
    {
        // Project coordinates and initialize
        GeoPoint projected = projection.project (position);
        Vector2 v0 = new Vector2 ((float) projected.getX (), (float) projected.getY ());
        Vector2 nextTangent = new Vector2 ();
        Vector2 tangent = new Vector2 ();
        // Bearing is in radians measured from the +y axis toward +x, since x takes the sine.
        Vector2 hdg = new Vector2 ((float) Math.sin (bearing), (float) Math.cos (bearing));

        // Projection along track
        int index = nearestIndex;
        Pair<Float, Float> trackResult = projectOntoCurve (v0, index, tangent);

        // Step to neighbouring curves until the nearest one is found, reversing direction if necessary
        int deltaDir = 1;
        // Walk across neighbouring curves until the point lies within 0.85 of half the curve
        // spacing; with spacing 10 that is 4.25. The walk tries +1 first, turns to -1 once the
        // next curve is farther, and stops when -1 is also farther. Indices past the outermost
        // curve return Float.MAX_VALUE, so the walk never leaves the built curves.
        while (trackResult.first > .85f * offsetDistance / 2)
        {
            Pair<Float, Float> nextProj = projectOntoCurve (v0, index + deltaDir, nextTangent);
            if (nextProj.first > trackResult.first)
            {
                if (deltaDir == -1)
                {
                    break;
                }
                else
                {
                    deltaDir = -1;
                }
            }
            else
            {
                index += deltaDir;
                trackResult = nextProj;
                tangent.set (nextTangent);
            }
        }

        // Project heading onto tangent to find the bearing offset
        double cosAngle = Math.min (1, Math.max (-1, hdg.dot (tangent)));

        Vector2 norm = tangent.perpendicular ();
        // Sign is -1 when the heading is more than 90 degrees from the tangent, that is, when
        // travelling against the curve direction.
        float sign = (float) Math.copySign (1.0, cosAngle);

        // Cross-track is distance times side, negated, and flipped again when travelling against
        // the curve direction. Distance 3 on side +1, heading along the curve, gives -3.
        float cross = -trackResult.first * trackResult.second * sign;
        // Angle off the tangent in degrees, folded into 0 to 90 by the absolute cosine (cosine 0.5
        // gives 60). It is signed by which side of the tangent the heading falls on and flipped
        // when heading backwards.
        float offset = (float) Math.copySign (Math.acos (Math.abs (cosAngle)) *
                                              180 / Math.PI,
                                              norm.dot (hdg)) * sign;

        return new CursorResult (index, cross, offset, sign);
    }

    /**
     * @inheritDoc
     */

    @Override
    public BaselineRenderer createRenderer ()
    {
        // Return appropriate renderer
        return new CurveRenderer (this);
    }

    /**
     * @inheritDoc
     */

    @Override
    public void update (Route geographicPosition, float bearing)
    {
        lastPosition = projection.project (geographicPosition);
        heading = bearing;

        // locate starts its search from nearestIndex, so it must run before nearestIndex is
        // overwritten below.
        CursorResult r = locate (geographicPosition, bearing);

        nearestIndex = r.getIndex ();
        scale = r.getScale ();
        crossTrack = r.getCrossTrack ();
        bearingOffset = r.getBearingOffset ();
    }

    /**
     * Look up projection onto the given offset curve (0 for centerline, +/- for right/left)
     *
     * @param p Planar position of user
     * @param curveIndex Curve index for projection (0 for center, negative for left)
     * @param tangent Receives the tangent at the nearest point (may be null)
     * @return Minimum distance to the curve and the side of the curve the point lies on
     */

    protected Pair<Float, Float> projectOntoCurve (Vector2 p, int curveIndex, Vector2 tangent)
    {
        // Check if curve even exists
        if ((curveIndex < -leftOffsetCurve.getCurveCount ()) ||
            (curveIndex > rightOffsetCurve.getCurveCount ()))
            return new Pair<Float, Float> (Float.MAX_VALUE, 0.0f);

        // Storage locations for intermediate results
        float minXT = Float.MAX_VALUE;
        float d2ab;
        float sign = 0.0f;
        Vector2 c = new Vector2 ();
        Vector2 v = new Vector2 ();

        // A scratch vector lets callers pass null when only the distance is wanted.
        if (tangent == null)
            tangent = new Vector2 ();

        // Run through segments and check for minimum crosstrack
        Vector2 v0 = controlPoint (curveIndex, 0);
        for(int i = 1; i < controlPoints.length; i++)
        {
            // Calculate position of the projection along this segment
            Vector2 v1 = controlPoint (curveIndex, i);

            c.set (p); c.subtract (v0);
            v.set (v1); v.subtract (v0);

            d2ab = c.dot (v);
            // Fraction of the way along the segment where the perpendicular foot lands. A
            // zero-length segment gives NaN and fails the range test below.
            d2ab = d2ab / (v.length () * v.length ());
            // A foot beyond either end moves to that end, so a segment's nearer vertex counts.
            d2ab = Math.max (0.0f, Math.min (1.0f, d2ab));

            if ((d2ab >= 0.0) && (d2ab <= 1.0))
            {
                // Scale azimuth vector and subtract from point position
                v.scale (d2ab);
                c.subtract (v);

                // See if we beat the minimum distance
                if (c.length () < minXT)
                {
                    // Calculate new tangent and sign
                    v.set (v1); v.subtract (v0);
                    v.normalize ();

                    tangent.set (v);
                    // The sign of the cross product tells which side of the segment the point lies
                    // on.
                    sign = Math.copySign (1.0f, c.cross (v));
                    minXT = c.length ();
                }
            }

            // Move to the next vertex
            v0 = v1;
        }

        // If every segment has zero length, use the nearest vertex
        if (minXT == Float.MAX_VALUE)
        {
            v0 = controlPoint (curveIndex, 0);
            // Starts from the first vertex reflected away from the second, 2*p0 - p1, so vertex 0
            // gets the direction of the first segment. p0 (0,0) and p1 (1,0) give (-1,0) and
            // tangent (1,0).
            Vector2 v1 = new Vector2 (v0);
            v1.scale (2);
            v1.subtract (controlPoint (curveIndex, 1));
            for(int i = 0; i < controlPoints.length; i++)
            {
                v0 = controlPoint (curveIndex, i);
                c.set (p);
                c.subtract (v0);

                float length = c.length ();
                if (length < minXT)
                {
                    // Calculate new tangent
                    v.set (v0); v.subtract (v1);
                    v.normalize ();

                    tangent.set (v);
                    sign = Math.copySign (1.0f, c.cross (v));
                    minXT = length;
                }

                // Each later vertex takes its direction from its predecessor.
                v1 = v0;
            }
        }

        return new Pair<Float, Float> (minXT, sign);
    }

    /**
     * Look up a point on the given curve
     *
     * @param curveIndex Curve index (0 for centerline, negative for left)
     * @param index Point index along the curve
     * @return Control point
     */

    protected Vector2 controlPoint (int curveIndex, int index)
    {
        // Negative indices select left curve -curveIndex and positive select right curve
        // curveIndex, both counted from 1.
        if (curveIndex < 0)
            return leftOffsetCurve.getPoint (-curveIndex, index);
        else if (curveIndex > 0)
            return rightOffsetCurve.getPoint (curveIndex, index);
        else
            return controlPoints[index];
    }

    /**
     * Find nearest curve index
     *
     * @return Curve index found by the last call to update()
     */

    @Override
    public int getNearestIndex ()
    {
        return nearestIndex;
    }

    /**
     * @inheritDoc
     */

    @Override
    public float getCrossTrack ()
    {
        return crossTrack;
    }

    /**
     * @inheritDoc
     */

    @Override
    public float getBearingOffset ()
    {
        return bearingOffset;
    }

    /**
     * Get scale factor for point closest to user's position
     *
     * @return Scale factor
     */

    @Override
    public float getScale ()
    {
        return scale;
    }

    /**
     * @inheritDoc
     */

    @Override
    public long getSegmentId()
    {
        return segmentId;
    }

    /**
     * Get normal offset for baseline
     *
     * @return Distance between adjacent parallel curves
     */

    @Override
    public float getWidth ()
    {
        return offsetDistance;
    }

    /**
     * @inheritDoc
     */

    @Override
    public int getType ()
    {
        return 2;
    }

    /**
     * @inheritDoc
     */

    @Override
    public List<Route> getPoints ()
    {
        // Returns the internal list itself, so a caller's changes alter this route's points.
        return trackPoints;
    }
}
