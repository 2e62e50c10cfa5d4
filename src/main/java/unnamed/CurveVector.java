package unnamed;

class CurveVector extends Vector2 {
    final RouteSpline spline;

    CurveVector(final RouteSpline spline) {
        super();
        this.spline = spline;
    }

    /**
     * Becomes the unit normal of the segment running from start to end.
     */
    public void setNormal(final Vector2 start, final Vector2 end) {
        this.set(end);
        this.subtract(start);
        this.perpendicular();
        this.normalize();
    }

    /**
     * Normalized sum of both vectors. For two unit normals this is their bisector.
     */
    public void setBisector(final Vector2 first, final Vector2 second) {
        this.set(second);
        this.add(first);
        this.normalize();
    }

    /**
     * Returns the point distance units along this direction, starting from origin.
     */
    public Vector2 copyScaled(final Vector2 origin, final float distance) {
        final Vector2 point = new Vector2(this);
        point.scale(distance);
        point.add(origin);
        return point;
    }
}
