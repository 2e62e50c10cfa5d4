package ru.dranotra.agroslalom;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

/**
 * Robolectric's LocationManager refuses the GpsStatus listener API on every SDK above 30. The platform refuses it
 * only to apps that target SDK 31 or later; this app targets 22, so on a device the listener is accepted. This
 * shadow gives the host that behaviour; getGpsStatusListeners() lists the listeners, as in the base shadow.
 */
@Implements(LocationManager.class)
public class LegacyLocationManagerShadow extends ShadowLocationManager {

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
