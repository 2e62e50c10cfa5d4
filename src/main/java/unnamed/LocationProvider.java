/*
 * Base for position sources. Subclasses push positions through reportLocation or dispatchLocation
 * and status through updateState, and the base class passes them to every registered Subscription.
 * Each add, remove and broadcast synchronizes on the listener list. The provider keeps the last
 * location and a ProviderState, which new subscribers receive before they join. Enable state and
 * last fix time are left to subclasses, and the stream hooks return false here.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ru.dranotra.agroslalom.R;

public abstract class LocationProvider {
    
    public LocationProvider(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void start(int period, PositionListener listener, Handler handler) {
        // The new subscription hears the current state and its onStart before joining the list, so
        // a broadcast running at that moment does not reach it.
        Subscription subscription = createSubscription(period, listener, handler);
        subscription.onStatus(state);
        subscription.onStart();
        synchronized(listeners) {
            listeners.add(subscription);
        }
    }

    public void stop(PositionListener listener) {
        // Matches listeners by identity and removes every subscription of that listener, calling
        // onStop on each.
        synchronized(listeners) {
            Iterator iterator = listeners.iterator();
            while(iterator.hasNext()) {
                Subscription subscription = (Subscription)iterator.next();
                if(subscription.getListener() == listener) {
                    subscription.onStop();
                    iterator.remove();
                }
            }
        }
    }

    protected Subscription createSubscription(int period, PositionListener listener, Handler handler) {
        // Subclasses can override this to supply their own Subscription type.
        return new Subscription(this, period, listener, handler);
    }

    public abstract boolean setEnabled(boolean enabled);
    public abstract long getLastFixTime();
    public abstract boolean isEnabled();

    public TimedPose getLastLocation() {
        return lastLocation;
    }

    public LocationState getState() {
        // Returns the live state object, so a caller sees later changes made by updateState.
        return state;
    }

    public String getName() {
        return "";
    }

    public ProviderStatus getStatus() {
        return ProviderStatus.VALID;
    }

    protected void setLastLocation(TimedPose location) {
        // Keeps a new TimedPose built from the given one rather than the caller's instance; null
        // until the first call.
        lastLocation = new TimedPose(location);
    }

    protected void updateState(ProviderState change) {
        // Unchanged states are not broadcast; the provider's state takes the values, while
        // listeners receive the change object itself.
        if(!state.sameAs(change)) {
            state.copyFrom(change);
            synchronized(listeners) {
                Iterator i = listeners.iterator();
                while(i.hasNext()) {
                    Subscription subscription = (Subscription)i.next();
                    subscription.onStatus(change);
                }
            }
        }
    }

    protected void reportLocation(long clock, double latd, double lond, float elevation,
            float speed, float bearing, long flags) {
        Longitude lon = new Longitude(lond, 1);
        Latitude lat = new Latitude(latd, 1);
        Route pos = new Route(lon, lat, elevation);
        TimedPose location = new TimedPose(clock, pos, flags);
        dispatchLocation(location, speed, bearing);
    }

    protected void dispatchLocation(TimedPose location, float speed, float bearing) {
        // Speed is set on the pose before it is stored and sent, while bearing reaches listeners
        // only as an argument.
        location.setSpeed(speed);
        setLastLocation(location);
        synchronized(listeners) {
            Iterator iterator = listeners.iterator();
            while(iterator.hasNext()) {
                Subscription subscription = (Subscription)iterator.next();
                subscription.onPosition(location, speed, bearing);
            }
        }
    }

    public void reset() {
        // Clears only satellites and fix quality and keeps the other fields. Listeners hear of it
        // only if either was non-zero.
        ProviderState next = new ProviderState(this);
        next.copyFrom(state);
        next.setSatellites(0);
        next.setFixQuality(0);
        updateState(next);
    }

    public boolean stopAll() {
        // Calls onStop on each subscription and empties the list; the result is true in every
        // case.
        synchronized(listeners) {
            Iterator it = listeners.iterator();
            while(it.hasNext()) {
                Subscription subscription = (Subscription)it.next();
                subscription.onStop();
                it.remove();
            }
        }
        return true;
    }

    public String getErrorMessage() {
        return context.getString(R.string.msg_service_error);
    }

    /**
     * By default no stream is kept and nothing is read, and each of these returns false.
     */
    public boolean attachInput(InputStream input) {
        return false;
    }

    public boolean readNext() throws IOException {
        return false;
    }

    public boolean attachOutput(OutputStream output) {
        return false;
    }

    SharedPreferences preferences;
    float filteredBearing = 0;
    float bearingTrend = 0;
    private Context context;
    private ProviderState state = new ProviderState(this);
    private List listeners = new LinkedList();
    private TimedPose lastLocation;
}
