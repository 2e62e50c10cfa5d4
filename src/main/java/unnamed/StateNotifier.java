/*
 * Runnable posted to the Handler so onStateChanged runs on its thread, in posting order.
 */
package unnamed;

class StateNotifier implements Runnable {
	final BluetoothGpsProvider service;
	final ConnectionState state;
	
	StateNotifier(final BluetoothGpsProvider service, final ConnectionState state) {
		this.service = service;
		this.state = state;
	}
	
	@Override
	public void run() {
		service.listener.onStateChanged(state);
	}
}
