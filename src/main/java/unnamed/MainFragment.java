/*
 * Runs the home screen: it starts the background service, binds to it on start, and enables its
 * buttons from the GNSS fix state and from whether a tracker and a current field exist. Two
 * receivers registered in onCreateView feed it: one takes the service's status updates, the other
 * shows messages that any code can post through the static showStatus methods. The message view is
 * shared between those messages and the error report prompt, and its clickability decides which
 * one owns it. Button handlers open other activities, switch tabs, change the day or night theme,
 * or send the error report.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import ru.dranotra.agroslalom.AgroslalomService;
import ru.dranotra.agroslalom.R;
import ru.dranotra.agroslalom.activities.AreaEstimateActivity;
import ru.dranotra.agroslalom.activities.FieldListActivity;
import ru.dranotra.agroslalom.activities.MainActivity;
import ru.dranotra.agroslalom.activities.NewFieldActivity;
import ru.dranotra.agroslalom.activities.PointsListActivity;
import ru.dranotra.agroslalom.activities.SettingsActivity;
import ru.dranotra.agroslalom.widgets.ThreatingButton;

@SuppressWarnings("FieldCanBeLocal")
public class MainFragment
    extends AgroslalomFragment
{
    Intent serviceIntent;

    BroadcastReceiver gnssReceiver = new GnssStateReceiver(this);

    /**
     * Also owns the Timer that clears both timed status messages and the report prompt;
     * showReportPrompt casts this field back to StatusReceiver to reach it.
     */
    BroadcastReceiver statusReceiver = new StatusReceiver(this);

    /**
     * Null until onCreateView runs; setControlsEnabled checks it, so calls that come before
     * inflation do nothing.
     */
    ViewGroup rootView = null;

    TextView  statusView;

    TextView databaseView;

    TextView  messageView;

    ThreatingButton alertButton;

    /**
     * A timeout and colour of -1 make StatusReceiver leave the message up until replaced and keep
     * the view's current text colour.
     */
    public static void showStatus(Context context, String message)
    {
        showStatus(context, message, -1, -1);
    }

    /// Displays the transient status
    public static void showStatus(Context context, String message, int timeout)
    {
        showStatus(context, message, timeout, -1);
    }

    /**
     * Broadcasts instead of touching views, so it works from any context. The message appears only
     * while a StatusReceiver is registered and the report prompt is not showing. The timeout goes
     * to Timer.schedule in milliseconds: 3000 clears after three seconds unless a newer message
     * came first.
     */
    public static void showStatus(Context context, String message, int timeout, int color)
    {
        Intent showIntent = new Intent(SHOW_STATUS);
        showIntent.putExtra(EXTRA_MESSAGE, message);
        showIntent.putExtra(EXTRA_TIMEOUT, timeout);
        showIntent.putExtra(EXTRA_COLOR, color);

        context.sendBroadcast(showIntent);

    }

    /// Set controls enabled state depending on whether GNSS fix is available
    protected void setControlsEnabled(boolean enabled)
    {
        if (rootView != null)
        {

            // edit needs a bound service with a current field. Resume, send and navigation need a
            // fix and a tracker; nfn also needs edit; day and night need only a tracker. Example:
            // fix and tracker but no current field leave nfn off and the other three on.
            boolean edit = (getService() != null) &&  (getService().getCurrentField() != null);
            boolean tracker = hasTracker();

            rootView.findViewById(R.id.resumeButton).setEnabled(enabled   && tracker);
            rootView.findViewById(R.id.sendButton).setEnabled(enabled     && tracker);
            rootView.findViewById(R.id.navigationButton).setEnabled(enabled  && tracker);
            rootView.findViewById(R.id.nfnButton).setEnabled((enabled && edit) && tracker);
            rootView.findViewById(R.id.dayButton).setEnabled(tracker);
            rootView.findViewById(R.id.nightButton).setEnabled(tracker);

        }

    }

    /// Determine GNSS state
    protected boolean isGnssEnabled()
    {
        // A missing provider or no fix counts as disabled.
        return (getProvider() != null)
            && (getProvider().getState() != null)
            && getProvider().getState().hasFix();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup)InflaterProvider.wrap(inflater, this)
            .inflate(R.layout.main_fragment, container, false);

        setRequestInterval(1000);

        // These four stay disabled until setControlsEnabled runs, on resume, on service connection
        // or on a status broadcast; the day and night buttons keep their inflated state.
        rootView.findViewById(R.id.nfnButton).setEnabled(false);
        rootView.findViewById(R.id.resumeButton).setEnabled(false);
        rootView.findViewById(R.id.sendButton).setEnabled(false);
        rootView.findViewById(R.id.navigationButton).setEnabled(false);

        statusView = (TextView)rootView.findViewById(R.id.statusView);
        messageView = (TextView)rootView.findViewById(R.id.messageView);
        // Must start non-clickable: StatusReceiver drops every message while the view is
        // clickable.
        messageView.setLongClickable(false);
        messageView.setClickable(false);

        databaseView = (TextView)rootView.findViewById(R.id.titleView);

        alertButton = (ThreatingButton)rootView.findViewById(R.id.alertButton);
        alertButton.setMode(AlertMode.ALERT_THREATING);

        // Started explicitly because onStart binds with flags 0, which does not create the
        // service; onExit stops it with this same intent.
        serviceIntent = new Intent(getActivity(), AgroslalomService.class);
        getActivity().startService(serviceIntent);

        // The action must match what the service broadcasts, or the controls never follow the fix
        // state.
        IntentFilter filter = new IntentFilter("ru.dranotra.agroslalom.AgroslalomService.UPDATE_STATUS");
        getActivity().registerReceiver(gnssReceiver, filter);

        filter = new IntentFilter(SHOW_STATUS);
        getActivity().registerReceiver(statusReceiver, filter);

        TextView labelView = (TextView)rootView.findViewById(R.id.labelView);
        labelView.setText(String.format("%s %s", getString(R.string.title_main), getString(R.string.products)));

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.exit:

                // the exit item is consumed here
                return true;

        }

        // finally, consider standard menu operation
        return super.onOptionsItemSelected(item);
    }

    //region Actions
    public void onNewField(View view)
    {
        startActivity(new Intent(getActivity(), NewFieldActivity.class));
    }

    public void onFieldList(View view)
    {
        startActivity(new Intent(getActivity(), FieldListActivity.class));
    }

    public void onPointsList(View view)
    {
        startActivity(new Intent(getActivity(), PointsListActivity.class));
    }

    public void onSquareEstimate(View view)
    {
        startActivity(new Intent(getActivity(), AreaEstimateActivity.class));
    }

    public void onSettings(View view)
    {
        startActivity(new Intent(getActivity(), SettingsActivity.class));
    }

    public void onResumeField(View view)
    {
        // select the tab
        ((MainActivity)getActivity()).selectTab(5);
    }

    public void onNavigation(View view)
    {
        // select the tab
        ((MainActivity)getActivity()).selectTab(1);
    }

    public void onExit(View view)
    {
        getActivity().stopService(serviceIntent);
        getActivity().finish();
    }

    public void onSwitchDay(View view)
    {
        setTheme(ThemeMode.DAY);
    }

    public void onSwitchNight(View view)
    {
        setTheme(ThemeMode.NIGHT);
    }

    /**
     * Comparing with the stored theme makes a tap on the mode already active do nothing; only a
     * real change is saved and followed by a restart.
     */
    protected void setTheme(ThemeMode newMode)
    {

        ThemeMode oldMode = ThemeHelper.getTheme(getActivity().getApplicationContext());

        if(oldMode != newMode) {

            ThemeHelper.setTheme(getActivity(), newMode);

            // restart the main activity to apply the theme
            Handler handler = new Handler();

            // Posted to this thread's looper rather than run directly, so the restart happens
            // after the current click handler returns.
            handler.post(new RestartMainRunnable(this));

        }

    }

    @Override
    public void onStart()
    {
        // The fragment itself is the ServiceConnection; with flags 0 the binding does not create
        // the service, so it connects to the one started in onCreateView, and onServiceConnected
        // then refreshes the controls.
        super.onStart();
        // bind to the service
        getActivity().bindService(serviceIntent, this, 0);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Before the service connects getService is null, so nfn stays off here;
        // onServiceConnected repeats this once the binding exists.
        setControlsEnabled(isGnssEnabled());

        // Each resume with logged errors shows the prompt again and schedules another 10-second
        // clear.
        showReportPrompt();

        if (hasTracker()) {
            databaseView.setText(getTracker().getFieldName());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(gnssReceiver);
        getActivity().unregisterReceiver(statusReceiver);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        super.onServiceConnected(componentName, iBinder);

        setControlsEnabled(isGnssEnabled());
        if (hasTracker()) {
            databaseView.setText(getTracker().getFieldName());
        }
    }

    @Override
    public void handleStateChanged(LocationState locationState) {
        if (getProvider() != null) {
            ProviderStatus  status = getProvider().getStatus();

            String          message = getProvider().getName();

            int             color = 0;

            // Maps the provider status to a colour resource; a status outside these three cases
            // leaves color at 0, a fully transparent Android colour int, so the provider name
            // becomes invisible.
            switch (status) {

                case INVLAID: color = getResources().getColor(R.color.invalid); break;
                case NEAR_EXPIRE: color = getResources().getColor(R.color.caution); break;
                case VALID: color = getResources().getColor(R.color.valid); break;
            }

            statusView.setTextColor(color);
            statusView.setText(message);
            statusView.setClickable(false);
        }
    }

    @Override
    public void handleLocation(TimedPose pose, float distance, float valueAdjustment) {

        alertButton.setValue(pose.getSpeed());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        super.onServiceDisconnected(name);
        // Only nfn is turned off, as it alone depends on the service's current field; the other
        // buttons keep their state until the next update.
        rootView.findViewById(R.id.nfnButton).setEnabled(false);
    }
    //endregion

    //region Event handnling
    protected static final String EXTRA_TIMEOUT = "message_timeout";

    protected static final String EXTRA_MESSAGE = "message_text";

    protected static final String EXTRA_COLOR = "message_color";

    /**
     * Serves both as the action showStatus broadcasts and as the filter statusReceiver is
     * registered with.
     */
    protected static final String SHOW_STATUS = "ru.dranotra.agroslalom.MainFragment.SHOW_STATUS";

    public void onSendReport(View view)
    {
        // exportReport gives null on failure; the mail body then carries getLastError instead of
        // an attachment.
        ErrorLog report = ErrorLog.getInstance(getActivity());
        File attachedReport = report.exportReport();

        // now let's create share intent and pass the report
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"reports@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "AgroSlalom error report");
        if (attachedReport != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT   , "See attached file with error description");
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachedReport));
        } else {
            emailIntent.putExtra(Intent.EXTRA_TEXT   , "Error creating report:\n" + report.getLastError());
        }

        // The errors are cleared right after the chooser starts, whether or not the mail is
        // actually sent.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.task_detail_title)));

        // also let's clear the error report after it is created
        report.clearErrors();

        // also clear the prompt
        clearMessage();

    }

    /**
     * Resetting clickability hands the view back to StatusReceiver; the prompt's colour stays
     * until a message carrying a colour arrives.
     */
    protected void clearMessage()
    {
        messageView.setText("");
        messageView.setLongClickable(false);
        messageView.setClickable(false);
    }

    protected void showReportPrompt()
    {
        ErrorLog report = ErrorLog.getInstance(getActivity());
        // With zero errors nothing happens, so an earlier prompt is removed only by its timer, a
        // long press or sending.
        if (report.getErrorCount() > 0) {

            // Clickability blocks StatusReceiver from replacing the prompt with ordinary status
            // messages.
            messageView.setTextColor(getResources().getColor(R.color.invalid));
            messageView.setText(getString(R.string.report_found));
            messageView.setClickable(true);
            messageView.setLongClickable(true);

            // hook with a listener and remove the prompt by the long click
            messageView.setOnLongClickListener(new ReportLongClickListener(this, report));

            // vanish after 10 seconds
            PromptClearTask task = new PromptClearTask(this);

            // On the status receiver's timer, so no call starts a thread of its own. PromptClearTask
            // moves the clearing onto the UI thread. 10000 ms = 10 s.
            ((StatusReceiver) statusReceiver).timer.schedule(task, 10000L);

        }
    }

    //endregion
}
