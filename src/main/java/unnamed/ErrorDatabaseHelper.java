/*
 * Owns the schema of a separate SQLite file with a fixed name, holding one row per logged error;
 * the ErrorLog that builds it is kept as owner.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

class ErrorDatabaseHelper extends SQLiteOpenHelper {
	final ErrorLog owner;

	public ErrorDatabaseHelper(ErrorLog owner, Context context) {
		// Version 1 with an empty onUpgrade, so the Errors table layout is set only when the file
		// is first created.
		super(context, "AgroSlalomErrorDatabase", null, 1);
		this.owner = owner;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table Errors (" +
				BaseColumns._ID + " integer primary key autoincrement," +
				"program_version text," +
				"time integer," +
				"type text," +
				"data text" +
				");"
		);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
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
