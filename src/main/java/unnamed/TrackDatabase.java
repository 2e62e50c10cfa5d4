/*
 * Stores timed track samples in a SQLite table TrackData keyed by time, so it holds at most one
 * sample per timestamp. Writers open a writable database per call and close it. Readers query by
 * time and turn rows back into TimedPose objects, either passing them to a TrackPointVisitor or
 * returning them. getTimeSpan finds the newest and oldest timestamps, and deleteRange removes
 * samples strictly inside an interval.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TrackDatabase {
	final SQLiteOpenHelper helper;

	TrackDatabase(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	public void insertTrackPoint(TimedPose point) {
		SQLiteDatabase database = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("time", point.getTimestamp());
		// Northing is stored in lat and easting in lon.
		values.put("lat", point.getNorthing());
		values.put("lon", point.getEasting());
		values.put("height", point.getAltitude());
		values.put("flags", point.getPackedSettings());

		// Because time is the primary key, a second sample with an existing time is not stored;
		// insert returns -1 instead of throwing.
		database.insert("TrackData", null, values);
		database.close();
	}

	public int replayRange(long start, long end, TrackPointVisitor visitor) {
		SQLiteDatabase database = helper.getReadableDatabase();

		// BETWEEN includes both ends, so replaying 100..200 also visits samples at exactly 100 and
		// 200.
		Cursor results = database.query("TrackData", null,
				"time BETWEEN " + Long.toString(start) + " AND " + Long.toString(end),
				null, null, null, null
		);
		int t = results.getColumnIndex("time");
		int la = results.getColumnIndex("lat");
		int lo = results.getColumnIndex("lon");
		int alt = results.getColumnIndex("height");
		int flag = results.getColumnIndex("flags");

		results.moveToFirst();
		int row = 0;
		while (!results.isAfterLast()) {
			long time = results.getLong(t);
			double latitude = results.getDouble(la);
			double longitude = results.getDouble(lo);
			float height = results.getFloat(alt);
			long flags = results.getLong(flag);
			TimedPose p = new TimedPose(time, longitude, latitude, height, flags);
			visitor.accept(p);
			results.moveToNext();
			row++;
		}

		results.close();
		database.close();
		// Number of samples passed to the visitor, 0 for an empty range.
		return row;
	}

	/**
	 * Reads one sample whose time is at or after the argument, or returns null when there is none.
	 */
	TimedPose getFirstAfter(long time) {
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor results = database.query("TrackData", null,
				"time >= " + Long.toString(time),
				null, null, null, null, "1");

		int t = results.getColumnIndex("time");
		int la = results.getColumnIndex("lat");
		int lo = results.getColumnIndex("lon");
		int alt = results.getColumnIndex("height");
		int flag = results.getColumnIndex("flags");
		if (!results.moveToFirst()) {
			results.close();
			return null;
		}
		long timeStamp = results.getLong(t);
		double latitude = results.getDouble(la);
		double longitude = results.getDouble(lo);
		float height = results.getFloat(alt);
		long flags = results.getLong(flag);
		results.close();
		return new TimedPose(timeStamp, longitude, latitude, height, flags);
	}

	Interval getTimeSpan() {
		SQLiteDatabase database = helper.getReadableDatabase();
		Interval result = null;

		// Two single-row queries, newest first and then oldest first, give the ends of the stored
		// span; an empty table yields null.
		Cursor results = database.query("TrackData", null, null, null, null, null, "time DESC", "1");

		int col = results.getColumnIndex("time");
		results.moveToFirst();

		if (!results.isAfterLast()) {
			long last = results.getLong(col);
			results.close();
			// The column index from the first cursor still holds because both queries read all
			// columns of the same table.
			results = database.query("TrackData", null, null, null, null, null, "time ASC", "1");
			results.moveToFirst();
			if (!results.isAfterLast()) {
				long first = results.getLong(col);
				results.close();
				result = new Interval(last, first);
			}
		} else {
			results.close();
		}

		return result;
	}

	long count() {
		SQLiteDatabase database = helper.getReadableDatabase();
		// Counts all rows without reading them.
		return DatabaseUtils.queryNumEntries(database, "TrackData");
	}

	public void deleteRange(Interval interval) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.delete("TrackData",
				"time BETWEEN " + Long.toString(interval.start + 1) + " AND " + Long.toString(interval.end - 1), null);
		database.close();
	}

	public static void onCreate(SQLiteDatabase database) {
		String sql = "create table TrackData ("
				+ "time integer primary key,"
				+ "lat real,"
				+ "lon real,"
				+ "height real,"
				+ "flags integer"
				+ ");";
		database.execSQL(sql);
	}

	/**
	 * No version change alters this table.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}
}
