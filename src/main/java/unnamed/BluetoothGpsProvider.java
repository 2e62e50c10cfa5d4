/*
 * Runs a ConnectThread on a worker thread and relays its events to a ConnectionListener through a
 * Handler made in the constructor, so callbacks run on the constructing thread, which needs a
 * Looper. It also stores and reads back the last device's name, MAC and provider type in default
 * shared preferences. start must run before stop, which cancels the single connector and clears
 * the provider.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.UUID;

public class BluetoothGpsProvider {
	
	/**
	 * Standard Bluetooth Serial Port Profile UUID.
	 */
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	final Context context;
	final SharedPreferences prefs;
	final ConnectionListener listener;
	final Handler handler;
	Thread worker;
	
	LocationProvider provider = null;
	ConnectThread connector = new ConnectThread(this);

	public BluetoothGpsProvider(final Context context, final ConnectionListener listener) {
		this.context = context;
		this.listener = listener;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		handler = new Handler();
	}
	
	public void start() {
		worker = new Thread(connector);
		worker.start();
	}
	
	/**
	 * Waits up to 10 s for the worker; if it is still alive, the interrupt wakes it from a sleep
	 * or lock wait.
	 */
	public void stop() {
		connector.cancel();
		boolean joined = false;
		try {
			worker.join(10000);
			joined = !worker.isAlive();
		} catch (InterruptedException e) {
		}
		
		if (!joined) {
			worker.interrupt();
		}
		
		provider = null;
	}
	
	
	
	// listener notifications
	protected void notifyState(final ConnectionState state) {
		handler.post(new StateNotifier(this, state));
	}
	
	protected void showMessage(final String message) {
		showToast(message, -1);
	}
	
	protected void showToast(final String message, final int duration) {
		MainFragment.showStatus(context, message, duration);
	}
	
	protected void notifyProvider(final LocationProvider provider) {
		handler.post(new ProviderNotifier(this, provider));
	}
	
	
	
	// persistence
	protected static void saveDevice(final SharedPreferences prefs, final BluetoothDevice device, final ProviderType pt) {
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("external_device_name", device.getName());
		editor.putString("external_device_mac", device.getAddress());
		editor.putString("external_device_type", pt.toString());
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
	
	public static void clearSavedDevice(final SharedPreferences prefs) {
		final SharedPreferences.Editor editor = prefs.edit();
		editor.remove("external_device_name");
		editor.remove("external_device_mac");
		editor.remove("external_device_type");
		editor.commit();		
	}
	
	protected ProviderType getSavedProviderType() {
		ProviderType type;
		
		try {
			// The stored string is an enum name; a missing or unknown value falls back to
			// PROVIDER_UNKNOWN, which makes the saved device be skipped.
			type = ProviderType.valueOf(prefs.getString("external_device_type", ProviderType.PROVIDER_UNKNOWN.toString()));
		} catch (Exception e) {
			type = ProviderType.PROVIDER_UNKNOWN;
		}
		
		return type;
	}
	
	protected String getSavedDeviceMac() {
		return prefs.getString("external_device_mac", "");
	}
}
