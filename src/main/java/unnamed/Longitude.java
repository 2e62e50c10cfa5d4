/*
 * An Angle tagged as a longitude, so Route arguments cannot be swapped.
 */
package unnamed;

/**
 * A longitude; unit 1 = degrees, 0 = radians.
 */
public class Longitude extends Angle {

    public Longitude(double value, int unit) {
        super(value, unit);
    }
}
