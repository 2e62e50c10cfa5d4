/*
 * A FloatColor tied to a widget that packs its channels into an ARGB int after clamping each
 * channel to the range 0 to 1.
 */
package unnamed;

import ru.dranotra.agroslalom.widgets.DeviationIndicatorWidget;

public class DeviationColor extends FloatColor {

    final DeviationIndicatorWidget widget;

    public DeviationColor(DeviationIndicatorWidget widget, float r, float g, float b) {
        super(r, g, b);
        this.widget = widget;
    }

    /**
     * Clamps in place, so calling toArgb also changes the stored channels.
     */
    public void clampChannels() {
        this.red = Math.min(1, this.red);
        this.green = Math.min(1, this.green);
        this.blue = Math.min(1, this.blue);
        this.red = Math.max(0, this.red);
        this.green = Math.max(0, this.green);
        this.blue = Math.max(0, this.blue);
    }

    public int toArgb(float alpha) {
        clampChannels();
        // Each channel is scaled to 255 and truncated; for example, red 0.5 gives (int)127.5 = 127
        // in bits 16–23, and alpha fills bits 24–31 without clamping.
        return (((int) (255 * this.getRed()) << 16) + ((int) (255 * this.getGreen()) << 8) + ((int) (255 * this.getBlue())) + ((int) (255 * alpha) << 24));
    }

}
