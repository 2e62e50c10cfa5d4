/*
 * Forwards every broadcast it receives to its owning activity, which then tries again to subscribe
 * to the location provider.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ActivityProviderReceiver extends BroadcastReceiver {

    final AgroslalomActivity owner;

    ActivityProviderReceiver(AgroslalomActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        owner.onProviderCreated();
    }

}
