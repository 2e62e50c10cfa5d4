/*
 * Stores baselines as rows in the Baselines SQLite table and rebuilds them as shape objects. A row
 * keeps only the owning field id, a type code, begin and end timestamps and a width. loadBaseline
 * reads a row back and, by type, asks the TrackDatabase for the samples recorded at those times.
 * From them it builds either a straight segment between two poses or a spline through the poses in
 * between. Each method opens its own database handle and closes it before returning.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class BaselineDao {
	final SQLiteOpenHelper dbHelper;
	final TrackDatabase trackReader;

	BaselineDao(SQLiteOpenHelper dbHelper, TrackDatabase trackReader) {
		this.dbHelper = dbHelper;
		this.trackReader = trackReader;
	}

	/**
	 * Only the timestamps of the two poses are stored, not their positions; the geometry is
	 * rebuilt from the track when loaded. Returns the row id from SQLiteDatabase.insert, which is
	 * -1 when the insert fails.
	 */
	public long insertBaseline(long trackId, int type, TimedPose beginPoint, TimedPose endPoint,
	                           float baselineWidth) {
		SQLiteDatabase writer = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("field_id", trackId);
		values.put("type", type);
		values.put("begin_ts", beginPoint.getTimestamp());
		values.put("end_ts", endPoint.getTimestamp());
		values.put("width", baselineWidth);
		long id = writer.insert("Baselines", null, values);
		writer.close();
		return id;
	}

	public Baseline loadBaseline(long id, Route origin) {
		SQLiteDatabase reader = dbHelper.getReadableDatabase();
		Cursor c = reader.query("Baselines", null, "_id = " + Long.toString(id), null, null, null, null);
		c.moveToFirst();
		long startTime = c.getLong(c.getColumnIndex("begin_ts"));
		long endTime = c.getLong(c.getColumnIndex("end_ts"));
		float width = c.getFloat(c.getColumnIndex("width"));
		int type = c.getInt(c.getColumnIndex("type"));
		c.close();
		reader.close();
		Baseline res;
		// Type 1 gives a straight segment and type 2 a path spline; either builder may return null
		// when the track lacks samples, and that null is passed on to the caller.
		switch (type) {
			case 1:
				res = createLineBaseline(id, startTime, endTime, width, origin);
				break;
			case 2:
				res = createPathBaseline(id, startTime, endTime, width, origin);
				break;
			default:
				throw new IllegalArgumentException("Unsupported baseline type");
		}
		return res;
	}

	/**
	 * Collects the _id of every row whose field_id matches, in cursor order, as Long values; with
	 * no rows moveToFirst leaves the cursor after the end, so an empty list is returned.
	 */
	public List listBaselineIds(long trackId) {
		SQLiteDatabase reader = dbHelper.getReadableDatabase();
		Cursor c = reader.query("Baselines", null, "field_id = " + Long.toString(trackId), null, null, null, null);
		List ids = new ArrayList();
		c.moveToFirst();
		while (!c.isAfterLast()) {
			ids.add(c.getLong(c.getColumnIndex("_id")));
			c.moveToNext();
		}
		c.close();
		reader.close();
		return ids;
	}

	protected Baseline createLineBaseline(long id, long startTime, long endTime, float width, Route origin) {
		TimedPose startPoint = trackReader.getFirstAfter(startTime);
		TimedPose endPoint = trackReader.getFirstAfter(endTime);
		// Without a stored sample at or after either time there is no line, as for a short path.
		if (startPoint == null || endPoint == null)
			return null;
		return new AngledSegment(id, origin, startPoint, endPoint, width);
	}

	protected Baseline createPathBaseline(long id, long startTime, long endTime, float width, Route origin) {
		ArrayList geometry = new ArrayList();
		PointCollector pointCollector = new PointCollector(this, geometry);
		// replayRange hands each stored pose between the two times to PointCollector, which
		// appends it to geometry unless it equals the point just added.
		trackReader.replayRange(startTime, endTime, pointCollector);
		// With fewer than three points left after dropping repeats, no spline is built and null is
		// returned.
		if (geometry.size() < 3)
			return null;
		return new RouteSpline(id, origin, geometry, width);
	}

	public void deleteBaseline(long id) {
		SQLiteDatabase writer = dbHelper.getWritableDatabase();
		writer.delete("Baselines", "_id = " + Long.toString(id), null);
		writer.close();
	}

	/**
	 * Removes every baseline whose field_id matches, leaving other fields' baselines alone.
	 */
	public void deleteFieldBaselines(long id) {
		SQLiteDatabase writer = dbHelper.getWritableDatabase();
		writer.delete("Baselines", "field_id = " + Long.toString(id), null);
		writer.close();
	}

	/**
	 * field_id refers to Fields._id; begin_ts and end_ts hold TimedPose timestamps and width is a
	 * real number.
	 */
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("create table Baselines (" + "_id integer primary key autoincrement," + "field_id references Fields (_id),"
		        + "type integer," + "begin_ts integer," + "end_ts integer," + "width real);");
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
