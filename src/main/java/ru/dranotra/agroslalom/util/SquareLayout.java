package ru.dranotra.agroslalom.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Always forces layout to be square by comparing width and height of assigned frame.
 */
public class SquareLayout extends RelativeLayout {

  /**
   * Ratio, defining element size.
   *
   * 1.0 - equal size of height and width.
   * 4.0/3.0 - height is 3/4 of width.
   */
  private final double ratio = 1.0f;

  /**
   * Construct square layout object.
   *
   * @param context Context to apply values to.
   */
  public SquareLayout(Context context) {
    super(context);
  }

  /**
   * Construct square layout object with parameters.
   *
   * @param context Context to apply values to.
   * @param attrs XML attributes to decode into.
   */
  public SquareLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    // Calculate optimal size.
    int width  = View.MeasureSpec.getSize(widthMeasureSpec);
    int height = View.MeasureSpec.getSize(heightMeasureSpec);
    // The longer side is cut to match the other, rounded to the nearest pixel. For example,
    // 300x200 becomes 200x200.
    if (width > (int)(height * ratio + 0.5)) {
      width = (int)(height * ratio + 0.5);
    } else {
      // Equal and taller-than-wide frames take this branch, so height follows width: 200x300
      // becomes 200x200.
      height = (int)(width / ratio + 0.5);
    }

    // Re-specify control size and measure.
    super.onMeasure(View.MeasureSpec.makeMeasureSpec(width,  View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

  }

}
