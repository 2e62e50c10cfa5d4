/*
 * Drives the live work screen: it inflates the layout, wires the baseline, tank and flow handlers,
 * and keeps a TrackView bound to the service's current field. Lifecycle and service callbacks call
 * attachTrack, which builds a new TrackView only when the field object changes, and releaseTrack,
 * which removes it. Each location fix goes through handleLocation. That method feeds the baseline
 * controller and track view, then writes line number, deviation, areas, speed and width into the
 * text widgets. Flow controls show only when the meter mode is non-zero and the state reports flow
 * data; in mode 2 the volume keys nudge the stored flow rate.
 */
package unnamed;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.dranotra.agroslalom.AgroslalomService;
import ru.dranotra.agroslalom.R;
import ru.dranotra.agroslalom.activities.MainActivity;
import ru.dranotra.agroslalom.widgets.DeviationIndicatorWidget;
import ru.dranotra.agroslalom.widgets.StylableImageButton;
import ru.dranotra.agroslalom.widgets.ThreatingButton;

public class WorkFragment extends AgroslalomFragment {
	private static String TAG = "WorkFragment";
	ViewGroup rootView;
	TrackView trackView;
	FrameLayout container;
	DeviationIndicatorWidget deviationIndicator;
	ImageButton trackImage;
	TextView mTextDistance;
	TextView lineNumberText;
	TextView headingText;
	TextView speedText;
	TextView lengthText;
	TextView offsetText;
	ThreatingButton threatButton;
	TextView flowRateText;
	TextView tankText;
	ButtonPressHandler baselineController;
	SharedPreferences preferences;
	Drawable flowBackground;
	View flowRateView;
	View tankCapacityView;
	/**
	 * The field shown in trackView; attachTrack compares it by reference to decide whether to
	 * rebuild the view.
	 */
	RecordedTrack session;
	int threatColor;
	int textColor;
	/**
	 * Mirrors fragment visibility and is passed to each new TrackView, so a view built while
	 * hidden starts inactive.
	 */
	boolean active = false;
	boolean showCourse = false;
	/**
	 * Set by updateControls; handleLocation refreshes the flow and tank text only while this is
	 * true.
	 */
	boolean showFlowControls = false;
	/**
	 * Local copy of the last state passed to handleStateChanged, read by updateControls for
	 * hasFlowData.
	 */
	final LocationState positionHistory = new LocationState();
	/**
	 * Marked when a volume key changes the flow rate; for 1.5 s afterwards the flow display shows
	 * the set rate instead of the measured one.
	 */
	final ActionTimer actionTimer = new ActionTimer();

	@Override
	public void onVisibilityChanged(boolean visible) {
		// A fragment that becomes visible first picks up any change of field; the state is then
		// pushed to whichever view exists, including one just built.
		active = visible;
		if (active)
			attachTrack();

		if (trackView != null)
			trackView.setActiveState(visible);
	}

	@Override
	public View onCreateView(LayoutInflater unusedInflater, ViewGroup container, Bundle savedInstanceState) {
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		LayoutInflater inflater = InflaterProvider.wrap(unusedInflater, this);
		rootView = (ViewGroup) inflater.inflate(R.layout.work_screen, container, false);

		setRequestInterval(0);
		mTextDistance = (TextView) rootView.findViewById(R.id.TextDistance);
		speedText = (TextView) rootView.findViewById(R.id.TextSpeed);
		this.container = (FrameLayout) rootView.findViewById(R.id.main);
		deviationIndicator = (DeviationIndicatorWidget) rootView.findViewById(R.id.DeviationIndicator);
		threatButton = (ThreatingButton) rootView.findViewById(R.id.ButtonThreat);
		lineNumberText = (TextView) rootView.findViewById(R.id.TextLineNumber);
		headingText = (TextView) rootView.findViewById(R.id.headingText);
		lengthText = (TextView) rootView.findViewById(R.id.lengthText);
		offsetText = (TextView) rootView.findViewById(R.id.TextOffset);
		baselineController = new ButtonPressHandler(getActivity());
		baselineController.setButtonTarget((StylableImageButton)rootView.findViewById(R.id.BaselineButton));
		baselineController.setOnLongClickListener(new DeleteBaselineLongClickListener(this));
		baselineController.setOnClickListener(new BaselineClickListener(this));
		trackImage = (ImageButton) rootView.findViewById(R.id.FinishButton);
		tankText = (TextView) rootView.findViewById(R.id.TankText);
		flowRateText = (TextView) rootView.findViewById(R.id.FlowRate);
		tankCapacityView = rootView.findViewById(R.id.TankCapacity);
		flowRateView = rootView.findViewById(R.id.FlowRateView);
		// Tank long press opens the capacity picker and tap resets; flow tap edits the rate and
		// long press asks the flow meter to stop.
		tankCapacityView.setOnLongClickListener(new TankCapacityLongClickListener(this));
		tankCapacityView.setLongClickable(true);
		tankCapacityView.setOnClickListener(new ResetFlowClickListener(this));
		flowRateView.setOnClickListener(new FlowRateClickListener(this));
		flowRateView.setLongClickable(true);
		flowRateView.setOnLongClickListener(new FlowStopLongClickListener(this));

		// The stroked border, 3 dp converted to pixels for the screen density, frames the flow
		// rate text while it shows a user-set rate (see updateFlowDisplay).
		ShapeDrawable shape = new ShapeDrawable(new RectShape());
		float border = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		shape.getPaint().setColor(ThemeHelper.getColor(getActivity().getApplicationContext(), ColorRole.FOREGROUND));
		shape.getPaint().setStrokeWidth(border);
		shape.getPaint().setStyle(Paint.Style.STROKE);
		flowBackground = shape;

		return rootView;
	}

