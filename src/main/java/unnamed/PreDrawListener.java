package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Слушатель вызывается один раз перед отрисовкой view.
 * 
 */
class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	final int position;
	final View view;
	final ControlHost owner;
	final LayerHolder target;
	final Object data;

	PreDrawListener(ControlHost owner, View view, LayerHolder target,
			int position, Object data) {
		this.owner = owner;
		this.view = view;
		this.target = target;
		this.position = position;
		this.data = data;
	}

	/**
	 * Unsubscribes before binding so the holder is bound only once; returning true lets the
	 * current draw go ahead.
	 */
	@Override
	public boolean onPreDraw() {
		// отписываемся
		view.getViewTreeObserver().removeOnPreDrawListener(this);
		ControlHost.bindHolder(owner, target, position, data);
		return true;
	}
}
