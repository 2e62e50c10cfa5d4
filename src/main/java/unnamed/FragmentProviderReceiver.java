/*
 * Forwards every broadcast it receives to its owning fragment, which then tries to subscribe to
 * the location provider.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FragmentProviderReceiver extends BroadcastReceiver {

    final AgroslalomFragment owner;

    FragmentProviderReceiver(AgroslalomFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        owner.refreshProviderRequest();
    }

}
