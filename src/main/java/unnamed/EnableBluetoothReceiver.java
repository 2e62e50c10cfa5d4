/*
 * ResultReceiver that wakes the ConnectThread waiting on the shared lock once the enable-Bluetooth
 * activity reports, whatever the result code.
 */
package unnamed;

import android.os.Bundle;
import android.os.ResultReceiver;

class EnableBluetoothReceiver extends ResultReceiver {
	final ConnectThread owner;
	final Object lock;

	public EnableBluetoothReceiver(final ConnectThread owner, final Object lock) {
		super(null);
		
		this.owner = owner;
		this.lock = lock;
	}
	
	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		synchronized (lock) {
			lock.notify();
		}
	}
}
