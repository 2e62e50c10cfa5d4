package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

// The details needed to populate a list of fields.
public class FieldSummary {
	// These are set in the constructor so they cannot be changed.
	public final String name;
	public final float threatedArea;
	public final long lastTime;

	/**
	 * Opens the field file only to read the total threated area and the latest time of track rows
	 * whose low flag byte is 1. The file is closed afterwards.
	 */
	FieldSummary(String filename, DatabaseHelper dbHelper) {
		name = filename;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor result = db.query(
				"Fields",
				new String[] { "SUM(threated_area)" },
				null,
				null,
				null,
				null,
				null,
				null);
		assert result.getCount() == 1;
		result.moveToFirst();
		threatedArea = result.getFloat(0);
		result.close();

		result = db.query(
				"TrackData",
				new String[] { "MAX(time)" },
				"(flags & 255) = 1",
				null,
				null,
				null,
				null,
				null);
		assert result.getCount() <= 1;
		result.moveToFirst();
		// If no rows match, lastTime is 0.
		lastTime = result.getCount() == 1 ? result.getLong(0) : 0;
		result.close();
		db.close();
	}
}
