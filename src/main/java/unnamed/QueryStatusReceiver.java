/*
 * Sends both status broadcasts again whenever its own broadcast arrives; the contents of the
 * received intent are ignored.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.dranotra.agroslalom.AgroslalomService;

/**
 * Answers QUERY_STATUS by sending the service's Bluetooth and GNSS state again as UPDATE_STATUS. The GNSS state
 * goes last, so the Home page, which reads the last broadcast, ends on it.
 */
public class QueryStatusReceiver extends BroadcastReceiver {

	/**
	 * Held for the receiver's lifetime, so each onReceive can reach the service directly.
	 */
	final AgroslalomService service;

	public QueryStatusReceiver(AgroslalomService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		service.broadcastBluetoothStatus();
		service.broadcastGnssStatus();
	}
}
