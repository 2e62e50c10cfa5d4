/*
 * Holds the bitmaps of the GPS indicator shared between users. The main icon depends on signal
 * level and night mode, the state icon on Bluetooth state, and two marker icons exist only in
 * night mode. The constructor loads icons without counting a user, so a new instance reports
 * isUnused until acquire. acquire counts a user and reloads everything. The release that brings
 * the count to zero recycles every bitmap and nulls it, so getters return null until the next
 * acquire. The setters reload only when their value really changes.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ru.dranotra.agroslalom.R;

/**
 * Общие изображения индикатора GPS-сигнала
 */
public class StatusIconBitmaps {
	Bitmap mainIcon = null;
	Bitmap stateIcon = null;
	Bitmap markerIcon = null;
	Bitmap markerIconAlt = null;

	final Context context;
	/**
	 * Number of acquire calls not yet matched by release.
	 */
	int refCount = 0;
	int signalLevel = 0;
	boolean nightMode = false;
	ConnectionState bluetoothState = ConnectionState.DISABLED;
	
	public StatusIconBitmaps(Context ctx) {
        context = ctx;
		reloadStateIcon();
		reloadMainIcon();
	}

	public void acquire() {
		refCount++; 
		// Reloading restores bitmaps that an earlier release to zero recycled and nulled.
		reloadMainIcon();
		reloadStateIcon();
	}
	
	public void release() {
		if (--refCount == 0) {
			if (mainIcon != null)
				mainIcon.recycle();
			if (stateIcon != null)
				stateIcon.recycle();
			if (markerIconAlt != null)
				markerIconAlt.recycle();
			if (markerIcon != null)
				markerIcon.recycle();
			// Nulling after recycle keeps getters from handing out recycled bitmaps.
			mainIcon = stateIcon = markerIcon = markerIconAlt = null;
		}
	}
	
	public boolean isUnused() {
		return refCount == 0;
	}
	
	public void setSignal(int signalLevel, boolean nightMode) {
		// Decoding happens only on a real change; reloadMainIcon also replaces both marker icons.
		if (this.signalLevel != signalLevel || this.nightMode != nightMode) {
			this.signalLevel = signalLevel;
			this.nightMode = nightMode;
			reloadMainIcon();
		}
	}

	public void setBluetoothState(ConnectionState state) {
		if (this.bluetoothState != state) {
			this.bluetoothState = state;
			reloadStateIcon();
		}
	}

	public Bitmap getMainIcon() { return mainIcon; }
	public Bitmap getStateIcon() { return stateIcon; }
	public Bitmap getMarkerIconAlt() { return markerIconAlt; }
	public Bitmap getMarkerIcon() {
		return markerIcon;
	}


	protected void reloadMainIcon() {
		if (mainIcon != null) {
			mainIcon.recycle();
		}
		if (markerIcon != null)
			markerIcon.recycle();
		if (markerIconAlt != null)
			markerIconAlt.recycle();
		markerIcon = markerIconAlt = null;
		// Level 1 picks img_no_stars, 2 picks img_stars_less_times, any other level, including the
		// initial 0, picks img_stars_times. For example, setSignal(2, true) decodes
		// img_stars_less_times_night.
		switch (signalLevel) {
			case 1:
				mainIcon = BitmapFactory.decodeResource(context.getResources(), nightMode ? R.drawable.img_no_stars_night : R.drawable.img_no_stars_day);
				break;
			case 2:
				mainIcon = BitmapFactory.decodeResource(context.getResources(), nightMode ? R.drawable.img_stars_less_times_night : R.drawable.img_stars_less_times_day);
				break;
			default:
				mainIcon = BitmapFactory.decodeResource(context.getResources(), nightMode ? R.drawable.img_stars_times_night : R.drawable.img_stars_times_day);
		}
		// Marker icons are decoded only in night mode; otherwise the getters return null.
		if (nightMode) {
			markerIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_night_marker);
			markerIconAlt = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_night_marker_alt);
		}
	}
	
	protected void reloadStateIcon() {
		if (stateIcon != null) {
			stateIcon.recycle();
		}
		switch (bluetoothState) {
		case BROKEN:
			stateIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.gps_status_lost);
			break;
		case CONNECTING:
			stateIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.gps_status_wait);
			break;
		case CONNECTED:
			stateIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.gps_status_receive_data_stations);
			break;
		// DISABLED leaves no state icon, so getStateIcon returns null.
		case DISABLED:
			stateIcon = null;
			break;
		default:
			break;
		}
	}
}
