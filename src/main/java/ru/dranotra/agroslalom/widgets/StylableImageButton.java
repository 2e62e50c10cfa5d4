/*
 * ImageButton that reads the theme's isNightTheme once, at construction, and tints its image
 * through nightColorMatrix when it is true. setForegroundDrawable stores a drawable that onDraw
 * paints over the finished button on every pass.
 */
package ru.dranotra.agroslalom.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import ru.dranotra.agroslalom.R;

/**
 * Image button that follows the night theme and draws a foreground drawable over itself (the press
 * fill of ButtonPressHandler). Under a theme whose isNightTheme is true its image is shown through
 * nightColorMatrix.
 */
public class StylableImageButton extends ImageButton {
  /**
   * Night view tint: the brightness of each pixel shown in red, alpha kept.
   */
  public static final ColorMatrix nightColorMatrix = new ColorMatrix(new float[] {
      0.3f, 0.59f, 0.11f, 0, 0,
      0, 0, 0, 0, 0,
      0, 0, 0, 0, 0,
      0, 0, 0, 1, 0});

  /**
   * Null until setForegroundDrawable is called, and while it is null nothing is drawn on top.
   */
  Drawable foreground;

  public StylableImageButton(Context context) {
    super(context);
    init(context);
  }

  public StylableImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  protected void init(Context context) {
    // The attribute is read from the context's theme, and a theme without it yields false, so no
    // tint is applied. The array is recycled after reading, as TypedArray requires.
    TypedArray arr = context.getTheme().obtainStyledAttributes(new int[] {R.attr.isNightTheme});
    if (arr.getBoolean(0, false)) {
      // The filter is set once here, so a later change of theme does not redo it.
      setColorFilter(new ColorMatrixColorFilter(nightColorMatrix));
    }
    arr.recycle();
  }

  /**
   * Drawn over the whole button; null removes it.
   */
  public void setForegroundDrawable(Drawable drawable) {
    foreground = drawable;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (foreground != null) {
      // Bounds are reset on every draw so the drawable follows size changes, and drawing after
      // super.onDraw puts it above the image.
      foreground.setBounds(0, 0, getWidth(), getHeight());
      foreground.draw(canvas);
    }
  }
}
