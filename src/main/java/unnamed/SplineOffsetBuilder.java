package unnamed;

import java.util.Arrays;
import java.util.Vector;

/**
 * Build parallel curves for a given spline path
 */

public class SplineOffsetBuilder
{
    final RouteSpline owner;

    /**
     * Holds one Vector2[] per curve; slot 0 is curve 1. Every array has as many points as the
     * input control points.
     */
    final Vector curves;

    /**
     * Curves build outward: each is offset from the previous one, not from the centerline, so
     * curve k lies about k times offset away. Every fifth curve is resmoothed before being stored
     * and becomes the base for the next. Building stops at the first collapsed curve, so 0 to 25
     * curves result. The 25 and 50.0f repeat RouteSpline's MAX_ITERS and SPLINE_SCALE values but
     * are not read from them.
     */
    public SplineOffsetBuilder (RouteSpline owner, final Vector2[] controlPoints, float offset)
    {
        // Store owner pointer
        this.owner = owner;

        // Create new vectors
        curves = new Vector ();

        // Smooth the control points before offsetting
        Vector2[] offsetCurve = subsample (controlPoints, 6, 3);

        // Iterate for new offset curve, at most 25 times
        for(int i = 0; i < 25; i++)
        {
            // Attempt to offset mesh
            offsetCurve = offsetCurve (offsetCurve, offset, 50.0f);

            // See if we've hosed up yet; if so, stop
            if (offsetCurve == null)
                break;

            // See if we need to remesh, or just store
            if (i % 5 == 4)
                offsetCurve = subsample (offsetCurve, 4, 1);

            // Add offset curve to list
            curves.add (offsetCurve);
        }
    }

    /**
     * Get number of parallel curves in builder
     *
     * @return Number of curves
     */

    public int getCurveCount ()
    {
        return curves.size ();
    }

    /**
     * Find point along a particular curve
     *
     * @param curveIndex Curve index (1 to N)
     * @param pointIndex Point index (0 to number of points - 1)
     * @return Result
     */

    public Vector2 getPoint (int curveIndex, int pointIndex)
    {
        // Curve indices start at 1; 0 maps to slot -1 and throws.
        Vector2[] points = (Vector2[]) curves.get (curveIndex - 1);
        return points[pointIndex];
    }

    /**
     * Find angle between two vectors. Use oriented 2D cross product to find sign
     *
     * @param a Vector A
     * @param b Vector B
     * @return Angle between A and B in radians, divided by average length of A and B
     */

    float angleBetween (Vector2 a, Vector2 b)
    {
        // Get lengths of each vector
        float la = a.length ();
        // The result is turn angle divided by mean length, a curvature: a right-angle turn between
        // two unit vectors gives about 1.571. Capping the cosine at 1 keeps rounding from giving
        // acos a value that returns NaN.
        float lb = b.length ();

        // Figure out cos(theta) between vectors
        float cosAngle = Math.min (a.dot (b) / (la * lb), 1.0f);

        // Compute final result
        return Math.copySign (1.0f, -a.cross (b)) * (float) Math.acos (cosAngle) /
            ((la + lb) / 2.0f);
    }

    /**
     * Analytically offset a given path
     *
     * @param controlPoints Control points for curve
     * @param offset Amount to offset (negative for left)
     * @param scale Control point scale for interpolation
     * @return Offset curve, or null if the offset points come too close together
     */

    Vector2[] offsetCurve (final Vector2[] controlPoints, float offset, float scale)
    {
        // Storage for each offset point
        Vector2[] offsetCurve = new Vector2 [controlPoints.length];
        // At least two control points are required. End points move along their own segment,
        // interior points along the bisector of the adjacent segments.
        CurveVector previousVector = new CurveVector (owner);
        CurveVector currentVector = new CurveVector (owner);
        CurveVector currentBisector = new CurveVector (owner);
        CurveVector previousBisector = new CurveVector (owner);

        // Offset the first point along the first segment
        previousVector.setNormal (controlPoints[0], controlPoints[1]);
        offsetCurve[0] = previousVector.copyScaled (controlPoints[0], offset);
        previousBisector.set (previousVector);

        int i = 1;
        for(; i < controlPoints.length - 1; i++)
        {
            // Get current vector and angle bisector
            currentVector.setNormal (controlPoints[i], controlPoints[i + 1]);
            currentBisector.setBisector (currentVector, previousVector);

            // Apply scaled points to the offset curve
            offsetCurve[i] = currentBisector.copyScaled (controlPoints[i], offset);

            // Record current vector for the next iteration
            previousVector.set (currentVector);

            // Give up if adjacent offset points are too close for this turning angle
            float angle = (float) Math.acos (Math.min (previousBisector.dot (currentBisector), 1.0f));
            // Reject the curve when neighbouring offset points are closer than the bisector turn
            // in radians times scale. A 0.1 radian turn with scale 50 needs at least 5 units of
            // spacing.
            if (offsetCurve[i].distanceTo (offsetCurve[i - 1]) < angle * scale)
            {
                // null tells the constructor to stop adding curves.
                offsetCurve = null;
                return offsetCurve;
            }

            // Record this bisector for the next iteration
            previousBisector.set (currentBisector);
        }

        // Offset the last point along the last segment
        previousVector.setNormal (controlPoints[i - 1], controlPoints[i]);
        // After the loop i is length - 1, so this fills the last slot; with two points the loop is
        // skipped and i is 1.
        offsetCurve[i] = previousVector.copyScaled (controlPoints[i], offset);
        previousBisector.set (previousVector);
        return offsetCurve;
    }

