/*
 * Worker body that finds a Bluetooth GPS receiver, connects over RFCOMM and pumps data into a
 * LocationProvider until cancelled. run shows the internal-GPS prompt when there is no adapter. If
 * Bluetooth is off, it blocks on a lock while an activity asks to enable it. connect tries the
 * saved device first, then scans bonded devices repeatedly, saves the winner and creates the
 * provider once. It reconnects to the saved device after any IOException. Every state change goes
 * through setState, and each loop checks the running flag that cancel clears.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import ru.dranotra.agroslalom.R;
import ru.dranotra.agroslalom.activities.EnableBluetoothActivity;
import ru.dranotra.agroslalom.activities.UseInternalGPSActivity;

class ConnectThread implements Runnable {
	final BluetoothGpsProvider service;
	BluetoothAdapter adapter;
	Boolean running;
	ConnectError error;
	
	ConnectThread(final BluetoothGpsProvider service) {
		this.service = service;
		this.running = true;
	}
	
	@Override
	public void run() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		setState(ConnectionState.DISABLED);
		if (adapter == null) {
			showInternalGps();
		} else {
			if (!adapter.isEnabled()) {
				final Object lock = new Object();
				// The receiver notifies the lock once the activity reports back; the adapter is
				// then checked again.
				requestBluetoothEnable(lock);
				try {
					synchronized(lock) {
						lock.wait();
					}
					
					if (!adapter.isEnabled()) {
						showInternalGps();
						return;
					}
				} catch (InterruptedException ie) {
					// Interruption, as sent by stop after its timeout, ends the thread.
					return;
				}
			}
			
			setState(ConnectionState.CONNECTING);
			connect();
		}
	}
	
	public void connect() {
		DeviceConnection connection = null;
		
		final String savedDevice = service.getSavedDeviceMac();
		final ProviderType savedType = service.getSavedProviderType();
		
		// Null when no usable type was saved or the saved device does not connect.
		connection = createSavedConnection(savedDevice, savedType);

		if (connection == null) {
			// The failing saved device is forgotten so later reconnect loops do not use it.
			BluetoothGpsProvider.clearSavedDevice(service.prefs);
					
			do {
				if (!isRunning()) {
					return;
				}
				
				connection = findBondedDevice();
				
				if (connection != null && connection.providerType != ProviderType.PROVIDER_UNKNOWN) {
					break;
				}
				
				String message = service.context.getString(R.string.bindAnyKnownDevice);
				// length is both the toast duration and the wait before rescanning: 2 s when
				// nothing is found, 6 s when an unrecognised device is named.
				int length = 2000;
				
				if (connection != null && connection.providerType == ProviderType.PROVIDER_UNKNOWN) {
					message = service.context.getString(R.string.unknownDeviceResponse) + connection.device.getName();
					length = 6000;
				}
				
				service.showToast(message, length);
				// An interrupted wait ends the search.
				if (!sleepQuietly(length)) {
					return;
				}
			} while(true);
		}
		
		if (!isRunning()) {
			return;
		}
		
		// The provider is created only once; reconnects reuse it until stop clears it.
		if (service.provider == null) {
			service.provider = createProvider(connection.providerType);
		}
		
		// Overwrites the saved device so the reconnect loop below and the next start use this one.
		BluetoothGpsProvider.saveDevice(service.prefs, connection.device, connection.providerType);
		
		BluetoothSocket socket = connection.socket;
		
		while (isRunning()) {
			try {
				final InputStream instream = socket.getInputStream();
				final OutputStream outstream = socket.getOutputStream();
				
				service.showMessage(service.context.getString(R.string.successfullyConnectedTo) + connection.device.getName());
				setState(ConnectionState.CONNECTED);
				
				pump(instream, outstream);
				
				instream.close();
				outstream.close();
				socket.close();
			} catch (IOException ioe) {
				closeQuietly(socket);
				setState(ConnectionState.BROKEN);
				
				final String message = connection.device.getName() + service.context.getString(R.string.connectionBroken);
				
				connection = null;
				
				// retry the saved device until it answers or the thread is cancelled
				while (connection == null && isRunning()) {
					service.showToast(message, 2000);
					// The return value is ignored, so an interrupt does not end this loop; only
					// cancel does.
					sleepQuietly(1000);
					
					// Also resets the provider, as for every state except CONNECTED.
					setState(ConnectionState.CONNECTING);
					
					final String savedDeviceMac = service.getSavedDeviceMac();
					final ProviderType type = service.getSavedProviderType();
					
					connection = createSavedConnection(savedDeviceMac, type);
				}
				
				// If cancelled before reconnecting, the old, closed socket is kept and the outer
				// loop exits.
				socket = connection != null ? connection.socket : socket;
			}
		}
		
	}
	
	/**
	 * Returns false only when the sleep was interrupted.
	 */
	protected boolean sleepQuietly(long time) {
		boolean status = true;
		
		try {
			Thread.sleep(time);
		} catch (InterruptedException ie) {
			status = false;
		}
		
		return status;
	}
	
	/**
	 * Closes a socket that is no longer used. A failure to close is ignored.
	 */
	protected void closeQuietly(final BluetoothSocket socket) {
		try {
			socket.close();
		} catch (IOException ioe) {
		}
	}
	
	protected DeviceConnection createSavedConnection(final String deviceMac, final ProviderType providerType) {
		DeviceConnection connection = null;
		
		// The saved type is applied without probing the device (detect is false).
		if (providerType != ProviderType.PROVIDER_UNKNOWN) {
			try {
				// getRemoteDevice throws IllegalArgumentException for an invalid address, which
				// leaves connection null.
				connection = openConnection(adapter.getRemoteDevice(deviceMac), false);
				if (connection != null) {
					connection = connection.withProvider(providerType);
				}
			} catch (IllegalArgumentException iae) {
			}
		}
		
		return connection;
	}
	
	/**
	 * Returns the first bonded device identified as a GPS. Otherwise it returns whatever the last
	 * attempt gave: a PROVIDER_UNKNOWN connection, its socket closed, or null.
	 */
	protected DeviceConnection findBondedDevice() {
		// search for bonded devices
		DeviceConnection connection = null;
		final Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
		
		if (pairedDevices.size() != 0) {
			error = ConnectError.NO_SUPPORTED_DEVICES;
			for (final BluetoothDevice d : pairedDevices) {
				// Connects and probes each bonded device in turn, stopping at the first recognised
				// one.
				connection = openConnection(d, true);
				if (connection != null && connection.providerType != ProviderType.PROVIDER_UNKNOWN) {
					error = ConnectError.NO_ERROR;
					break;
				}
				// An unrecognised device is let go; the caller shows only its name.
				if (connection != null) {
					closeQuietly(connection.socket);
				}
			}
		} else {
			error = ConnectError.NO_BOUNDED_DEVICES;
		}
		
		return connection;
	}
	
	/**
	 * Hands both streams to the provider, then polls readNext until it reports false or the
	 * thread is cancelled.
	 */
	protected void pump(final InputStream instream, final OutputStream outstream) throws IOException {
		if (instream != null && outstream != null) {
			service.provider.attachInput(instream);
			service.provider.attachOutput(outstream);
			
			boolean connected = true;
			
			while (isRunning() && connected) {
				// readNext returning false ends the pump.
				connected = service.provider.readNext();
			}
		}
	}
	
	protected void setState(ConnectionState state) {
		if (state != ConnectionState.CONNECTED && service.provider != null) {
			service.provider.reset();
		}
		
		service.notifyState(state);
	}
	
	protected DeviceConnection openConnection(final BluetoothDevice device, final boolean detect) {
		BluetoothSocket socket = null;
		ProviderType providerType = ProviderType.PROVIDER_UNKNOWN;
		try {
			// connect blocks until the link opens or throws.
			socket = device.createRfcommSocketToServiceRecord(BluetoothGpsProvider.SPP_UUID);
			socket.connect();
			
			if (detect) {
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				
				// A throwaway BinaryProvider writes to the device before the stream is checked for
				// binary sync; NMEA detection reads the same stream only if that fails.
				BinaryProvider probe = new BinaryProvider(service.context);
				probe.attachOutput(out);
				probe.flushOutput();
				probe.stopAll();
				boolean synced = BinaryProvider.waitForSync(in);
				
				if (synced) {
					providerType = ProviderType.PROVIDER_BINARY;
				} else {
					synced = NmeaProvider.detect(in);
					
					if (synced) {
						providerType = ProviderType.PROVIDER_NMEA;
					}
				}
			}
		} catch (IOException ioe) {
			if (socket != null) {
				closeQuietly(socket);
			}
			socket = null;
		}
		
		// Null only after an IOException; a connected device that matches neither format, or was
		// not probed, carries PROVIDER_UNKNOWN.
		return socket != null ? new DeviceConnection(this, device, socket, providerType) : null;
	}
	
	protected LocationProvider createProvider(final ProviderType type) {
		LocationProvider provider = null;
		
		// PROVIDER_UNKNOWN gives null and no listener notification.
		switch (type) {
		case PROVIDER_BINARY:
			provider = new BinaryProvider(service.context);
			break;
			
		case PROVIDER_NMEA:
			provider = new NmeaProvider(service.context);
			break;
			
		default:
			break;
		}
		
		if (provider != null) {
			service.notifyProvider(provider);
		}
		
		return provider;
	}
	
	protected void showInternalGps() {
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(service.context, UseInternalGPSActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The activity reports its choice through this receiver.
		intent.putExtra("ResultReceiver", new InternalGpsReceiver(this));
		
		service.context.startActivity(intent);
	}
	
	protected void requestBluetoothEnable(final Object lock) {
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(service.context, EnableBluetoothActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("ResultReceiver", new EnableBluetoothReceiver(this, lock));
		
		service.context.startActivity(intent);
	}
	
	public void cancel() {
		// Clears the flag that the connect, retry and pump loops check.
		synchronized(running) {
			running = false;
		}
	}
	
	protected boolean isRunning() {
		synchronized(running) {
			return running;
		}
	}

}
