/*
 * Stores named points in a SQLite table Points with latitude, longitude, height and a type code.
 * Most methods open a database from the helper, run one statement and close it again. queryPoints
 * instead keeps the handle in the database field so its Cursor stays usable, and close must follow
 * it. The static methods create the table on the database passed in.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class PointDatabase {

	final SQLiteOpenHelper helper;
	SQLiteDatabase database;

	PointDatabase(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	/**
	 * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails.
	 */
	public long insertPoint(String name, Route location, int type) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("lat", location.getLatitude().getDegrees());
		values.put("lon", location.getLongitude().getDegrees());
		values.put("h", location.getAltitude());
		values.put("name", name);
		values.put("type", type);
		long id = db.insert("Points", null, values);
		db.close();
		return id;
	}

	public void deletePoint(long id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// id is a long, so the concatenated clause can only hold a number.
		db.delete("Points", "_id =" + Long.toString(id), null);
		db.close();
	}

	public Cursor queryPoints(String[] columns) {
		// Kept open in the field because closing it would invalidate the returned Cursor.
		database = helper.getWritableDatabase();
		return database.query("Points", columns, null, null, null, null, null);
	}

	public NamedPoint getPoint(long id) {
		NamedPoint result = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("Points", null, "_id = " + Long.toString(id), null, null, null, null, null);
		cursor.moveToFirst();
		// An empty result leaves result null, so an unknown id yields null.
		if (!cursor.isAfterLast()) {
			int nameColumn = cursor.getColumnIndex("name");
			int latColumn = cursor.getColumnIndex("lat");
			int lonColumn = cursor.getColumnIndex("lon");
			int heightColumn = cursor.getColumnIndex("h");
			int typeColumn = cursor.getColumnIndex("type");
			String name = cursor.getString(nameColumn);
			double lat = cursor.getDouble(latColumn);
			double lon = cursor.getDouble(lonColumn);
			float height = cursor.getFloat(heightColumn);
			int type = cursor.getInt(typeColumn) ;
			result = new NamedPoint(id, name, lat, lon, height, type);
		}
		cursor.close();
		db.close();
		return result;
	}

	public void savePoint(NamedPoint p) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("_id", p.getId());
		values.put("name", p.getName());
		values.put("lat", p.getPose().getLatitude().getDegrees());
		values.put("lon", p.getPose().getLongitude().getDegrees());
		values.put("h", p.getPose().getAltitude());
		values.put("type", p.getType());

		// Replaces any row with the same _id or inserts a new one; throws SQLException on failure.
		db.replaceOrThrow("Points", null, values);
		db.close();
	}

	/**
	 * Valid only after queryPoints; otherwise database is null.
	 */
	public void close() {
		database.close();
		database = null;
	}
	public static void onCreate(SQLiteDatabase database) {
		createTable(database);
	}


	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Only an upgrade from version 1 creates the table; every other version pair leaves the
		// schema unchanged.
		if (oldVersion == 1) {
			if (newVersion >= 2) {
				createTable(database);
			}
		}
	}

	public static void createTable(SQLiteDatabase database) {
		String sql = "create table Points ("
				+ BaseColumns._ID + " integer primary key autoincrement,"
				+ "name text,"
				+ "lat real,"
				+ "lon real,"
				+ "h real,"
				+ "type integer"
				+ ");";
		database.execSQL(sql);
	}
}
