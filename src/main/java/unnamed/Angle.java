/*
 * Immutable, and the constructor converts only once: new Angle(180, 1) gives getRadians π and
 * getDegrees 180, and getValue returns the same radians as getRadians.
 */
package unnamed;

/**
 * An angle kept in radians. The unit argument 1 means degrees; any other value means radians.
 */
public class Angle {

    private final double value;

    public Angle(double value, int unit) {
        this.value = unit == 1 ? Math.toRadians(value) : value;
    }

    public double getValue() {
        return value;
    }

    public double getRadians() {
        return value;
    }

    public double getDegrees() {
        return Math.toDegrees(value);
    }
}
