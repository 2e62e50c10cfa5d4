/*
 * A rectangle that fills from the bottom up by the owner's progress field, which it reads in place
 * of its argument. The top is (1 - progress) * height, truncated; for example, height 80 at 0.25
 * gives a top of 60.
 */
package unnamed;

import android.graphics.drawable.shapes.RectShape;

class PressFillShape extends RectShape {
    protected float width = 0;
    protected float height = 0;
    final ButtonPressHandler owner;

    PressFillShape(ButtonPressHandler owner) {
        this.owner = owner;
    }

    public void updateProgress(float progress) {
        rect().left = 0;
        rect().right = width;
        rect().top = (int)((1.0f - owner.progress) * height);
        rect().bottom = height;
    }

    @Override
    protected void onResize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
