/*
 * Background service that owns the location provider, the field database and the currently
 * attached field, and reports their state to other components through broadcasts. onCreate reads
 * preferences, opens the database and picks a provider from a stored number. Fixes then arrive
 * through onLocation, which skips fixes too close to the last stored one, sets the swath width and
 * stores each kept sample in the database and the current field. Time on a field is written to the
 * database as an interval: attachField opens it and detachField closes it. The field id is kept in
 * preferences so restoreField can reattach it once GNSS is enabled again. The last methods wrap
 * native entry points and answer 0 when the library is missing.
 */
package ru.dranotra.agroslalom;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.File;

import unnamed.BearingCalculator;
import unnamed.BinaryProvider;
import unnamed.BluetoothGpsProvider;
import unnamed.ConnectionListener;
import unnamed.ConnectionState;
import unnamed.ExternalGpsProvider;
import unnamed.FieldDatabase;
import unnamed.FlowMeter;
import unnamed.Route;
import unnamed.GpsDataListener;
import unnamed.LocationProvider;
import unnamed.TimedPose;
import unnamed.PositionListener;
import unnamed.LocationState;
import unnamed.RecordedTrack;
import unnamed.ServiceBinder;
import unnamed.InternalGpsProvider;
import unnamed.QueryStatusReceiver;
import unnamed.TestGpsProvider;
import unnamed.MainFragment;
import unnamed.Baseline;
import unnamed.NamedPoint;

public class AgroslalomService extends Service implements ConnectionListener, PositionListener
{
	/**
	 * Handed to every client by onBind.
	 */
	private ServiceBinder binder = new ServiceBinder(this);
	private LocationProvider provider;
	private FieldDatabase database;
	private RecordedTrack currentField;
	/**
	 * Pose of the last stored fix; onLocation measures each new sample against it.
	 */
	private Route lastPoint;
	private NamedPoint targetPoint;
	/**
	 * Record id returned by addFieldInterval for the open interval, passed back to
	 * updateFieldInterval when the field is detached.
	 */
	private long lastFieldRecord = 0;
	/**
	 * A nonzero value overrides both the baseline width and the preference in onLocation; 0 means
	 * the width is chosen automatically.
	 */
	private float manualWidth = 0;
	float threatmentWidth = 0;
	private boolean gnssEnabled = false;
	BluetoothGpsProvider bluetoothGps;
	ConnectionState bluetoothStatus = ConnectionState.DISABLED;
	final LocationState gnssStatus = new LocationState();
	Handler handler;
	BroadcastReceiver statusReceiver = new QueryStatusReceiver(this);
	/**
	 * Static, so it outlives a single service instance: onCreate creates it only once, and
	 * restart() keeps the same controller.
	 */
	static FlowMeter controller = null;
	SharedPreferences preferences;
	GpsDataListener listener = null;

	/**
	 * Asks a running service to rebroadcast its status; statusReceiver listens for this action
	 * once onCreate has registered it.
	 */
	public static void queryStatus(Context context)
	{
		Intent intent = new Intent("ru.dranotra.agroslalom.AgroslalomService.QUERY_STATUS");
		context.sendBroadcast(intent);
	}

