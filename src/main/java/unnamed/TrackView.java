/*
 * Extends the shared surface view for the live map. Positions arrive through updatePosition only
 * between startUpdates and stopUpdates. Each one is queued to the renderer as a CurrentPoseTask,
 * while the view is recentred at the current scale. The three getters read the course's baseline
 * tracker on the calling thread and fall back to 0 when there is no best baseline. Touches go to
 * the base class after the pager is told whether it may scroll.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;

import ru.dranotra.agroslalom.widgets.CustomViewPager;

/**
 * Map of the current field on the work screen and in the baseline preview: the field view,
 * centred on each fix with the map turned to the bearing, which also draws the vehicle, the
 * cursor and the baseline guides. It reads the current line and deviation from the field's
 * baseline tracker. While a finger pans or pinches the map, the pager does not page.
 */
public class TrackView extends SlalomSurfaceView {
	final CustomViewPager pager;
	/**
	 * False until startUpdates, so positions arriving before it are dropped.
	 */
	boolean updating = false;

	/**
	 * @param pager the pager to hold while the map is touched, or null
	 */
	public TrackView(Context context, RecordedTrack track, CustomViewPager pager) {
		super(context);
		this.pager = pager;
		// Every layer but the path, so the cursor is drawn.
		drawMask = 31;
		setField(track);
		// Until the first fix the view shows the field's origin at the closest zoom.
		updateView(MIN_SCALE, new TimedPose(0, track.getFallbackLocation(), 0), 0);
	}

	/**
	 * The map is drawn continuously while it is shown, otherwise only when something changes.
	 */
	public void setActiveState(boolean active) {
		setRenderMode(active ? RENDERMODE_CONTINUOUSLY : RENDERMODE_WHEN_DIRTY);
	}

	public void startUpdates() {
		updating = true;
	}

	/**
	 * Fixes are ignored from now on, so none queue up for a paused renderer.
	 */
	public void stopUpdates() {
		updating = false;
	}

	/**
	 * Shows a new fix: the vehicle and the cursor move to it, and the map is centred on it and
	 * turned to the bearing (radians).
	 */
	public void updatePosition(TimedPose pose, float bearing) {
		if (!updating)
			return;
		// A new TimedPose is built from pose, so the queued task does not share the caller's
		// object, which may change before the task runs.
		queueEvent(new CurrentPoseTask(renderer, new TimedPose(pose), bearing));
		// The current zoom is kept; only the centre and rotation follow the position.
		updateView(scale, pose, bearing);
	}

	/** Number of the current line beside the baseline; negative on the left, 0 without a baseline. */
	public long getLineNumber() {
		BaselineTracker tracker = course.getBaselineTracker();
		return tracker.hasBestBaseline() ? tracker.getCurrentLine() : 0;
	}

	/** Deviation from the current line; 0 (bar centred) without a baseline. */
	public float getDeviation() {
		BaselineTracker tracker = course.getBaselineTracker();
		return tracker.hasBestBaseline() ? tracker.getBestRate() : 0;
	}

	/** Index of the baseline being followed among the field's segments. */
	public int getCurrentBaseline() {
		// Read without checking hasBestBaseline, unlike the two getters above.
		return course.getBaselineTracker().getBestIndex();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (pager != null) {
			int action = event.getActionMasked();
			// Paging is allowed again only when the gesture ends with up or cancel. Every other
			// action, including a second finger joining a pinch, keeps it blocked.
			pager.setScrollable(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * A tap selects no track point here; that is the field view's job. The work map draws no path
	 * layer, so the base class's selection would find no path matrix.
	 */
	@Override
	protected void selectPointAt(float x, float y) {
	}
}
