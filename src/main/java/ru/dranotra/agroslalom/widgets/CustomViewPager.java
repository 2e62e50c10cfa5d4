/*
 * Each intercepted touch first feeds a scale gesture detector, and the pager takes the touch for
 * paging only when scrolling is enabled and no pinch is in progress; setScrollable switches that
 * state.
 */
package ru.dranotra.agroslalom.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import android.support.v4.view.ViewPager;

import unnamed.ScaleListener;

public class CustomViewPager extends ViewPager {
  boolean scrollable = true;
  /**
   * Built in a field initializer, which runs after the ViewPager constructor, so getContext()
   * already returns the context.
   */
  ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener(this));

  public CustomViewPager(Context context) {
    super(context);
  }

  public CustomViewPager(Context context, AttributeSet attr) {
    super(context, attr);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    if (scrollable) {
      scaleDetector.onTouchEvent(event);
      if (!scaleDetector.isInProgress()) {
        // An IllegalArgumentException from the ViewPager is ignored, and the event falls through
        // to return false.
        try {
          return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) { /* ignored */ }
      }
    }
    // Returning false leaves the touch to the child pages.
    return false;
  }

  /**
   * Set scroll capability state.
   *
   * @param state Scroll capability state.
   */
  public void setScrollable(boolean state) {
    scrollable = state;
  }
}
