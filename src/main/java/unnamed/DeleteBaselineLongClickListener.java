/*
 * Long-press handler that reaches into WorkFragment's session and track view.
 */
package unnamed;

import android.view.View;

/**
 * Long press removes the track view's current baseline from the session; the event is always
 * consumed.
 */
class DeleteBaselineLongClickListener implements View.OnLongClickListener {
	final WorkFragment outer;

	DeleteBaselineLongClickListener(WorkFragment workFragment) {
		this.outer = workFragment;
	}

	@Override
	public boolean onLongClick(View v) {
		// Either may be null before the work screen is set up, and the press is then swallowed
		// with no effect.
		if (outer.session == null || outer.trackView == null)
			return true;
		int baseline = outer.trackView.getCurrentBaseline();
		outer.session.removeSegment(baseline);
		return true;
	}
}
