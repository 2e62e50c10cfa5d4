/*
 * A variant that fills from left to right: the right edge is progress * width, truncated, so width
 * 200 at 0.3 gives 60.
 */
package unnamed;

class PressFillWidthShape extends PressFillShape {
    final ButtonPressHandler owner;

    PressFillWidthShape(ButtonPressHandler owner) {
        super(owner);
        this.owner = owner;
    }

    @Override
    public void updateProgress(float progress) {
        rect().left = 0;
        rect().right = (int)(owner.progress * width);
        rect().top = 0;
        rect().bottom = height;
    }
}
