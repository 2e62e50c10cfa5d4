/*
 * Subclass of the stock scale listener that overrides no callback, so every gesture step uses the
 * defaults.
 */
package unnamed;

import android.view.ScaleGestureDetector;

import ru.dranotra.agroslalom.widgets.CustomViewPager;

/**
 * Lets the pager's scale detector follow a pinch. The pager only asks the detector whether a pinch
 * is in progress, so the default callbacks (onScaleBegin answers true) are all it needs.
 */
public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	public ScaleListener(CustomViewPager pager) {
	}
}
