package ru.dranotra.agroslalom.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import ru.dranotra.agroslalom.R;
import unnamed.BluetoothStatusReceiver;
import unnamed.ThemeHelper;

/**
 * Shows a Bluetooth connection status text that is updated through broadcast Intents.
 */
public class BluetoothStatusActivity extends Activity {

    public TextView statusText;
    BroadcastReceiver statusReceiver = new BluetoothStatusReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);

        // Registered before the layout is set, until onDestroy. SET and FINISH broadcasts drive the
        // status text, and the intent extra sets its initial value.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ru.dranotra.agroslalom.BluetoothStatusActivity.SET");
        filter.addAction("ru.dranotra.agroslalom.BluetoothStatusActivity.FINISH");
        registerReceiver(statusReceiver, filter);

        setContentView(R.layout.bluetooth_status);
        statusText = (TextView) findViewById(R.id.status_text);

        String status = getIntent().getStringExtra("ru.dranotra.agroslalom.BluetoothStatusActivity.STATUS_STRING");
        if (status != null) {
            statusText.setText(status);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(statusReceiver);
    }
}
