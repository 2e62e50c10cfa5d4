/*
 * Opens one SQLite file per field and hands schema work to the four store classes, so a single
 * database holds tracks, baselines, fields and points. Creation and upgrade both call the stores
 * in the same fixed order.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {
	public DatabaseHelper(Context context, String filename) {
		// Schema version 3; raising it makes SQLiteOpenHelper call onUpgrade, which passes the old
		// and new versions to each of the four stores.
		super(context, filename, null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		TrackDatabase.onCreate(db);
		BaselineDao.onCreate(db);
		FieldDao.onCreate(db);
		PointDatabase.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		TrackDatabase.onUpgrade(db, oldVersion, newVersion);
		BaselineDao.onUpgrade(db, oldVersion, newVersion);
		FieldDao.onUpgrade(db, oldVersion, newVersion);
		PointDatabase.onUpgrade(db, oldVersion, newVersion);
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}
}
