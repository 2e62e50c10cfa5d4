/*
 * Plain colour holder: values are stored as given, nothing clamps them to 0..1, and the fields are
 * protected, so subclasses can change them.
 */
package unnamed;

/**
 * A colour as red, green and blue channels in 0..1.
 */
public class FloatColor {
    protected float red;
    protected float green;
    protected float blue;

    public FloatColor(float r, float g, float b) {
        this.red = r;
        this.green = g;
        this.blue = b;
    }

    public float getRed() {
        return red;
    }

    public float getGreen() {
        return green;
    }

    public float getBlue() {
        return blue;
    }
}
