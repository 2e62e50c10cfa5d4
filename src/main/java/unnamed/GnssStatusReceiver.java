/*
 * Receives broadcasts that carry GNSS status, Bluetooth status or both, and forwards each to the
 * StatusGpsWidget it was built with. Each extra is checked and handled on its own, so an intent
 * may update one or both.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.dranotra.agroslalom.widgets.StatusGpsWidget;

/**
 * Приемник сообщений о состоянии GPS
 */
public class GnssStatusReceiver extends BroadcastReceiver {

	final StatusGpsWidget widget;

	public GnssStatusReceiver(StatusGpsWidget widget) {
		this.widget = widget;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.hasExtra("gnss_status")) {
            // The parcelable is read only when the key is present, and a null value is skipped.
            LocationState locationState = intent.getParcelableExtra("gnss_status");
			if (locationState != null) {
				widget.updateFromStatus(locationState);
			}
		}
		if (intent.hasExtra("bluetooth_status")) {
			String value = intent.getStringExtra("bluetooth_status");
			ConnectionState bluetoothState;
			// valueOf throws for a null string or an unknown constant name; either case falls back
			// to DISABLED, so the widget always gets a state.
			try {
				bluetoothState = ConnectionState.valueOf(value);
			}
			catch (Exception e) {
                bluetoothState = ConnectionState.DISABLED;
			}
			widget.setGpsState(bluetoothState);
		}
	}

}
