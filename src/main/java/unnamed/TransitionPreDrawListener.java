package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

/**
 * One-shot listener that starts a transition once the view is laid out, just before its first
 * draw.
 */
class TransitionPreDrawListener implements ViewTreeObserver.OnPreDrawListener
{
	final ControlHost host;
	final View view;
	final Object transition;
	final ArrayList views;
	final LayerHolder state;
	final boolean isPop;
	final PanelHost enterTransition;
	final PanelHost exitTransition;

	TransitionPreDrawListener(final ControlHost host_, final View view_, final Object listener_, final ArrayList mOtherViews, final LayerHolder mState, final boolean mIsPop, final PanelHost mReplterRoot, final PanelHost mFinishedRoot)
	{
		super();
		host = host_;
		view = view_;
		transition = listener_;
		views = mOtherViews;
		state = mState;
		isPop = mIsPop;
		enterTransition = mReplterRoot;
		exitTransition = mFinishedRoot;
	}

	@Override
	public boolean onPreDraw()
	{
		// Removed first so the transition starts only once, even though this is called before
		// every draw.
		view.getViewTreeObserver().removeOnPreDrawListener(this);
		 if (transition != null)
	        {
			 	TransitionHelper.prepareViews(transition, views);
	            // Emptied between the helper calls, so entries from prepareViews do not carry into
	            // setTargets.
	            views.clear();
	            TransitionState mOverallTransition = host.createTransition(state, isPop, enterTransition);
	            TransitionHelper.setTargets(transition, state.view, mOverallTransition, views);
	            host.prepareTransition(mOverallTransition, state);
	            host.runTransition(state, enterTransition, exitTransition, isPop, mOverallTransition);
	        }

		// Drawing goes ahead whether or not a transition ran.
		return true;
	 }
}