	/**
	 * The track view gets the key first. Otherwise, on key down only, volume up or down changes
	 * the stored flow rate by 0.1, only in flow meter mode 2 and never below 0.5. Example: 0.55
	 * minus 0.1 is 0.45, which is raised to 0.5. Returns true when the key was consumed.
	 */
	public boolean handleVolumeKey(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (trackView != null) {
			handled = trackView.onKeyDown(keyCode, event);
		}

		if (handled)
			return handled;

		if (event.getAction() != KeyEvent.ACTION_DOWN)
			return false;

		float adjust;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				adjust = 0.1f;
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				adjust = -0.1f;
				break;
			default:
				return false;
		}

		if (adjust == 0)
			return true;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		if (FlowMeter.readMode(settings) != 2)
			return false;

		SharedPreferences.Editor editor = settings.edit();
		float prevRate = settings.getFloat("flow_rate", 4.0f);
		float newRate = prevRate + adjust;
		if (newRate < 0.5f)
			newRate = 0.5f;
		editor.putFloat("flow_rate", newRate);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// the next updateFlowDisplay already reads the new rate.
		editor.apply();
		// Starts the 1.5 s window in which updateFlowDisplay shows this set rate on the bordered
		// background.
		if (actionTimer != null)
			actionTimer.markAction();
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		attachTrack();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (trackView != null) {
			trackView.onResume();
			trackView.startUpdates();
		}

		textColor = flowRateText.getCurrentTextColor();
		threatColor = ThemeHelper.getColor(getActivity(), ColorRole.THREATING);

		// Hide the action bar
		getActivity().getWindow().getDecorView();
		ActionBar ab = getActivity().getActionBar();
		if (ab != null) {
			ab.hide();
		}

		// The baseline icon is refreshed here, and attachTrack refreshes it again if it builds a
		// new view.
		updateBaselineIcon();

		attachTrack();

		// Preferences are read again so a course_indicator change made elsewhere shows on return;
		// the heading stays blank until the next fix.
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		showCourse = preferences.getBoolean("course_indicator", false);
		this.headingText.setText("");

