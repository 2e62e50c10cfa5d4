/*
 * Runnable posted to the Handler so onProviderChanged runs on the Handler's thread, not the
 * worker.
 */
package unnamed;

class ProviderNotifier implements Runnable {
	final BluetoothGpsProvider service;
	final LocationProvider provider;
	
	ProviderNotifier(final BluetoothGpsProvider service, final LocationProvider provider) {
		this.service = service;
		this.provider = provider;
	}
	
	@Override
	public void run() {
		service.listener.onProviderChanged(provider);
	}
}
