/*
 * Provider disabling clears fix quality and satellites, and status changes set the satellite
 * count. Each location is stored and then reported with speed and a bearing in radians, and the
 * flag is 1 only while the owner is enabled.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

/**
 * Turns platform callbacks into state and location reports for InternalGpsProvider.
 */
class GpsLocationListener implements LocationListener {
    final InternalGpsProvider owner;
    /**
     * Previous position, used to derive a bearing when the platform gives none; null before the
     * first location.
     */
    Route last;

    GpsLocationListener(InternalGpsProvider owner) {
        this.owner = owner;
    }

    public void onProviderDisabled(String provider) {
        owner.fixState.setFixQuality(0);
        owner.fixState.setSatellites(0);
        owner.updateState(owner.fixState);
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        int satellites = 0;
        if (status == LocationProvider.AVAILABLE)
            satellites = extras.getInt("satellites");
        owner.updateSatellites(satellites);

        owner.updateState(owner.fixState);
    }

    public void onLocationChanged(Location location) {
        Route position = owner.toPosition(location);
        TimedPose sample = new TimedPose(location.getTime(), position, owner.enabled ? 1L : 0);
        owner.setLastLocation(sample);

        float bearing = 0;
        float speed = 0;
        // Platform bearing in degrees becomes radians, so 90 gives about 1.571. Otherwise it is
        // computed from the previous position, and the first fix gets 0.
        if (location.hasBearing())
            bearing = (float) (location.getBearing() * Math.PI / 180.0);
        else if (last != null) {
            bearing = (float) new BearingCalculator(last, position).getBearing().getRadians();
        }

        // Speed stays 0 when the platform does not supply one.
        if (location.hasSpeed())
            speed = location.getSpeed();

        owner.reportLocation(location.getTime(), position.getLatitudeDegrees(), position.getLongitudeDegrees(),
                (float) position.getAltitude(), speed, bearing, owner.enabled ? 1L : 0);

        last = position;
    }

}
