/*
 * Callbacks posted by BluetoothGpsProvider through its Handler.
 */
package unnamed;

public interface ConnectionListener {
	void onStateChanged(final ConnectionState state);
	void onProviderChanged(final LocationProvider provider);
}
