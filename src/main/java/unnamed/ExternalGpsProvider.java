/*
 * Turns GPS_PROVIDER updates into the app's LocationProvider calls. The constructor subscribes at
 * once, each location refreshes the one shared ProviderState before it is reported, and stopAll
 * unsubscribes. The previous position is kept so that a bearing can be derived when a location
 * carries none.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Provider fed with the platform's locations, as an external receiver's app supplies them to
 * Android. Unlike InternalGpsProvider it does not prompt to enable the built-in GPS and reads no
 * GpsStatus: its state comes from each location.
 */
public class ExternalGpsProvider extends LocationProvider implements LocationListener {
    final ProviderState fixState = new ProviderState(this);
    LocationManager locationManager;
    boolean enabled = false;
    long fixTime = 0;
    Route last;

    public ExternalGpsProvider(Context context) {
        super(context);

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Updates come at most every 1000 ms with no minimum distance, and they start here, before
        // setEnabled is ever called.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.0f, this);
    }

    public void onLocationChanged(Location location) {
        // Any location is a fix. More than 4 satellites, when the supplier reports them, make it
        // a good one.
        int satellites = (location.getExtras() != null) ? location.getExtras().getInt("satellites") : 0;
        fixState.setActive(true);
        fixState.setSatellites(satellites);
        // Bundle.getInt gives 0 when the key is absent, so 5 satellites give quality 2, while 4 or
        // none give 1.
        fixState.setFixQuality(satellites > 4 ? 2 : 1);
        fixState.setAccuracy(location.hasAccuracy() ? location.getAccuracy() : -1.0f);
        updateState(fixState);

        Route position = new Route(new Longitude(location.getLongitude(), 1),
                new Latitude(location.getLatitude(), 1), location.getAltitude());
        float bearing = 0;
        // The platform gives degrees, so 90 becomes π/2 ≈ 1.571 radians. Without a platform
        // bearing, the geodesic azimuth from the previous fix is used, and a first fix without one
        // reports 0.
        if (location.hasBearing())
            bearing = (float) (location.getBearing() * Math.PI / 180.0);
        else if (last != null)
            bearing = (float) new BearingCalculator(last, position).getBearing().getRadians();
        float speed = location.hasSpeed() ? location.getSpeed() : 0;

        fixTime = location.getTime();
        // The last argument is 1 only while setEnabled(true) is in effect; locations are reported
        // either way.
        reportLocation(fixTime, location.getLatitude(), location.getLongitude(),
                (float) location.getAltitude(), speed, bearing, enabled ? 1L : 0);
        last = position;
    }

    public void onProviderDisabled(String provider) {
        // Quality and satellites drop to 0, while the active flag and the accuracy keep their last
        // values.
        fixState.setFixQuality(0);
        fixState.setSatellites(0);
        updateState(fixState);
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public long getLastFixTime() {
        return fixTime;
    }

    @Override
    public boolean setEnabled(boolean enabled) {
        // Only the flag changes: updates keep flowing, and true is returned every time.
        this.enabled = enabled;
        return true;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean stopAll() {
        locationManager.removeUpdates(this);
        return super.stopAll();
    }
}