	/**
	 * Stopping before starting makes the service go through onDestroy and then onCreate again, so
	 * the provider and database are chosen anew from preferences.
	 */
	public static void restart(Context context)
	{
		Intent service = new Intent(context, AgroslalomService.class);
		context.stopService(service);
		context.startService(service);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		if (controller == null)
			controller = new FlowMeter(this);
			
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		handler = new Handler();
		
		// getFloat throws ClassCastException when the key was stored as an int; the value is then
		// read as an int and written back as a float, so later reads succeed.
		try
		{
			threatmentWidth = preferences.getFloat("threatment_width", 25.0f);
		}
		catch (ClassCastException e)
		{
			// Conversion from integer
			threatmentWidth = preferences.getInt("threatment_width", 25);

			SharedPreferences.Editor editor = preferences.edit();
			editor.remove("threatment_width");
			editor.putFloat("threatment_width", threatmentWidth);
			editor.commit();
		}

		try
		{
			// A missing library is ignored here; each wrapper at the end of the class catches the
			// UnsatisfiedLinkError this would cause.
			System.loadLibrary("lowlevel");
		}
		catch (java.lang.UnsatisfiedLinkError e)
		{
		}

		// Passing null makes openDatabase use the name saved under current_database.
		openDatabase(null);

		LocationProvider newProvider = null;
		// The provider type is stored as a string: 0 InternalGpsProvider, 1 Bluetooth, 2
		// ExternalGpsProvider, 3 TestGpsProvider. A non-numeric value throws
		// NumberFormatException.
		int type = Integer.valueOf(preferences.getString("position_provider", "0"));
		
		// Convert from older version
		if (preferences.contains("external_gps") || preferences.contains("test_provider"))
		{
			SharedPreferences.Editor editor = preferences.edit();

			// Only a true external_gps flag changes the type, to Bluetooth. Both old keys are then
			// removed, so this conversion runs only once.
			if (preferences.getBoolean("external_gps", false))
			{
				type = 1;
				editor.putString("position_provider", "1");
			}
			
			editor.remove("external_gps");
			editor.remove("test_provider");
			editor.commit();
		}

		// An unknown type leaves newProvider null, so no provider is started. The Bluetooth choice
		// sets no provider here either; BluetoothGpsProvider only receives this service as its
		// listener.
		switch (type)
		{
		case 0:
			newProvider = new InternalGpsProvider(this);
			break;
		
		case 1:
			bluetoothGps = new BluetoothGpsProvider(this, this);
			bluetoothGps.start();
			break;

		case 2:
			newProvider = new ExternalGpsProvider(this);
			break;
			
		case 3:
			newProvider = new TestGpsProvider(this);
			break;
		}
		
		if (newProvider != null)
		{
			onProviderChanged(newProvider);
		}

		registerReceiver(statusReceiver, new IntentFilter("ru.dranotra.agroslalom.AgroslalomService.QUERY_STATUS"));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Listeners receive an empty GNSS status and DISABLED Bluetooth before any resources are
		// released.
		LocationState empty = new LocationState();

		gnssEnabled = false;
		gnssStatus.copyFrom(empty);
		broadcastGnssStatus();
		
		bluetoothStatus = ConnectionState.DISABLED;
		broadcastBluetoothStatus();

		unregisterReceiver(statusReceiver);
		MainFragment.showStatus(this, "Stopping AgroSlalom service");
		// Must run before provider is cleared, because detachField calls
		// getProvider().getLastFixTime().
		detachField();

		if (provider != null)
		{
			provider.stop(this);
			provider.stopAll();
			provider = null;
		}

		if (bluetoothGps != null)
		{
			// The controller is static and outlives the service, so its polling is stopped
			// together with the Bluetooth link.
			if (controller != null)
				controller.stopPolling();

			bluetoothGps.stop();
			bluetoothGps = null;
		}}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	public RecordedTrack getCurrentField()
	{
		return currentField;
	}

	/**
	 * Closes the old field's interval before opening one for the new route, then saves the route
	 * id, or -1 for null, for restoreField. Passing the current field again does nothing.
	 */
	public void setCurrentField(RecordedTrack route)
	{
		if (route != currentField)
		{
			detachField();
			attachField(route);

			long id = (route != null) ? route.getId() : -1;
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong("current_field", id);
			editor.apply();
		}
	}

	/**
	 * An id that fails to load leaves the current field unchanged.
	 */
	public void selectFieldById(long id)
	{
		if (database != null)
		{
			RecordedTrack route = database.loadField(id);
			if (route != null)
			{
				setCurrentField(route);
			}
		}
	}

	public NamedPoint getTargetPoint()
	{
		return targetPoint;
	}

	public void setTargetPoint(NamedPoint point)
	{
		targetPoint = point;
	}

	public LocationProvider getProvider()
	{
		return provider;
	}

	public FieldDatabase getDatabase()
	{
		return database;
	}

	/**
	 * A null name reuses the saved one. An empty name falls back to the app name; an existing
	 * AgroSlalomDatabase file is first renamed to that name plus .asldb, so its data is opened.
	 */
	public void openDatabase(String name)
	{
		closeDatabase();

		database = new FieldDatabase(this);

		if (name == null)
		{
			name = preferences.getString("current_database", "");
		}

		if (name.length() == 0)
		{
			name = this.getString(R.string.app_name);
			File old = this.getDatabasePath("AgroSlalomDatabase");

			if (old.exists())
			{
				File dir = old.getParentFile();
				File renamed = new File(dir, name + ".asldb");
				old.renameTo(renamed);
			}
		}

		// The name is saved after opening, so the next onCreate reopens the same database.
		database.open(this, name);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("current_database", name);
		editor.commit();

		broadcastDatabaseStatus();
	}

