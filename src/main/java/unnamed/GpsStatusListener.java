/*
 * Counts the satellites used in the current fix on every GPS status event and pushes that count
 * and the state to the owner.
 */
package unnamed;

import android.location.GpsSatellite;
import android.location.GpsStatus;

class GpsStatusListener implements GpsStatus.Listener {
    final InternalGpsProvider owner;
    GpsStatus status;

    GpsStatusListener(InternalGpsProvider owner) {
        this.owner = owner;
        status = null;
    }

    public void onGpsStatusChanged(int event) {
        // Passing the previous object lets the platform refill it instead of allocating a new one.
        status = owner.locationManager.getGpsStatus(status);
        int num = 0;
        for (GpsSatellite sat : status.getSatellites()) {
            if (sat.usedInFix())
                num++;
        }
        owner.updateSatellites(num);
        owner.updateState(owner.fixState);
    }
}
