package unnamed;

class CurveVector extends Vector2 {
    final RouteSpline chart;

    CurveVector(final RouteSpline chart) {
        super();
        this.chart = chart;
    }

    /**
     * Becomes the unit normal of the segment running from vector2 to vector3.
     */
    public void applyPoints(final Vector2 vector2, final Vector2 vector3) {
        this.set(vector3);
        this.subtract(vector2);
        this.perpendicular();
        this.normalize();
    }

    /**
     * Normalized sum of both vectors. For two unit normals this is their bisector.
     */
    public void applyPointsDelta(final Vector2 vector2, final Vector2 vector3) {
        this.set(vector3);
        this.add(vector2);
        this.normalize();
    }

    /**
     * Returns the point n units along this direction, starting from vector2.
     */
    public Vector2 copyScaled(final Vector2 vector2, final float n) {
        final Vector2 vector3 = new Vector2(this);
        vector3.scale(n);
        vector3.add(vector2);
        return vector3;
    }
}
