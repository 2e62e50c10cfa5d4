/*
 * Platform-GPS provider: the constructor looks up LocationManager, prompts the user to enable GPS
 * when it is off, and registers a location listener and a GPS status listener built on this
 * object. updateSatellites turns a satellite count into fixState's count and quality, and
 * toPosition converts a platform Location into a Route in degrees. getState always returns that
 * same fixState.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;

import ru.dranotra.agroslalom.activities.EnableInternalGPSActivity;

/**
 * Provider backed by the platform GPS through LocationManager. fixState holds its satellite count
 * and fix quality.
 */
public class InternalGpsProvider extends LocationProvider {
    /**
     * Owned by this provider and handed out by getState, so subscribers see every later update of
     * the same object.
     */
    final ProviderState fixState = new ProviderState(this);
    LocationManager locationManager;
    protected LocationListener locationListener;
    protected GpsStatus.Listener gpsStatusListener;
    /**
     * Starts false and stays so until setEnabled(true) is called.
     */
    boolean enabled = false;

    public InternalGpsProvider(Context context) {
        super(context);

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // If GPS is off, prompts the user to enable it, and updates are requested either way.
        // NEW_TASK is required when the context is not an activity.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(context, EnableInternalGPSActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        // Without a Looper argument, the callbacks are delivered on the calling thread's Looper,
        // so the constructor must run on a thread that has one.
        locationListener = new GpsLocationListener(this);
        // At most one update per second, with no minimum distance.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.0f, locationListener);

        gpsStatusListener = new GpsStatusListener(this);
        locationManager.addGpsStatusListener(gpsStatusListener);
    }

    protected void updateSatellites(int count) {
        // Quality 2 needs more than 4 satellites and quality 1 exactly 4; anything else is 0.
        int gnssFix = 0;
        // Unlike NmeaProvider, dilution of precision plays no part here: 6 satellites give 2, 4
        // give 1 and 3 give 0.
        if (count > 4)
            gnssFix = 2;
        else if (count == 4)
            gnssFix = 1;
        fixState.setSatellites(count);
        fixState.setFixQuality(gnssFix);
    }

    @Override
    public long getLastFixTime() {
        // Time of the last platform fix, or 0 when none is known.
        Location lastLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Location.getTime is in UTC milliseconds since the epoch.
        return lastLoc != null ? lastLoc.getTime() : 0;
    }

    @Override
    public LocationState getState() {
        return fixState;
    }

    /**
     * Only records the flag. Fixes are stamped 1 or 0 from it, and isEnabled reports it.
     */
    @Override
    public boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return true;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    protected Subscription createSubscription(int interval, PositionListener listener, Handler handler) {
        // Each subscription is a plain Subscription tied to this provider, carrying the caller's
        // interval, listener and handler.
        return new Subscription(this, interval, listener, handler);
    }

    protected Route toPosition(Location location) {
        double lat = location.getLatitude(),
                lon = location.getLongitude();
        // Unit 1 marks degrees, which is what Location reports; longitude goes first, as Route
        // expects.
        return new Route(new Longitude(lon, 1),
                new Latitude(lat, 1), location.getAltitude());
    }

}