    /**
     * Attempt to smooth out a single segment of a spline
     *
     * @param controlPoints Control points to employ
     * @param startIndex Starting index of segment
     * @param endIndex Ending index (inclusive) of segment
     */

    void smoothSegment (Vector2 controlPoints[], int startIndex, int endIndex)
    {
        // size counts both endpoints; start 0 and end 6 give 7 points. Windows of three points or
        // fewer are left unchanged.
        int size = endIndex + 1 - startIndex;
        float[] angles;
        float meanAngle;
        int i;

        // If there aren't enough points, don't do anything
        if (size <= 3)
            return;

        // One turning angle per interior point.
        angles = new float[size - 2];

        // Get a list of angles between adjacent control points. Efficient and simple
        Vector2 previousVector = new Vector2 ();
        Vector2 currentVector = new Vector2 ();
        for(i = 0; i < size - 1; i++)
        {
            currentVector.set (controlPoints[i + startIndex + 1]);
            currentVector.subtract (controlPoints[i + startIndex]);
            if (i >= 1)
                angles[i - 1] = angleBetween (previousVector, currentVector);
            previousVector.set (currentVector);
        }

        // Find median of angles
        Arrays.sort (angles);
        meanAngle = (angles[(angles.length - 1) / 2] +
                     angles[angles.length / 2]) / 2.0f;

        // Measure the chord between the segment endpoints
        Vector2 pStart = new Vector2 (controlPoints[startIndex]);
        Vector2 pEnd = new Vector2 (controlPoints[endIndex]);
        currentVector.set (pEnd);
        currentVector.subtract (pStart);
        float chordLength = currentVector.length ();
        // Treat the window as straight when chord length times |curvature| is below 0.001; a chord
        // of 100 stays straight below 1e-5. Zero curvature always takes this branch.
        if (1.0f / chordLength > 1000.0f * Math.abs (meanAngle))
        {
            // Nearly straight: space points evenly along the chord
            float deltaD = chordLength / (float) (size - 1);

            // Endpoints stay put; interior points are spaced chord/(size-1) apart, 10 apart for a
            // chord of 60 over 7 points.
            currentVector.normalize ();
            for(i = startIndex + 1; i < endIndex; i++)
            {
                controlPoints[i].set (currentVector);
                controlPoints[i].scale (deltaD * (i - startIndex));
                controlPoints[i].add (pStart);
            }
        }
        else
        {
            // Fit a circular arc through the endpoints
            float radius = 1.0f / meanAngle;
            // Arc angle subtended by the chord. asin gives a real value only when the chord is at
            // most twice |radius|. The radius takes the sign of the curvature.
            float totalAngle = 2 * (float) Math.asin (chordLength / 2.0f / radius);

            // Calculate center of the arc
            Vector2 t = new Vector2 (currentVector);
            t.perpendicular ();
            t.normalize ();
            // The center lies radius times cos(totalAngle/2) from the chord midpoint.
            t.scale (radius * (float) Math.cos (totalAngle / 2.0f));
            currentVector.set (pEnd);
            currentVector.add (pStart);
            currentVector.scale (0.5f);
            Vector2 center = new Vector2 (currentVector);
            center.add (t);

            pStart.subtract (center);
            // Interior points come from rotating the start radius in equal steps; endpoints stay
            // put.
            float deltaTheta = totalAngle / (float) (size - 1);

            for(i = startIndex + 1; i < endIndex; i++)
            {
                pStart.rotate (deltaTheta);
                controlPoints[i].set (pStart);
                controlPoints[i].add (center);
            }
        }
    }

    /**
     * Smooth a spline in overlapping segments.
     *
     * @param controlPoints Input control points
     * @param stride Segment length in samples (4 or 6)
     * @param overlap Overlap between segments (1 or 3)
     * @return Smoothed copy of the control points
     */

    Vector2[] subsample (final Vector2[] controlPoints, int stride, int overlap)
    {
        // Create subsample mesh
        Vector2[] splinePoints = new Vector2[controlPoints.length];
        // Smoothing moves points in place, so it works on these new Vector2 objects.
        for(int i = 0; i < controlPoints.length; i++)
            splinePoints[i] = new Vector2 (controlPoints[i]);

        // Start from left and move rightward smoothing out each segment
        int deltaSize = stride - overlap;
        // With 90 points, stride 6 and overlap 3, there are 89/3 - 1 = 28 windows, the last ending
        // at 87. The final call below then covers 84 to 89.
        int segCount = (splinePoints.length - 1) / deltaSize - 1;
        for(int i = 0; i < segCount; i++)
            smoothSegment (splinePoints, i * deltaSize, i * deltaSize + stride);

        // Finally, solve for the end curve
        smoothSegment (splinePoints, deltaSize * segCount, splinePoints.length - 1);

        // Return spline points
        return splinePoints;
    }
}
