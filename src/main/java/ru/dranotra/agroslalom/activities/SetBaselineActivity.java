/*
 * Records an A–B baseline for the service's current field while driving. The state field moves
 * PREPARE → A_WAIT → A_SET → B_WAIT → B_SET: fixes advance it on their own, and the A and B
 * buttons can also set points by hand. The width comes from the picker or the text field and is
 * pushed to the service as a manual width while the screen is in front. Reaching B_SET stores the
 * baseline, attaches it to the field as a segment, saves type and width to preferences and opens
 * the map tab. The screen needs a connected service with a current field; without one it finishes.
 */
package ru.dranotra.agroslalom.activities;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import ru.dranotra.agroslalom.R;

import unnamed.BearingCalculator;
import unnamed.Baseline;
import unnamed.RecordedTrack;
import unnamed.ThemeHelper;
import unnamed.BaselineLongClickListener;
import unnamed.BaselineBackListener;
import unnamed.BaselineSetupStep;
import unnamed.ErrorLog;
import unnamed.ButtonPressHandler;
import unnamed.AgroslalomActivity;
import unnamed.TimedPose;
import unnamed.TrackView;

public class SetBaselineActivity extends AgroslalomActivity 
implements NumberPicker.OnValueChangeListener, TextView.OnEditorActionListener {

    TextView distanceView, speedView, bearingView;
    EditText widthEdit;
    ImageButton beginButton, finishButton;
    public CheckBox applyAllCheck;
    ImageView directionIcon;
    /**
     * Most recent fix, assigned in onLocation before anything else there reads it.
     */
    TimedPose lastFix;
    NumberPicker widthPicker;
    TimedPose startPoint;
    TimedPose endPoint;
    /**
     * Current width, written to the fixes taken as A and B by hand and to the stored baseline.
     */
    float baselineWidth;
    /**
     * Segment count taken when the service connected. It is the index a new baseline replaces when
     * applyAllCheck is unchecked.
     */
    int segmentCount = 0;
    // 1: AB line, 2: A+ line
    int baselineType = 1;
    TrackView previewView;
    FrameLayout mapContainer;
    boolean showBearing = false, showPreview = false; 
    BaselineSetupStep state = BaselineSetupStep.PREPARE;
    int colorNormal, colorWarning, colorSelected;
    ButtonPressHandler gestureHelper;
    private SharedPreferences preferences;
    private static String TAG = "SetBaselineActivity";
    private static String PREF_BY_THREAT = "ab_by_threat";
    private static String PREF_TYPE = "ab_type";
    private static String PREF_DRAW_TRACK = "ab_draw_track";    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeHelper.applyTheme(this);
        colorSelected = getResources().getColor(R.color.ui_selected);
        colorNormal = getResources().getColor(R.color.ui_normal);
        colorWarning = getResources().getColor(R.color.ui_warning);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        showPreview = preferences.getBoolean(PREF_DRAW_TRACK, false);
        setRequestInterval(0);
        setContentView(R.layout.activity_ab);
        updateTypeButtons();
        widthEdit = (EditText)findViewById(R.id.threatment_width_manual);
        widthPicker = (NumberPicker)findViewById(R.id.threatment_width);
        // The picker covers whole values 10..50, while the text field accepts widths from 2 up to
        // the picker maximum.
        widthPicker.setMinValue(10);
        widthPicker.setMaxValue(50);
        widthEdit.setOnEditorActionListener(this);
        widthPicker.setOnValueChangedListener(this);
        beginButton = (ImageButton)findViewById(R.id.set_a_point);
        finishButton = (ImageButton)findViewById(R.id.set_b_point);
        applyAllCheck = (CheckBox)findViewById(R.id.by_threat_all);
        directionIcon = (ImageView)findViewById(R.id.direction_status_icon);
        // Both point buttons stay off until the first fix moves the state out of PREPARE.
        beginButton.setEnabled(false);
        finishButton.setEnabled(false);
        mapContainer = (FrameLayout)findViewById(R.id.ab_map_container);
        findViewById(R.id.button_back).setEnabled(false);
        gestureHelper = new ButtonPressHandler(this);
        gestureHelper.setViewTarget(applyAllCheck);
        gestureHelper.setOnLongClickListener(new BaselineLongClickListener(this));
        gestureHelper.setOnClickListener(new BaselineBackListener(this));
        speedView = (TextView)findViewById(R.id.speed_showing); 
        bearingView = (TextView)findViewById(R.id.bearing_showing);
        distanceView = (TextView)findViewById(R.id.driven_distance); 
        showBearing = preferences.getBoolean("course_indicator", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ensurePreview();
        // The width is first taken from preferences; onServiceConnected loads it again from the
        // field's best baseline once the service is there.
        loadBaseline(null);
        updatePicker();
        widthEdit.setText(String.valueOf(baselineWidth));
        baselineType = preferences.getInt(PREF_TYPE, 1);
        updateTypeButtons();
        if (previewView != null) {
            previewView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getService() != null) {
        	// The manual width is reset to 0 whenever the screen leaves the front. onResume sets
        	// it again when the service is connected.
        	getService().setManualWidth(0);
        }
        if (previewView != null) {
            previewView.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (previewView != null) {
            // The preview is dropped at stop, so ensurePreview builds a new one on the next resume
            // or connection.
            mapContainer.removeView(previewView);
            previewView = null;
        }
    }

    public void onSelectType(View v) {
        if (v.getId() == R.id.set_ab) {
            baselineType = 1;
        } else if (v.getId() == R.id.set_aplus) {
            baselineType = 2;
        }
        updateTypeButtons();
    }

    /**
     * Exactly one of the two type buttons is shown as selected; any type other than 2 counts as
     * AB.
     */
    protected void updateTypeButtons() {
        View abView = findViewById(R.id.set_ab);
        View aplusView = findViewById(R.id.set_aplus);
        View activeView = null;
        View inactiveView = null;
        if (baselineType == 2) {
            activeView = aplusView;
            inactiveView = abView;
        } else {
            activeView = abView;
            inactiveView = aplusView;
        }
        activeView.setSelected(true);
        inactiveView.setSelected(false);
    }

    public void onBeginBaseline(View b) {
        // A may be re-set until B is set. lastFix holds the latest fix and is non-null, because
        // these states are reached only after onLocation. Setting A again while already in A_SET
        // only replaces startPoint.
        if ((state == BaselineSetupStep.A_WAIT) || (state == BaselineSetupStep.A_SET) || (state == BaselineSetupStep.B_WAIT)) {
            startPoint = lastFix;
            // setSwathWidth acts on the fix object itself, which is the same one held in lastFix until
            // the next fix.
            startPoint.setSwathWidth(baselineWidth);
            setState(BaselineSetupStep.A_SET);
        } else {
            ErrorLog.logUniqueFailure("Setting A point may be done only in A_WAIT mode");
        }
    }

    public void onFinishBaseline(View b) {
        // B can only be set by hand in B_WAIT, which is reached after moving more than 10 from A.
        if (state == BaselineSetupStep.B_WAIT) {
            endPoint = lastFix;
            endPoint.setSwathWidth(baselineWidth);
            setState(BaselineSetupStep.B_SET);
        } else {
            ErrorLog.logUniqueFailure("Setting B point may be done only in B_WAIT mode");
        }
    }

    public void onBack(View v) {
        if (getService() != null) {
            RecordedTrack field = getService().getCurrentField();
            if (field != null) {
                // The field's baseline tracker is reset before leaving.
                field.getBaselineTracker().clearBaselines();
            }
        }
    	finish();
    }

    @Override
    public boolean onEditorAction(TextView tv, int actionId, KeyEvent e) {
        // Empty or unreadable text (such as "." or "-") keeps the previous width. The result is
        // clamped to 2..picker max: "1" gives 2, "80" gives 50. Returning true consumes the action.
        String editText = tv.getText().toString();
        if (editText.length() > 0) {
            try {
                baselineWidth = Float.parseFloat(editText);
            } catch (NumberFormatException unreadable) {
                widthEdit.setText(String.valueOf(baselineWidth));
            }
        }
        float newWidth = Math.max(2.f, Math.min(widthPicker.getMaxValue(), baselineWidth));
        if (newWidth != baselineWidth) {
            baselineWidth = newWidth;
            widthEdit.setText(String.valueOf(baselineWidth));
        }
        updatePicker();
        if (getService() != null) {
            getService().setManualWidth(baselineWidth);
        }
        return true;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Because the picker minimum is 10, a typed width below 10, such as 5, shows as 10 in the
        // picker. A change reporting 10 is then ignored so that the typed 5 is kept.
        if ((newVal == 10) && (baselineWidth < 10)) {
          // Do nothing
        } else {
            baselineWidth = newVal;
            widthEdit.setText(String.valueOf(baselineWidth));
            if (getService() != null) {
                getService().setManualWidth(baselineWidth);
            }
        }
    }

    protected void saveSettings() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_TYPE, baselineType);
        // The width is stored under the same key that NewFieldActivity reads as its default
        // treatment width.
        editor.putFloat("threatment_width", baselineWidth);
        editor.apply();
    }

    /**
     * Precedence: the stored preference (25 when unset), then the width of the field's best
     * baseline if there is one. The result goes to the service, the text field and the picker.
     */
    protected void loadBaseline(RecordedTrack field) {
        baselineWidth = preferences.getFloat("threatment_width", 25);
        if (field != null) {
            Baseline baseline = field.getBaselineTracker().getBestBaseline();
            if (baseline != null) {
                baselineWidth = baseline.getWidth();
            }
        }
        if (getService() != null) {
            getService().setManualWidth(baselineWidth);
        }
        widthEdit.setText(String.valueOf(baselineWidth));
        updatePicker();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        RecordedTrack field = getService().getCurrentField();
        // With no current field, location requests stop and the screen closes before any state
        // change can need a field.
        if (field == null) {
            stopProviderRequest();
            finish();
        } else {
            loadBaseline(field);
            // The count is taken before this screen adds any segment.
            segmentCount = field.getSegments().size();
        }
        // Also called from onResume, because the preview needs both the service and the field, and
        // either callback may come last.
        ensurePreview();
    }

    @Override
    public void onLocation(TimedPose loc, float speed, float yaw) {
        BaselineSetupStep newState = state;
        // Status of the previous fix, captured before lastFix is replaced.
        boolean oldStatus = (lastFix != null) && lastFix.isEnabled();
        lastFix = loc;
        gestureHelper.handleEvent(loc);
        // Each fix is stamped with the service's current treatment width; the A and B buttons
        // overwrite it with baselineWidth.
        loc.setSwathWidth(getService().getThreatmentWidth());
        if (previewView != null) {
            previewView.updatePosition(loc, yaw);
        }
        boolean stateUpdated = false;
        // The icon and stateUpdated change only when the enabled status differs from the previous
        // fix's. The first fix counts as a change only if it is enabled.
        if (oldStatus != loc.isEnabled()) {
            oldStatus = loc.isEnabled();
            int imageResId = (oldStatus ? R.drawable.reference_ok_2 : R.drawable.reference_not_ok_2);
            directionIcon.setImageResource(imageResId);
            stateUpdated = true;
        }
        switch (state) {
            case PREPARE:
                // The first fix after start leaves PREPARE, which enables the A button.
                newState = BaselineSetupStep.A_WAIT;
                break;
            case A_WAIT: {
                // A is taken automatically at the fix where the status turns on.
                if (stateUpdated && oldStatus) {
                    startPoint = loc;
                    newState = BaselineSetupStep.A_SET;
                }
                break;
            }
            case A_SET: {
                if (startPoint != null) {
                    BearingCalculator c = new BearingCalculator(startPoint.getPose(), loc.getPose());
                    // B_WAIT is entered once the distance from A, as BearingCalculator measures
                    // it, exceeds 10.
                    if (c.getDistance() > 10) {
                        newState = BaselineSetupStep.B_WAIT;
                    }
                }
                break;
            }
            case B_WAIT: {
                // B is taken automatically at the fix where the status turns off.
                if (stateUpdated && (!oldStatus)) {
                    endPoint = loc;
                    newState = BaselineSetupStep.B_SET;
                }
                break;
            }
        }
        setState(newState);
        // Speed is multiplied by 3.6, as for metres per second to km/h. Below 20 one decimal is
        // shown, and from 20 on a whole number: 5 gives "18.0", 6 gives "21".
        double speedKmH = speed * 3.6;
        if (speedKmH < 20) {
            speedView.setText(String.format("%.1f", speedKmH));
        } else {
            speedView.setText(String.format("%d", (int)speedKmH));
        }
        // The fix's altitude value is truncated, e.g. 12.9 gives "12 m".
        distanceView.setText(String.format("%d m", (int)loc.getAltitude()));
        if (showBearing) {
            // Adding 360 before the modulo keeps negative angles above -360 in 0..359, and the
            // format pads to three digits, e.g. 5 gives "005°".
            int heading = (int)(180.0F * yaw / 3.14157 + 360.0) % 360;
            bearingView.setText(String.format("%03d\u00B0", heading));                    
        } else {
            bearingView.setText("");
        }
    }

    protected void updatePicker() {
        // Truncates, then lifts to the picker minimum: 12.7 gives 12, 4 gives 10.
        int intWidth = (int)baselineWidth;
        intWidth = Math.max(widthPicker.getMinValue(), intWidth);
        widthPicker.setValue(intWidth);
    }

    protected void ensurePreview() {
        // Built only when the preference is on, the service is connected, no preview exists yet
        // and the field exists. Any earlier child of the container is removed first.
        if (showPreview && 
            (getService() != null) &&
            (previewView == null)) {
            RecordedTrack field = getService().getCurrentField();
            if (field != null) {
                previewView = new TrackView(getApplicationContext(), field, null);
                previewView.setActiveState(true);
                previewView.startUpdates();
                mapContainer.removeAllViews();
                mapContainer.addView(previewView);
            }
        }
    }

    protected void updateButtonState(BaselineSetupStep state) {
        switch (state) {
            case PREPARE:
                beginButton.setEnabled(false);
                finishButton.setEnabled(false);
                break;
            case A_WAIT: {
                beginButton.setEnabled(true);
                finishButton.setEnabled(false);
                break;
            }
            case A_SET: {
                // In A_SET the enabled states from A_WAIT stay; begin is only marked as selected.
                beginButton.setSelected(true);
                break;
            }
            case B_WAIT: {
                beginButton.setSelected(false);
                finishButton.setEnabled(true);
                break;
            }
            case B_SET: {
                // After B is set, both point buttons are disabled.
                finishButton.setEnabled(false);
                beginButton.setEnabled(false);
                break;
            }
        }
    }

    protected void setState(BaselineSetupStep state) {
        // A call with the current state does nothing, so the B_SET work runs once per entry into
        // that state.
        if (state != this.state) {
            this.state = state;
            Baseline newBaseline = null;
            // Needs the connected service with a current field, which the B_SET branch uses
            // directly.
            RecordedTrack field = getService().getCurrentField();
            switch (state) {
                case B_SET: {
                    // The field's existing baselines are cleared and location requests stop before
                    // the new baseline is stored with both points, the type and the width.
                    field.getBaselineTracker().clearBaselines();
                    stopProviderRequest();
                    long id = getTracker().addBaseline(field.getId(), baselineType, 
                            startPoint, endPoint, baselineWidth);
                    // The stored baseline is read back by its id with the field's fallback
                    // location. If that gives null, no segment changes, but settings are still
                    // saved and the map opens.
                    newBaseline = getTracker().loadBaseline(id, field.getFallbackLocation());
                    if (newBaseline != null) {
                        // When checked, the baseline is appended as a new segment. When unchecked,
                        // it replaces the segment at segmentCount.
                        if (applyAllCheck.isChecked()) {
                            field.addSegment(newBaseline);
                        } else {
                            field.replaceSegment(newBaseline, segmentCount);
                        }
                    }
                    saveSettings();
                    MainActivity.openMapTab(this);
                }
                default:
                    break;
            }
            // Button states follow every actual change, whether it came from a fix or a button.
            updateButtonState(this.state);
        }
    }

}