	/**
	 * The field is detached first because detachField writes its interval into the database. The
	 * saved name is removed, so a later openDatabase(null) falls back to the app name.
	 */
	public void closeDatabase()
	{
		if (database != null)
		{
			detachField();
			database = null;

			SharedPreferences.Editor editor = preferences.edit();
			editor.remove("current_database");
			editor.commit();

			broadcastDatabaseStatus();
		}
	}

	public void setManualWidth(float width)
	{
		manualWidth = width;
	}

	@Override
	public void onProviderChanged(LocationProvider origin)
	{
		// The provider is started with this service as listener, and its callbacks run on the
		// handler created in onCreate.
		provider = origin;		
		getProvider().start(500, this, handler);
		// Here a fix quality above 1 is required, while updateGnssStatus needs only above 0.
		gnssEnabled = getProvider().getState().getFixQuality() > 1;

		Intent intent = new Intent("ru.dranotra.agroslalom.AgroslalomService.PROVIDER_CREATED");
		sendBroadcast(intent);
	}

	@Override
	public void onStateChanged(ConnectionState state)
	{
		bluetoothStatus = state;

		if (state == ConnectionState.BROKEN)
		{
			controller.stopPolling();
		}
		else if (state == ConnectionState.CONNECTED)
		{
			// The cast comes first, so for a provider of another type the exception is caught
			// before polling is touched.
			try
			{
				BinaryProvider binary = (BinaryProvider)provider;

				controller.stopPolling();
				controller.startPolling(binary);
			}
			catch (Exception e)
			{
			}
		}

		broadcastBluetoothStatus();
	}

	@Override
	public void onLocation(TimedPose sample, float speed, float bearing)
	{
		// Without a database nothing is recorded, and fixes do not update the GNSS status.
		if (database != null)
		{
			updateGnssStatus(gnssStatus);

			// Example: a fix 3.2 from lastPoint is dropped, while one 5.0 or more away is stored
			// and becomes the new lastPoint. Writing !(d < 5.0) also counts a NaN distance as far.
			if ((lastPoint == null) || !(new BearingCalculator(lastPoint, sample.getPose()).getDistance() < 5.0))
			{
				lastPoint = sample.getPose();

				// Set actual path width
				threatmentWidth = manualWidth;
				// Width priority: manualWidth if nonzero, else the best baseline width of the
				// current field, else the threatment_width preference (default 25).
				if (threatmentWidth == 0)
				{
					threatmentWidth = preferences.getFloat("threatment_width", 25.0f);

					if (currentField != null)
					{
						Baseline baseline = currentField.getBaselineTracker().getBestBaseline();

						if (baseline != null)
							threatmentWidth = baseline.getWidth();
					}
				}

				// The controller gets the same width that is written into the sample.
				controller.setCalibrationFactor(threatmentWidth);

				sample.setSwathWidth(threatmentWidth);

				// Save to application database
				database.addFix(sample);

				// Save to the field context
				if (currentField != null)
				{
					currentField.addSample(sample);
				}
			}
		}
	}

	@Override
	public void onStateChanged(LocationState state)
	{
		updateGnssStatus(state);
	}

	public float getThreatmentWidth()
	{
		return threatmentWidth;
	}
	
	/**
	 * Broadcasts only when the enabled flag or the status changed, so repeated identical states
	 * send nothing. Each such change while enabled calls restoreField, which does nothing while a
	 * field is already attached.
	 */
	protected void updateGnssStatus(LocationState newStatus)
	{
		// Enabled means a fix quality of at least 1 plus a provider that already has a last
		// location.
		boolean newEnabled = (newStatus.getFixQuality() > 0) && (provider != null) && (provider.getLastLocation() != null);
		
		if ((newEnabled != gnssEnabled) || !gnssStatus.sameAs(newStatus))
		{	
			gnssEnabled = newEnabled;
			gnssStatus.copyFrom(newStatus);
			
			broadcastGnssStatus();

			// If GNSS turned on then silently reload the field
			if (newEnabled)
				restoreField();
		}
	}
	
	public static FlowMeter getController()
	{
		return controller;
	}

	public void broadcastGnssStatus()
	{
		if (gnssStatus != null)
		{
			Intent intent = new Intent("ru.dranotra.agroslalom.AgroslalomService.UPDATE_STATUS");
			intent.putExtra("gnss_enabled", gnssEnabled);
			intent.putExtra("gnss_status", gnssStatus);
			sendBroadcast(intent);
		}
	}
	
