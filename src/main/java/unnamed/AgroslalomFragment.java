/*
 * The fragment counterpart of the activity. It registers a provider-created receiver on its host
 * activity from onCreate to onDestroy, binds to the service from onStart to onStop, and subscribes
 * to the location provider while resumed. Subclasses override handleLocation and
 * handleStateChanged. The final listener methods gate these hooks on serviceBindRequested and
 * receiverRegistered, so callbacks arriving outside those spans do not reach them. Unlike the
 * activity, the request interval may be changed while bound.
 */
package unnamed;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import ru.dranotra.agroslalom.AgroslalomService;

public class AgroslalomFragment extends Fragment implements ServiceConnection, PositionListener{

    AgroslalomService service;
    /**
     * True between onStart and onStop; it gates handleLocation.
     */
    boolean serviceBindRequested = false;
    BroadcastReceiver receiver = new FragmentProviderReceiver(this);
    /**
     * True between onCreate and onDestroy; it gates handleStateChanged.
     */
    boolean receiverRegistered = false;
    boolean connected = false;
    int interval = Integer.MAX_VALUE;

    boolean subscribed = false;

    /**
     * An empty hook for subclasses; nothing in this class calls it.
     */
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("ru.dranotra.agroslalom.AgroslalomService.PROVIDER_CREATED");
        // Registered on the host activity, so getActivity() must already return it here.
        getActivity().registerReceiver(receiver, filter);
        receiverRegistered = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
        receiverRegistered = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent serviceIntent = new Intent(getActivity(), AgroslalomService.class);
        // With flags 0 the bind does not create the service; the connection arrives only once the
        // service exists.
        getActivity().bindService(serviceIntent, this, 0);
        serviceBindRequested = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (null != service) {
            this.startProviderRequest();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != service) {
            this.stopProviderRequest();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unbindService(this);
        serviceBindRequested = false;
    }

    protected void setRequestInterval(int interval) {
        this.interval = interval;
        // When bound, stop followed by start resubscribes with the new interval, because stop
        // clears subscribed and lets start pass its guard. When unbound, the value is only stored
        // for the next start.
        if (this.isServiceBound()) {
            this.stopProviderRequest();
            this.startProviderRequest();
        }

    }

    protected void startProviderRequest() {
        // Skipped while already subscribed or while no provider exists; the broadcast path retries
        // later.
        if (!subscribed && this.getProvider() != null) {
            this.getProvider().start(interval, this, new Handler());
            subscribed = true;
        }
    }

    protected void stopProviderRequest() {
        if (subscribed) {
            if (this.getProvider() != null) {
                this.getProvider().stop(this);
            }
            // Cleared even without a provider, so the next start can subscribe again.
            subscribed = false;
        }
    }

    protected boolean isServiceBound() {
        return service != null;
    }

    protected AgroslalomService getService() {
        return service;
    }

    protected LocationProvider getProvider() {
        return this.isServiceBound() ? service.getProvider() : null;
    }

    protected FieldDatabase getTracker() {
        return this.isServiceBound() ? service.getDatabase() : null;
    }

    protected boolean hasTracker() {
        return this.isServiceBound() && service.getDatabase() != null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Any binder other than a ServiceBinder throws ClassCastException here.
        service = ((ServiceBinder)binder).getService();
        this.startProviderRequest();
        if (this.getProvider() != null) {
            // Seeds connected from the current state instead of waiting for onStateChanged.
            this.connected = this.getProvider().getState().hasFix();
        }
    }


    @Override
    public void onServiceDisconnected(ComponentName name) {
        connected = false;
        service = null;
    }


    @Override
    public final void onLocation(TimedPose pose, float speed, float bearing) {
        // Positions that arrive after onStop are dropped before reaching the subclass.
        if (serviceBindRequested ) {
            this.handleLocation(pose, speed, bearing);
        }
    }

    protected void handleLocation(TimedPose pose, float speed, float bearing) {
    }

    @Override
    public final void onStateChanged(LocationState state) {
        // connected is updated even when the subclass hook is skipped.
        connected = state.hasFix();
        if (receiverRegistered) {
            this.handleStateChanged(state);
        }
    }

    protected void handleStateChanged(LocationState state) {
    }

    // Respond to broadcasts
    public void refreshProviderRequest() {
        // Only starts a subscription; an existing one is kept because of the subscribed guard.
        startProviderRequest();
    }

}
