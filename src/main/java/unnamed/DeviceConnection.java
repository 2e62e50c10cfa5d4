/*
 * Bundles a device, its open socket and the detected provider type. withProvider copies it with a
 * new type but the same socket, which is how a saved type is applied to an unprobed connection.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

class DeviceConnection {
	final ConnectThread owner;
	public final BluetoothDevice device;
	public final BluetoothSocket socket;
	public final ProviderType providerType;
	
	public DeviceConnection(final ConnectThread owner, final BluetoothDevice device, final BluetoothSocket socket, final ProviderType providerType) {
		this.owner = owner;
		this.device = device;
		this.socket = socket;
		this.providerType = providerType;
	}
	
	DeviceConnection withProvider(final ProviderType providerType) {
		return new DeviceConnection(owner, device, socket, providerType);
	}
}
