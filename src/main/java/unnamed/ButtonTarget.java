/*
 * Points the press fill at a StylableImageButton and draws it as the button's foreground drawable
 * instead of its background, so the fill lies over the button.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import ru.dranotra.agroslalom.widgets.StylableImageButton;

class ButtonTarget extends ViewTarget {
    final ButtonPressHandler owner;
    protected final StylableImageButton button;

    public ButtonTarget(ButtonPressHandler owner, StylableImageButton view) {
        super(owner, view);
        this.owner = owner;
        this.button = view;
    }

    @Override
    public void setBackground(Drawable drawable) {
        button.setForegroundDrawable(drawable);
    }
}
