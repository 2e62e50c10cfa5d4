/*
 * Applies a two-finger gesture: adds its rotation to psi, multiplies scale by its factor clamped
 * to MIN_SCALE..MAX_SCALE (9000 x 1.5 becomes 10000), then updates the view.
 */
package unnamed;

class ScaleGestureListener implements GestureListener {
	final SlalomSurfaceView view;

	ScaleGestureListener(SlalomSurfaceView view) {
		this.view = view;
	}
	
	@Override
	public boolean onGesture(TwoFingerGestureDetector detector) {
		view.psi += detector.getRotation();
		float newScale = Math.min(Math.max(view.scale * detector.getScale(), SlalomSurfaceView.MIN_SCALE), SlalomSurfaceView.MAX_SCALE);
		view.updateView(newScale, view.position, view.psi);
		return true;
	}
}
