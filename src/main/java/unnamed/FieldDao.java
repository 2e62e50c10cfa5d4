/*
 * Stores fields and their recording intervals in two tables of the shared field database and
 * rebuilds a RecordedTrack from them. getField combines the field row, its baselines from
 * BaselineDao and the track points TrackDatabase replays for each interval, feeding them through a
 * FieldEstimateListener. Intervals are opened by insertFieldInterval with end_ts 0 and closed by
 * updateFieldInterval; getField also closes any still-open interval while loading. Write methods
 * close their connection before returning, while queryFields keeps its connection in
 * cachedDatabase until close is called.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public class FieldDao {
	final SQLiteOpenHelper helper;
	final TrackDatabase trackDataStore;
	final BaselineDao baselineStore;
	/**
	 * Connection behind the cursor returned by queryFields; it stays open so the caller can read
	 * that cursor.
	 */
	SQLiteDatabase cachedDatabase;

	FieldDao(SQLiteOpenHelper helper, TrackDatabase trackDataStore, BaselineDao baselineStore) {
		this.helper = helper;
		this.trackDataStore = trackDataStore;
		this.baselineStore = baselineStore;
	}

	public long insertField(String name, Route actualLocation, float area, TrackMode mode, float tolerance) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("lat", actualLocation.getLatitude().getValue());
		cv.put("lon", actualLocation.getLongitude().getValue());
		cv.put("name", name);
		cv.put("estimate_mode", mode.toString());
		cv.put("estimated_area", area);
		cv.put("estimate_margin", tolerance);
		// Returns the new row id; estimate_begin and estimate_end stay null, which getField reads
		// back as 0.
		long result = db.insertOrThrow("Fields", null, cv);
		db.close();
		return result;
	}

	public String getFieldName(long id) {
		String result = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(
				"Fields",
				null,
				"_id = " + Long.toString(id),
				null,
				null,
				null,
				null);

		// Returns null when no row has this id.
		if( cursor.getCount() != 0 ) {
			cursor.moveToFirst();
			result = cursor.getString(cursor.getColumnIndex("name"));
		}
		cursor.close();
		return result;
	}

	public Route getFieldLocation(long id) {
		Route result = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(
				"Fields",
				null,
				"_id = " + Long.toString(id),
				null,
				null,
				null,
				null);

		if( cursor.getCount() != 0 ) {
			cursor.moveToFirst();
			double latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
			double longitude = cursor.getDouble(cursor.getColumnIndex("lon"));
			// Only lat and lon are stored; the remaining constructor arguments are filled with
			// zero.
			result = new Route(new Longitude(longitude, 0), new Latitude(latitude, 0), 0.0);
		}
		cursor.close();
		return result;
	}

	/**
	 * Returns null when no field has this id. lastFixTime ends any interval that is still open and
	 * has no later interval after it.
	 */
	public RecordedTrack getField(long id, final long lastFixTime) {
		RecordedTrack result = null;
		String fieldName = getFieldName(id);
		Route fieldLocation = getFieldLocation(id);

		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(
				"Fields",
				null,
				"_id = " + Long.toString(id),
				null,
				null,
				null,
				null);

		if( cursor.getCount() != 0 ) {
			cursor.moveToFirst();
			long fieldEstimateBegin = cursor.getLong(cursor.getColumnIndex("estimate_begin"));
			long fieldEstimateEnd = cursor.getLong(cursor.getColumnIndex("estimate_end"));
			float estimatedArea = cursor.getFloat(cursor.getColumnIndex("estimated_area"));
			float estimateMargin = cursor.getFloat(cursor.getColumnIndex("estimate_margin"));
			String modeText = cursor.getString(cursor.getColumnIndex("estimate_mode"));
			TrackMode trackingMode;
			// A null or unknown mode string falls back to MANUAL, since valueOf throws on both.
			try {
				trackingMode = TrackMode.valueOf(modeText);
			} catch(Exception e) {
				trackingMode = TrackMode.MANUAL;
			}
			cursor.close();

			// A non-zero estimate_begin means an estimate was stored earlier. Automatic fields
			// with such data start at area 0 and re-estimate during replay; automatic fields
			// without it redraw on each update; manual fields keep the stored area.
			boolean isManual = trackingMode == TrackMode.MANUAL;
			boolean hasOldFieldEditData = fieldEstimateBegin != 0;
			boolean estimateAfterFirstPass = !isManual && hasOldFieldEditData;
			boolean redrawOnUpdate = !isManual && !hasOldFieldEditData;

			float preScanArea;
			if( estimateAfterFirstPass ) {
				preScanArea = 0;
			} else {
				preScanArea = estimatedArea;
			}
			result = new RecordedTrack(id, fieldName, fieldLocation, preScanArea, trackingMode, estimateMargin, this);

			// Add the completed swaths.
			List<Long> baselineIds = baselineStore.listBaselineIds(id);
			for (long baselineId : baselineIds) {
				Baseline baseline = baselineStore.loadBaseline(baselineId, fieldLocation);
				if (baseline != null) {
					result.addSegment(baseline);
				}
			}

			db = helper.getReadableDatabase();
			cursor = db.query(
					"FieldIntervals",
					null,
					"field_id = " + Long.toString(id),
					null,
					null,
					null,
					null);

			List<FieldInterval> ranges = new ArrayList();

			// These indices are reused for the follow-up query below, which reads the same table.
			int beginColumn = cursor.getColumnIndex("begin_ts");
			int endColumn = cursor.getColumnIndex("end_ts");
			int idColumn = cursor.getColumnIndex("_id");
			cursor.moveToFirst();
			while( !cursor.isAfterLast() ) {
				long beginTs = cursor.getLong(beginColumn);
				long endTs = cursor.getLong(endColumn);
				ranges.add(new FieldInterval(this, cursor.getInt(idColumn), beginTs, endTs));
				cursor.moveToNext();
			}
			cursor.close();

			// Update the open ranges.
			for (FieldInterval rangeInfo : ranges) {
				// An open interval (end_ts 0) is closed at the begin_ts of the next interval, or at
				// lastFixTime if there is none.
				if( rangeInfo.endTs == 0 ) {
					// Finds the next interval by start time: later begin_ts, sorted ascending,
					// limit one. E.g. an open interval at 1000 with another starting at 5000 gets
					// endTs 5000.
					cursor = db.query(
							"FieldIntervals",
							null,
							"begin_ts > " + Long.toString(rangeInfo.beginTs),
							null,
							null,
							null,
							"begin_ts",
							"1");

					if( cursor.getCount() == 0 ) {
						rangeInfo.endTs = lastFixTime;
					} else {
						cursor.moveToFirst();
						rangeInfo.endTs = cursor.getLong(beginColumn);
					}
					cursor.close();

					// The read connection is closed before updateFieldInterval opens its own.
					// An area of -1 leaves threated_area untouched.
					db.close();
					updateFieldInterval(result.getId(), rangeInfo.intervalId, rangeInfo.endTs, -1);
					db = helper.getReadableDatabase();
				}
			}

			// Replay the track data of each range.
			FieldEstimateListener fieldEstimateListener = new FieldEstimateListener(
					this,
					estimateAfterFirstPass,
					fieldEstimateBegin,
					result,
					fieldEstimateEnd,
					estimatedArea);
			// Each range replays up to the end fixed above, so an open interval runs to the next
			// interval's start or to lastFixTime.
			for(FieldInterval rangeInfo : ranges) {
				trackDataStore.replayRange(rangeInfo.beginTs, rangeInfo.endTs, fieldEstimateListener);
			}

			// Reached only by automatic fields without stored estimate data; the listener changes
			// this flag only in the opposite case.
			if( redrawOnUpdate ) {
				result.setRedrawOnUpdate(true);
			}
		} else {
			cursor.close();
		}

		return result;
	}

	public void updateField(RecordedTrack field) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		Route location = field.getFallbackLocation();
		cv.put(BaseColumns._ID, field.getId());
		cv.put("lat", location.getLatitude().getValue());
		cv.put("lon", location.getLongitude().getValue());
		cv.put("name", field.getName());
		cv.put("estimate_begin", field.getFirstTimestamp());
		cv.put("estimate_end", field.getLastTimestamp());
		cv.put("estimated_area", field.getEstimatedArea());
		cv.put("threated_area", field.getTreatedArea());
		cv.put("estimate_mode", field.getMode().toString());
		cv.put("estimate_margin", field.getTolerance());
		// replaceOrThrow with an explicit _id replaces the whole row, so a column not put here,
		// such as default_width, becomes null.
		db.replaceOrThrow("Fields", null, cv);
		db.close();
	}

	public void deleteField(long id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Intervals go by field_id here, and baselines through BaselineDao after this connection
		// is closed.
		db.delete("Fields", "_id = " + Long.toString(id), null);
		db.delete("FieldIntervals", "field_id = " + Long.toString(id), null);
		db.close();
		baselineStore.deleteFieldBaselines(id);
	}

	public void deleteBaseline(long id) {
		baselineStore.deleteBaseline(id);
	}

	public Cursor queryFields(String[] columns) {
		cachedDatabase = helper.getWritableDatabase();
		// Newest fields first. Each call replaces cachedDatabase with the connection behind the
		// returned cursor.
		return cachedDatabase.query("Fields", columns, null, null, null, null, "_id DESC");
	}

	public long insertFieldInterval(long id, long beginTS) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("field_id", id);
		cv.put("begin_ts", beginTS);
		// end_ts 0 marks the interval as open; getField and getFieldIntervals treat it that way.
		cv.put("end_ts", 0);
		// insert returns -1 on failure instead of throwing, unlike insertField.
		long result = db.insert("FieldIntervals", null, cv);
		db.close();
		return result;
	}

	public void updateFieldInterval(long fieldID, long intervalId, long endTS, float treatedArea) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("end_ts", endTS);
		db.update("FieldIntervals", cv, "_id = " + Long.toString(intervalId), null);
		// Cleared so end_ts is not also written to Fields.
		cv.clear();

		// A negative treatedArea leaves the field's threated area unchanged.
		if( treatedArea >= 0 ) {
			cv.put("threated_area", treatedArea);
			db.update("Fields", cv, "_id = " + Long.toString(fieldID), null);
		}

		db.close();
	}

	public void close() {
		// Needs an earlier queryFields call; afterwards cachedDatabase is null again.
		cachedDatabase.close();
		cachedDatabase = null;
	}

	/**
	 * Returns every interval in FieldIntervals by begin_ts, open ones ending at defaultTS; e.g.
	 * begin 100, end 0 and defaultTS 900 give Interval(100, 900).
	 */
	public List getFieldIntervals(long defaultTS) {
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db.query(
				"FieldIntervals",
				null,
				null,
				null,
				null,
				null,
				"begin_ts");

		List result = new ArrayList();
		cursor.moveToFirst();
		while( !cursor.isAfterLast() ) {
			long beginTS = cursor.getLong(cursor.getColumnIndex("begin_ts"));
			long endTS = cursor.getLong(cursor.getColumnIndex("end_ts"));
			if( endTS == 0 ) {
				endTS = defaultTS;
			}
			result.add(new Interval(beginTS, endTS));
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("create table Fields (" +
				BaseColumns._ID + " integer primary key autoincrement," +
				"name text," +
				"lat real," +
				"lon real," +
				"default_width real," +
				"estimated_area real," +
				"threated_area real," +
				"estimate_mode text," +
				"estimate_margin integer," +
				"estimate_begin integer," +
				"estimate_end integer" +
				");"
		);

		// FieldIntervals rows point to Fields through field_id, which has no declared type.
		db.execSQL("create table FieldIntervals (" +
				BaseColumns._ID + " integer primary key autoincrement," +
				"field_id references Fields (" + BaseColumns._ID + ")," +
				"begin_ts integer," +
				"end_ts integer" +
				");"
		);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Adds the five estimate columns to tables from version 2 or older inside one transaction,
		// so a failure leaves none of them added.
		if (oldVersion <= 2 && newVersion >= 3) {
			db.beginTransaction();
			try {
				db.execSQL("alter table Fields add column threated_area real;");
				db.execSQL("alter table Fields add column estimate_mode text;");
				db.execSQL("alter table Fields add column estimate_margin integer;");
				db.execSQL("alter table Fields add column estimate_begin integer;");
				db.execSQL("alter table Fields add column estimate_end integer;");

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
}
