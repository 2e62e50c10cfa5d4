/*
 * An Angle tagged as a latitude, so Route arguments cannot be swapped.
 */
package unnamed;

/**
 * A latitude; unit 1 = degrees, 0 = radians.
 */
public class Latitude extends Angle {

    public Latitude(double value, int unit) {
        super(value, unit);
    }
}
