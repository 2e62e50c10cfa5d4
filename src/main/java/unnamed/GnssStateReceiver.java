/*
 * Applies a status broadcast to the main screen: the gnss_enabled extra, false when absent, gates
 * the fragment's controls, and a database_name extra, only when present, replaces the title text.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class GnssStateReceiver
    extends BroadcastReceiver
{
    final MainFragment fragment;

    GnssStateReceiver(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean  enabled = intent.getBooleanExtra("gnss_enabled", false);
        fragment.setControlsEnabled(enabled);

        if (intent.hasExtra("database_name")) {
            String name = intent.getStringExtra("database_name");
            fragment.databaseView.setText(name);
        }
    }
}
