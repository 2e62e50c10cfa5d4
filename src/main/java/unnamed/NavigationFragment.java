/*
 * Guides the user toward one of two targets: the last location of the service's current field,
 * held as the baseline route, or a picked target point. An integer mode selects the target;
 * setMode swaps the label, button highlights and activeRoute and stores the mode in shared
 * preferences, while restoreMode picks a mode from that stored value, a pending baseline field id
 * and which routes exist, on each resume and service connection. Each location update computes
 * distance and bearing from the pose to activeRoute, fills the statistics views and queues a
 * rotation of the navigation view.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.dranotra.agroslalom.R;
import ru.dranotra.agroslalom.activities.MainActivity;
import ru.dranotra.agroslalom.activities.PointsListActivity;
import ru.dranotra.agroslalom.widgets.NavigationView;
import ru.dranotra.agroslalom.widgets.StylableImageButton;
import ru.dranotra.agroslalom.widgets.ThreatingButton;

public class NavigationFragment
    extends AgroslalomFragment
    implements View.OnLongClickListener
{
    //region Fields
    // 0 - baseline navigation, 1 - point navigation
    int mode = -1;

    /**
     * -1 means no pending baseline field. While set, restoreMode forces baseline mode and loads
     * that field's name and location from the tracker's field store; the mode button's click and
     * long-click listeners reset it to -1.
     */
    long baselineFieldId = -1L;

    String baselineName;

    String pointName;

    Route baselineRoute;

    Route pointRoute;

    /**
     * Null until a mode with an existing route is applied; handleLocation skips all route
     * statistics while it is null.
     */
    Route activeRoute;

    private SharedPreferences preferences;

    /**
     * The last visibility reported; one that arrives before the view exists is applied in
     * onCreateView.
     */
    boolean visible = false;

    int activeColor;

    int inactiveColor;

    ViewGroup rootView;

    TextView modeLabel;

    TextView distanceView;

    TextView speedView;

    ThreatingButton alertButton;

    TextView lateralView;

    TextView offsetView;

    NavigationView navigationView;

    StylableImageButton modeButton;

    View pointButton;

    ButtonPressHandler navigationController;

    //endregion

    //region Lifecycle
    @Override
    public void onVisibilityChanged(boolean isVisible) {
        if (navigationView != null)
            navigationView.setActiveState(isVisible);

        visible = isVisible;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) InflaterProvider.wrap(inflater, this)
            .inflate(R.layout.navigation, container, false);

        // Must be assigned before onResume calls restoreMode, which reads it, as setMode writes
        // it.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        setRequestInterval(100);

        // assign fields
        activeColor = getResources().getColor(R.color.assignedText);
        inactiveColor = getResources().getColor(R.color.unassignedText);

        // let's find views
        navigationView = (NavigationView)rootView.findViewById(R.id.navigationView);
        navigationView.setActiveState(visible);
        modeLabel = (TextView)rootView.findViewById(R.id.modeLabel);
        distanceView = (TextView)rootView.findViewById(R.id.distanceView);
        speedView = (TextView)rootView.findViewById(R.id.headingView);
        lateralView = (TextView)rootView.findViewById(R.id.lateralView);
        offsetView = (TextView)rootView.findViewById(R.id.offsetView);
        modeButton = (StylableImageButton) rootView.findViewById(R.id.modeButton);
        pointButton = rootView.findViewById(R.id.pointButton);
        alertButton = (ThreatingButton)rootView.findViewById(R.id.alertButton);
        alertButton.setMode(AlertMode.ALERT_THREATING);

        // Routes the point button's long press to onLongClick, which opens the point picker.
        pointButton.setOnLongClickListener(this);

        // The mode button's presses go through this handler, which also receives every position
        // (see handleLocation).
        navigationController = new ButtonPressHandler(getActivity());
        modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_slope));
        navigationController.setButtonTarget(modeButton);

        navigationController.setOnClickListener(new NavigationClickListener(this));

        navigationController.setOnLongClickListener(new NavigationLongClickListener(this));

        return rootView;
    }

    /**
     * Takes effect at the next restoreMode, which runs on resume and on service connection.
     */
    public void setBaselineFieldId(long id)
    {
        baselineFieldId = id;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // May run before the service connects, using routes from an earlier connection or none;
        // onServiceConnected repeats it once fresh routes are loaded.
        restoreMode();

        setButtonsEnabled(hasTracker());

        // forward event
        navigationView.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // forward event
        navigationView.onPause();
    }


    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        super.onServiceConnected(componentName, iBinder);

        // let's fetch the baseline and the point
        RecordedTrack field = getService().getCurrentField();
        // The enablement set here from the field is overridden later in this method by
        // setButtonsEnabled, which looks only at the tracker.
        if (field != null) {
            modeButton.setEnabled(true);
            baselineRoute = field.findLastLocation();
            baselineName = field.getName();
        }
        else
            modeButton.setEnabled(false);

        NamedPoint pt = getService().getTargetPoint();
        // Without a target point the previous pointRoute and pointName are kept, not cleared.
        if (pt != null) {
            pointRoute = pt.getPose();
            pointName = pt.getName();
        }

        restoreMode();

        setButtonsEnabled(hasTracker());
    }

    //endregion

    //region Events
    @Override
    public void handleLocation(TimedPose position, float speed, float yaw) {

        alertButton.setValue(position.getSpeed());
        navigationController.handleEvent(position);

        if (activeRoute != null) {
            BearingCalculator bearing = new BearingCalculator(position.getPose(), activeRoute);

            double distance = bearing.getDistance();
            showStats(distance,
                activeRoute.getAltitude(),
                    speed,
                    position.getAltitude());

            // yaw is turned from radians into degrees, so π/2 gives 90, and queued with the
            // bearing to the target in degrees.
            navigationView.queueRotation(180.0F * yaw / (float) Math.PI,
                    (float) bearing.getBearing().getDegrees());

        }

    }
    //endregion

    //region Actions
    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        // The request code is not checked, so any OK result with point_id counts as a point pick;
        // a missing point_id (-1) changes nothing.
        if (result == Activity.RESULT_OK) {
            long pointId = intent.getLongExtra("point_id", -1L);
            if (pointId != -1L) {
                NamedPoint intentPoint = getTracker().getPoint(pointId);

                getService().setTargetPoint(intentPoint);
                pointRoute = intentPoint.getPose();
                pointName = intentPoint.getName();

                // Forced so the label and activeRoute refresh even when point mode is already
                // active with an older point.
                setMode(1, true);
            }

        }
    }

    /// Exit to the main activity
    public void onBack(View view)
    {
        ((MainActivity)getActivity()).selectTab(2);
    }

    /// Match point button
    public void onPoint(View view)
    {
        // With no point yet the press opens the picker; later presses switch to point mode, and
        // only a long press picks again.
        if (pointRoute == null) {
             openPointPicker();
        }
        else
            setMode(1);
    }

    /// Open point picker
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.pointButton) {

            openPointPicker();
            return true;
        }

        return false;
    }

    protected void openPointPicker() {
        Intent pickIntent = new Intent(getActivity(), PointsListActivity.class);
        pickIntent.setAction(Intent.ACTION_PICK);
        startActivityForResult(pickIntent, 0);
    }

    /**
     * Names follow the call, not the displays. 2500 → "2.5" in distanceView. Both altitudes are
     * truncated to whole metres. Speed 5.0 → "18". Default-locale formatting, so the decimal
     * separator may be a comma.
     */
    protected void showStats(double distance, double targetAltitude, double speed, double altitude) {
        distanceView.setText(String.format("%.1f", distance / 1000.0));
        lateralView.setText(String.format("%d m", (int) targetAltitude));
        offsetView.setText(String.format("%d m", (int) altitude));

        speedView.setText(String.format("%d", (int) (speed * 3.6)));
    }


    protected void setMode(int newMode)
    {
        setMode(newMode, false);
    }

    /**
     * force reapplies the current mode, refreshing its label and route. A value other than 0 or 1
     * changes no view and leaves activeRoute as it was, yet is still stored as the mode.
     */
    protected void setMode(int newMode, boolean force)
    {
        if (force || mode != newMode) {

            switch (newMode)
            {
                case 0: // baseline

                    // highlight the active mode
                    modeButton.setSelected(true);
                    pointButton.setSelected(false);

                    // The icon shows whether a baseline field id is pending.
                    int icon = (baselineFieldId != -1L)?R.drawable.ic_slope:R.drawable.ic_cloud_off_24dp;

                    modeButton.setImageDrawable(getResources().getDrawable(icon));

                    // reset the route in case has changed
                    if (getService() != null) {

                        // Only the route is refreshed from the current field; baselineName keeps
                        // the value set on service connection or in restoreMode.
                        RecordedTrack field = getService().getCurrentField();
                        if (field != null) {
                            baselineRoute = field.findLastLocation();
                        }
                    }


                    modeLabel.setText(baselineName);
                    activeRoute = baselineRoute;
                    break;

                case 1: // point

                    // highlight the active mode
                    modeButton.setSelected(false);
                    pointButton.setSelected(true);

                    modeButton.setImageDrawable(getResources().getDrawable(R.drawable.point_navigation));
                    modeLabel.setText(pointName);
                    activeRoute = pointRoute;
                    break;

            }

            // change modes
            mode = newMode;


            // Saved on every change so restoreMode can bring back the last mode; commit writes
            // synchronously.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("navigation_last_mode", this.mode);
            editor.commit();
        }

    }

    /**
     * With nothing stored the default is baseline. Example: stored mode 1 and pending field id 7
     * give 0; with no baseline route that falls to 1; with no point route the method returns false
     * and leaves the current mode untouched.
     */
    protected boolean restoreMode()
    {
        int newMode = preferences.getInt("navigation_last_mode", 0);

        if (baselineFieldId != -1L) {

            // Without a tracker the id still forces baseline mode, but the name and route stay as
            // they were.
            if (hasTracker()) {
                baselineName = getTracker().getFieldStore().getFieldName(baselineFieldId);
                baselineRoute = getTracker().getFieldStore().getFieldLocation(baselineFieldId);
            }

            newMode = 0;
        }

        if ((newMode == 0) && (baselineRoute == null))
            newMode = 1;

        if ((newMode == 1) && (pointRoute == null))
            return false;

        // Forced so the label and activeRoute are rebuilt even when the mode number is unchanged,
        // as the routes may have been reloaded.
        setMode(newMode, true);
        return true;
    }

    protected void setButtonsEnabled(boolean enabled)
    {
        pointButton.setEnabled(enabled);
        modeButton.setEnabled(enabled);
    }

    //endregion

}
