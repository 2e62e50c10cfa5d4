/*
 * Lets broadcasts drive a BluetoothStatusActivity: a SET action copies the STATUS_STRING extra
 * into the activity's status text, a FINISH action closes the activity, and any other action is
 * ignored.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.dranotra.agroslalom.activities.BluetoothStatusActivity;

public class BluetoothStatusReceiver extends BroadcastReceiver {
    final BluetoothStatusActivity activity;
    
    public BluetoothStatusReceiver(BluetoothStatusActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // compareTo returning 0 means the action equals the constant exactly.
        if (action.compareTo("ru.dranotra.agroslalom.BluetoothStatusActivity.SET") == 0) {
            String statusText = intent.getStringExtra("ru.dranotra.agroslalom.BluetoothStatusActivity.STATUS_STRING");
            activity.statusText.setText(statusText);
        } else if (action.compareTo("ru.dranotra.agroslalom.BluetoothStatusActivity.FINISH") == 0) {
            activity.finish();
        }
    }
}