	public void broadcastBluetoothStatus()
	{
		// All three broadcasts share the UPDATE_STATUS action and differ only in their extras, so
		// receivers tell them apart by which extras are present.
		Intent intent = new Intent("ru.dranotra.agroslalom.AgroslalomService.UPDATE_STATUS");
		intent.putExtra("bluetooth_status", bluetoothStatus.toString());
		sendBroadcast(intent);
	}

	protected void broadcastDatabaseStatus()
	{
		Intent intent = new Intent("ru.dranotra.agroslalom.AgroslalomService.UPDATE_STATUS");
		boolean loaded = (database != null);
		intent.putExtra("database_loaded", loaded);
		intent.putExtra("database_name", loaded ? database.getFieldName() : "");
		sendBroadcast(intent);
	}

	protected void attachField(RecordedTrack route)
	{
		// initBaselineTracker runs before the fix-time check, so it also runs for a route that is
		// then dropped.
		if ((route != null) && (getProvider() != null))
		{
			currentField = route;
			currentField.initBaselineTracker(this);

			long fixTime = getProvider().getLastFixTime();

			// A zero fix time leaves no field attached, even though setCurrentField still saves the
			// route id.
			if (fixTime != 0)
			{
				lastFieldRecord = database.addFieldInterval(currentField.getId(), fixTime);
			}
			else
			{
				currentField = null;
			}
		}
	}

	/**
	 * Closes the open interval using the provider's last fix time and the field's treated area. A
	 * field is only attached while a provider exists, and onDestroy clears the provider only after
	 * calling this. currentField is cleared in every case.
	 */
	protected void detachField()
	{
		if (currentField != null)
		{
			long fixTime = getProvider().getLastFixTime();
			float trackLength = currentField.getTreatedArea();
			database.updateFieldInterval(currentField.getId(), lastFieldRecord, fixTime, trackLength);
		}

		currentField = null;
	}

	/**
	 * If the saved id no longer loads, the key is removed. setCurrentField(null) then changes
	 * nothing, because currentField is already null.
	 */
	protected void restoreField()
	{
		if ((database != null) && (currentField == null))
		{
			long id = preferences.getLong("current_field", -1);
			if (id != -1)
			{
				RecordedTrack route = database.loadField(id);
				if (route == null)
				{
					SharedPreferences.Editor editor = preferences.edit();
					editor.remove("current_field");
					editor.apply();
				}

				setCurrentField(route);
			}
		}
	}

	/**
	 * The listener receives the data that s and p forward; null stops forwarding.
	 */
	public void setListener(GpsDataListener newListener)
	{
		listener = newListener;
	}

	/* Internal callback from the module */
	protected void s(int satellites, float dop, float accuracy)
	{
		if (listener != null)
			listener.onReceiverStatus(satellites, dop, accuracy);
	}

	/**
	 * Forwards to the listener when one is set; otherwise the values are dropped.
	 */
	protected void p(int week, int ms, long flags, double longitude, double latitude, float altitude, float bearing, float speed)
	{
		if (listener != null)
			listener.onGpsData(week, ms, flags, longitude, latitude, altitude, bearing, speed);
	}

	/**
	 * These are resolved in the lowlevel library; calling one directly without it throws
	 * UnsatisfiedLinkError, which the wrappers below catch.
	 */
	public native int b_2();

	public native int d(byte[] data);

	public native int f_2();

	public native int g();

	public native int h();

	public native int i(byte[] data);

	public native int t(byte[] data);

	/* Calls into the module, paired with the natives above by signature in declaration order.
	 * Without the library each answers as a refused licence: 0, nothing loaded, nothing decoded. */
	public int loadData(byte[] data)
	{
		try { return d(data); } catch (UnsatisfiedLinkError e) { return 0; }
	}

	public int readAlmanac(byte[] data)
	{
		try { return i(data); } catch (UnsatisfiedLinkError e) { return 0; }
	}

	public int parseGpsData(byte[] data)
	{
		try { return t(data); } catch (UnsatisfiedLinkError e) { return 0; }
	}

	public int initialize()
	{
		try { return b_2(); } catch (UnsatisfiedLinkError e) { return 0; }
	}

	public int getStartDay()
	{
		try { return f_2(); } catch (UnsatisfiedLinkError e) { return 0; }
	}

	public int getEndDay()
	{
		try { return g(); } catch (UnsatisfiedLinkError e) { return 0; }
	}

	public int getDeviceId()
	{
		try { return h(); } catch (UnsatisfiedLinkError e) { return 0; }
	}
}
