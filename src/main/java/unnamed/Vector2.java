/*
 * A mutable 2D float vector. add, subtract, scale, rotate, perpendicular and normalize change this
 * instance and return it for chaining, while dot, cross, length and distanceTo leave it unchanged.
 */
package unnamed;

public class Vector2 {

    protected float x, y;

    public Vector2(Vector2 other) {
        this.x = other.x;
        this.y = other.y;

    }

    public Vector2() {
        this.x = 0;
        this.y = 0;
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(Vector2 other) {
        this.x = other.x;
        this.y = other.y;
    }

    public Vector2 add(Vector2 other) {
        x = x + other.x;
        y = y + other.y;
        return this;
    }

    public Vector2 subtract(Vector2 other) {
        x = x - other.x;
        y = y - other.y;
        return this;
    }

    public float dot(Vector2 other) {
        return x * other.x + y * other.y;
    }

    public float cross(Vector2 other) {
        return x * other.y - y * other.x;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y);
    }

    public Vector2 scale(float coef) {
        x = x * coef;
        y = y * coef;
        return this;
    }

    public Vector2 rotate(float angle) {
        final double cos = (float) Math.cos(angle);
        final double sin = (float) Math.sin(angle);
        // Rotates clockwise in a y-up frame by angle radians; for example, (1,0) rotated by π/2
        // gives (0,−1).
        double xNew = x * cos + y * sin;
        double yNew = cos * y + sin * -x;
        x = (float) xNew;
        y = (float) yNew;
        return this;
    }

    public Vector2 perpendicular() {
        // (x, y) becomes (y, −x), for example (1,0) to (0,−1), the same as rotate(π/2).
        float t = -x;
        x = y;
        y = t;
        return this;
    }

    public float distanceTo(Vector2 other) {
        // Works on a copy, so this vector stays unchanged.
        Vector2 buffer = new Vector2(this);
        buffer.subtract(other);
        return buffer.length();
    }

    public Vector2 normalize() {
        // A zero vector gives 1/0 = infinity, and 0 × infinity makes both components NaN.
        return scale(1.f / length());
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
