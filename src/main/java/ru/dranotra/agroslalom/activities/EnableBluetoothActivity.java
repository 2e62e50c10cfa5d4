/*
 * Asks the system to turn Bluetooth on, then reports back through the ResultReceiver passed in the
 * "ResultReceiver" extra. onActivityResult sends code 1 for request code 1, whatever the user
 * chose, and then finishes.
 */
package ru.dranotra.agroslalom.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import unnamed.ThemeHelper;

public class EnableBluetoothActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);

        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, 1);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            ResultReceiver receiver = (ResultReceiver) getIntent().getParcelableExtra("ResultReceiver");
            receiver.send(1, null);
            finish();
        }
    }
}
