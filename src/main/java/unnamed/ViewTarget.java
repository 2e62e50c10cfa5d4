/*
 * Wraps a plain View as the press fill target: the fill becomes its background, its size sizes the
 * fill, and getView supplies the view given to the click listeners. ButtonTarget overrides only
 * where the fill is drawn.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

class ViewTarget {
    final ButtonPressHandler owner;
    protected final View view;

    public ViewTarget(ButtonPressHandler owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    public void setBackground(Drawable drawable) {
        view.setBackgroundDrawable(drawable);
    }

    public int getHeight() {
        return view.getHeight();
    }

    public int getWidth() {
        return view.getWidth();
    }

    public void invalidate() {
        view.invalidate();
    }

    public View getView() {
        return view;
    }
}
