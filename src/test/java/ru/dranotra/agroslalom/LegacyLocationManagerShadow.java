/*
 * Keeps the GpsStatus listeners in the set the base shadow holds privately, reached by reflection
 * under its field name. Status queries are answered from the last GnssStatus passed to
 * simulateGnssStatus. Tests call simulateGnssStatus as usual; the override stores the status, lets
 * the base class notify its GNSS callbacks, then notifies each GpsStatus listener, which can read
 * it back through getGpsStatus.
 */
package ru.dranotra.agroslalom;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Set;

/**
 * Robolectric's LocationManager refuses the GpsStatus listener API on every SDK above 30. The platform refuses it
 * only to apps that target SDK 31 or later; this app targets 22, so on a device the listener is accepted, and the
 * platform hands each GNSS status to it as a GpsStatus. This shadow gives the host that behaviour:
 * simulateGnssStatus also reaches the GpsStatus listeners, and getGpsStatus answers with the last status.
 */
@Implements(LocationManager.class)
public class LegacyLocationManagerShadow extends ShadowLocationManager {

    /**
     * Starts with no satellites, so a query before the first simulation reports an empty status.
     */
    private GnssStatus gnssStatus = new GnssStatus.Builder().build();

    @Override
    public void simulateGnssStatus(GnssStatus status) {
        gnssStatus = status;
        super.simulateGnssStatus(status);
        // Iterates over a copy, so a listener may remove itself during the call.
        for (GpsStatus.Listener listener : new ArrayList<>(listeners()))
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return GpsStatus.create(gnssStatus, 0);
    }

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return listeners().add(listener);
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        listeners().remove(listener);
    }

    private Set<GpsStatus.Listener> listeners() {
        return ReflectionHelpers.getField(this, "gpsStatusListeners");
    }
}