		updateControls();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (trackView != null) {
			trackView.onPause();
			trackView.stopUpdates();
		}
	}

	@Override
	public void onStop() {
		// Stopping drops the track view and session; onStart builds them again through
		// attachTrack.
		super.onStop();
		releaseTrack();
	}

	public void onThreat(View v) {
		// Toggles the provider's enabled flag; with no provider nothing happens.
		LocationProvider provider = getProvider();
		if (provider != null)
			provider.setEnabled(!provider.isEnabled());
	}

	public void onFinish(View v) {
		if (session == null)
			return;

		// While the session is smoothing, a press only ends smoothing and refreshes the icon; a
		// later press ends the session.
		if (session.isSmoothing()) {
			session.stopSmoothing();
			updateFinishIcon();
		} else {
			stopProviderRequest();
			session = null;
			releaseTrack();
			// Clearing the service's current field keeps later attachTrack calls from rebuilding
			// the view for this field.
			getService().setCurrentField(null);
			((MainActivity) getActivity()).selectTab(2);
		}
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		super.onServiceConnected(className, service);
		attachTrack();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		super.onServiceDisconnected(className);
		// With the service gone there is no field, so the view is dropped; attachTrack returns
		// early until getService gives a service again.
		session = null;
		releaseTrack();
	}

	@Override
	public void handleLocation(TimedPose pose, float speed, float bearing) {
		// Flow and tank text update on every fix, even when no track is shown.
		if (showFlowControls)
			updateFlowDisplay();

		if (trackView == null || session == null)
			return;

		baselineController.handleEvent(pose);
		// The service's treatment width is stamped on the pose before the view uses it.
		float threatment = getService().getThreatmentWidth();
		pose.setSwathWidth(threatment);
		trackView.updatePosition(pose, bearing);

		long lineNumber = trackView.getLineNumber();
		float deviation = trackView.getDeviation();
		String side;
		// The sign of the line number picks the side: positive gives R, negative gives L, zero no
		// letter; for example -3 shows as 3L.
		if (lineNumber == 0)
			side = "";
		else
			side = lineNumber > 0 ? "R" : "L";
		String number = String.format("%d%s", Math.abs(lineNumber), side);
		lineNumberText.setText(number);
		threatButton.setThreating(pose.isEnabled());

		float totalDistance = session.getTreatedArea();
		float deposit = session.getEstimatedArea();
		getString(R.string.units);
		// The treated area is shown alone, or followed by a slash, a line break and the estimated
		// area when the estimate is non-zero.
		String unitsStr = deposit == 0 ? "" : "/\n" + RecordedTrack.formatNumber(deposit);
		String distance = RecordedTrack.formatNumber(totalDistance) + unitsStr;
		mTextDistance.setText(distance);

		// Speed times 3.6 converts m/s to km/h; below 20 one decimal shows, e.g. 5 m/s as 18.0,
		// and above it a whole number, e.g. 7 m/s as 25.
		double kph = speed * 3.6;
		if (kph < 20)
			speedText.setText(String.format("%.1f", kph));
		else
			speedText.setText(String.format("%d", (int) kph));

		lengthText.setText(String.format("%d m", (int) pose.getAltitude()));
		// The width shows one decimal only when its first decimal digit is above 1: for 2.5, 25 %
		// 10 is 5, giving 2.5 m; for 3.0 the remainder is 0, giving 3 m.
		if ((threatment * 10) % 10 > 1)
			offsetText.setText(String.format("%.1f m", threatment));
		else
			offsetText.setText(String.format("%d m", (int) threatment));

		deviationIndicator.setDeviation(deviation);

		if (showCourse) {
			// Adding 360 before the modulo turns a negative bearing into the 0–359 range; %03d
			// pads to three digits, so 5 degrees shows as 005°.
			int degrees = (int) ((bearing * 180 / 3.14157 + 360) % 360);
			headingText.setText(String.format("%03d\u00b0", degrees));
		} else {
			headingText.setText("");
		}

		// Checked on every fix, but updateFinishIcon redraws only when the smoothing state
		// changes.
		updateFinishIcon();
	}

	@Override
	public void handleStateChanged(LocationState history) {
		// The state is copied so updateControls can read it later, for example from onResume.
		positionHistory.copyFrom(history);
		threatButton.setActive(history.isActive());
		updateControls();
	}

	protected void updateControls() {
		int mode = FlowMeter.readMode(preferences);
		// Flow controls need a non-zero meter mode and flow data; INVISIBLE keeps their
		// space in the layout.
		showFlowControls = mode > 0 && positionHistory.hasFlowData();
		int controlsVisibility = showFlowControls ? View.VISIBLE : View.INVISIBLE;
		tankCapacityView.setVisibility(controlsVisibility);
		flowRateView.setVisibility(controlsVisibility);
		// The rate view is tappable only in mode 2, the same mode in which volume keys change the
		// rate.
		flowRateView.setEnabled(mode == 2);
	}

	/**
	 * Below 10 the rate shows one decimal, e.g. 4.0; from 10 up the integer part, e.g. 12.7 shows
	 * as 12.
	 */
	protected void showFlowRate(float rate) {
		if (rate < 10)
			flowRateText.setText(String.format("%.1f", rate));
		else
			flowRateText.setText(String.format("%d", (int) rate));
	}

	protected void updateFlowDisplay() {
		// Within 1.5 s of a volume-key change the stored rate shows on the stroked border;
		// otherwise the controller's measured rate shows on the blue background.
		if (actionTimer.isRecent()) {
			float rate = preferences.getFloat("flow_rate", 4.0f);
			showFlowRate(rate);
			flowRateText.setBackgroundDrawable(flowBackground);
		} else {
			showFlowRate(AgroslalomService.getController().getFlowRate());
			flowRateText.setBackgroundResource(R.drawable.holo_blue_background);
		}

		updateTankDisplay();
	}

	protected void updateTankDisplay() {
		float capacity = AgroslalomService.getController().getCurrentVolume();
		// Below 20 the volume shows one decimal, e.g. 7.5; from 20 up it shows as an integer
		// padded to three digits, e.g. 45 as 045.
		if (capacity < 20)
			tankText.setText(String.format("%03.1f", capacity));
		else
			tankText.setText(String.format("%03d", (int) capacity));
	}

	protected void releaseTrack() {
		// With no view this does nothing and session is left as it is, so callers that must drop
		// the field set session to null themselves.
		if (trackView != null) {
			container.removeView(trackView);
			trackView.stopUpdates();
			trackView = null;
			session = null;
		}
	}

	protected void attachTrack() {
		if (getService() == null)
			return;

		boolean attaching = false;
		// The left operand reads the old session before the assignment stores the new one, so
		// attaching is true only when the service's field is a different object, null included.
		attaching = session != (session = getService().getCurrentField());

		// A change to null only stores null; the old view stays until releaseTrack removes it.
		if (session != null && attaching) {
			MainActivity context = (MainActivity) getActivity();
			// An earlier view stops its updates, as releaseTrack does, before it is replaced.
			if (trackView != null)
				trackView.stopUpdates();
			trackView = new TrackView(context.getApplicationContext(), session, context.getViewPager());
			trackView.setActiveState(active);
			trackView.startUpdates();
			// removeAllViews empties the container so that only the new view remains.
			container.removeAllViews();
			container.addView(trackView);
			String title = getString(R.string.track_title) + ":" + session.getName();
			getActivity().setTitle(title);

			updateBaselineIcon();
			updateFinishIcon();
		}
	}

	protected void updateBaselineIcon() {
		// 1 - straight line baseline, 2 - path baseline
		int baselineType = 1;
		if (session != null && trackView != null) {
			int baselineIndex = trackView.getCurrentBaseline();
			// If no baseline is picked yet (-1 until the renderer's first update) or the index is
			// past the segment list, the straight-line icon stays.
			if (baselineIndex >= 0 && session.getSegments().size() > baselineIndex)
				baselineType = ((Baseline) session.getSegments().get(baselineIndex)).getType();
		}
		ImageButton buttonBaseline = (ImageButton) rootView.findViewById(R.id.BaselineButton);
		// Type values other than 1 and 2 leave the current icon unchanged.
		if (baselineType == 1) {
			buttonBaseline.setImageResource(R.drawable.pattern_new);
		} else if (baselineType == 2) {
			buttonBaseline.setImageResource(R.drawable.pattern_btn_path);
		}
	}

	/**
	 * The smoothing state last drawn on the finish button, so the bitmap is rebuilt only when that
	 * state flips; it resets when there is no session.
	 */
	boolean smoothingShown = false;
	protected void updateFinishIcon() {
		if (session == null) {
			smoothingShown = false;
			return;
		}

		boolean smoothing = session.isSmoothing();
		if (smoothing == smoothingShown)
			return;

		if (smoothing) {
			TrackMode mode = session.getMode();
			int overlayResId = R.drawable.track;
			// The overlay follows the track mode; a mode not listed here keeps R.drawable.track.
			switch (mode) {
				case BORDERS_2:
					overlayResId = R.drawable.border2;
					break;
				case BORDERS_3:
					overlayResId = R.drawable.border3;
					break;
				case ALL_BORDERS:
					overlayResId = R.drawable.border4;
					break;
				case ALL_TRACK:
					overlayResId = R.drawable.track;
					break;
			}

			Bitmap trackBmp = BitmapFactory.decodeResource(getResources(), overlayResId);
			Bitmap stopBmp = BitmapFactory.decodeResource(getResources(), R.drawable.stop);
			Bitmap resultBitmap = Bitmap.createBitmap(trackBmp.getWidth(), trackBmp.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(resultBitmap);
			canvas.drawBitmap(trackBmp, 0, 0, null);
			int wdt = trackBmp.getWidth();
			int hgt = trackBmp.getHeight();
			// The middle of the stop bitmap, from 1/10 to 9/10 of the track bitmap's size, is
			// scaled into the bottom-right quarter; for a 100x100 image the source spans 10 to 90
			// and the destination 50 to 100.
			canvas.drawBitmap(stopBmp, new Rect(wdt / 10, hgt / 10, 9 * wdt / 10, 9 * hgt / 10), new Rect(
					wdt / 2, hgt / 2, wdt, hgt), null);
			trackImage.setImageBitmap(resultBitmap);
		} else {
			trackImage.setImageResource(R.drawable.stop);
		}

		smoothingShown = smoothing;
	}
}
