/*
 * Fronts one field's SQLite file, named after the field with an .asldb suffix, and holds the
 * stores built on its shared DatabaseHelper. open must run before the instance methods, since it
 * creates the helper and the four stores and the constructor sets nothing. Static methods create,
 * list, archive and rename such files by name. A read-write lock guards track inserts, field
 * creation and field loading, while other calls go straight to the stores.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FieldDatabase {
	ReadWriteLock lock = new ReentrantReadWriteLock();

	String fieldName;
	PointDatabase pointStore;
	BaselineDao baselineStore;
	FieldDao fieldStore;
	TrackDatabase trackDataStore;
	DatabaseHelper dbHelper;

	public FieldDatabase(Context context) {
	}

	public String getFieldName() {
		return fieldName;
	}

	public static boolean createDatabase(Context context, String fieldName) {
		DatabaseHelper dbHelper = new DatabaseHelper(context, fieldName + ".asldb");
		// Opening for write makes SQLiteOpenHelper create the file and run onCreate; the result is
		// always true.
		dbHelper.getWritableDatabase();
		return true;
	}

	// This returns the field name given the filename
	// of a field database. This gives the empty string
	// if the database file is a database but has the empty string as the field name.
	// If the file does not have a database filename, null is returned.
	public static String fieldNameFromFile(File file) {
		String result = null;
		// Splits on literal dots: north.plot.asldb gives north.plot, a file named asldb gives
		// null, and .asldb gives the empty string.
		String parts[] = file.getName().split("[.]");
		if( parts.length >= 2 &&
				parts[parts.length-1].equals("asldb") ) {
			String namePartArray[] = new String[parts.length-1];
			System.arraycopy(parts, 0, namePartArray, 0, parts.length-1);
			result = TextUtils.join(".", namePartArray);
		}
		return result;
	}

	public static ArrayList listFieldSummaries(Context context) {
		// The parent of any database path is the app's database directory, where open creates
		// field files.
		File directory = context.getDatabasePath("1").getParentFile();
		ArrayList summaries = new ArrayList<>();
		// The deleted subfolder is skipped because its name has no .asldb suffix.
		for(File file : directory.listFiles()) {
			String fieldName = fieldNameFromFile(file);
			if( fieldName != null ) {
				DatabaseHelper dbHelper = new DatabaseHelper(context, file.getName());
				summaries.add( new FieldSummary(fieldName, dbHelper) );
			}
		}
		return summaries;
	}

	public static void archiveDatabase(Context context, String fieldName) {
		File original = context.getDatabasePath(fieldName + ".asldb");
		// Archived files move into a deleted folder beside the others, so listFieldSummaries no
		// longer lists them.
		File destination = new File(original.getParent() + "/deleted/" + fieldName + ".asldb");
		destination.getParentFile().mkdirs();
		original.renameTo(destination);
	}

	public static void renameDatabase(Context context, String oldName, String newName) {
		File original = context.getDatabasePath(oldName + ".asldb");
		File destination = new File(original.getParent() + "/" + newName + ".asldb");
		// The field name comes from the file name, so renaming the file renames the field in
		// listFieldSummaries.
		original.renameTo(destination);
	}

	public void open(Context context, String fieldName) {
		String filename = fieldName + ".asldb";
		this.fieldName = fieldName;
		dbHelper = new DatabaseHelper(context, filename);

		// TrackDatabase is built first because BaselineDao and FieldDao both take it, and FieldDao
		// also takes BaselineDao.
		trackDataStore = new TrackDatabase(dbHelper);

		baselineStore = new BaselineDao(dbHelper, trackDataStore);

		fieldStore = new FieldDao(dbHelper, trackDataStore, baselineStore);

		pointStore = new PointDatabase(dbHelper);
	}

	public void addFix(TimedPose pose) {
		lock.writeLock().lock();
		trackDataStore.insertTrackPoint(pose);
		lock.writeLock().unlock();
	}

	public long createField(String name, Route actualLocation, float area, TrackMode mode, float tolerance) {
		lock.writeLock().lock();
		long fieldID = fieldStore.insertField(name, actualLocation, area, mode, tolerance);
		lock.writeLock().unlock();
		return fieldID;
	}

	public RecordedTrack loadField(long id) {
		lock.readLock().lock();
		// The current time becomes the end of any interval still open with no later interval.
		long lastFixTime = System.currentTimeMillis();
		RecordedTrack result = fieldStore.getField(id, lastFixTime);
		lock.readLock().unlock();
		return result;
	}

	public void saveField(RecordedTrack track) {
		fieldStore.updateField(track);
	}

	public void deleteField(long id) {
		baselineStore.deleteFieldBaselines(id);
		fieldStore.deleteField(id);
	}

	public Baseline loadBaseline(long id, Route actualLocation) {
		return baselineStore.loadBaseline(id, actualLocation);
	}

	/**
	 * Both poses are stored as track points, each under the write lock, before the baseline row is
	 * inserted.
	 */
	public long addBaseline(long fieldID, int type, TimedPose start, TimedPose end, float width) {
		addFix(start);
		addFix(end);
		return baselineStore.insertBaseline(fieldID, type, start, end, width);
	}

	public Cursor queryFields(String[] columns) {
		return fieldStore.queryFields(columns);
	}

	public long addFieldInterval(long fieldID, long startTime) {
		return fieldStore.insertFieldInterval(fieldID, startTime);
	}

	public void updateFieldInterval(long fieldID, long id, long endTime, float area) {
		fieldStore.updateFieldInterval(fieldID, id, endTime, area);
	}

	public void close() {
		fieldStore.close();
	}

	public long getDatabaseSize() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Size in bytes of the main database file on disk.
		return (new File(db.getPath())).length();
	}

	public int getFieldCount() {
		String[] columns = {"_id"};
		// Counts rows through queryFields, which also replaces the cached connection.
		Cursor fields = fieldStore.queryFields(columns);
		int fieldCount = fields.getCount();
		return fieldCount;
	}

	public float getTotalThreatedArea() {
		String[] columns = {"threated_area"};
		Cursor fields = fieldStore.queryFields(columns);
		float totalThreatedArea = 0.0f;
		int fieldColumn = fields.getColumnIndex("threated_area");
		// Sums threated_area over all fields; a null value reads as 0.
		fields.moveToFirst();
		while( !fields.isAfterLast() ) {
			totalThreatedArea += fields.getFloat(fieldColumn);
			fields.moveToNext();
		}

		return totalThreatedArea;
	}

	public void normalizeTrackData() {
		// Delete any track data outside of the recorded field intervals.
		Interval timeSpan = trackDataStore.getTimeSpan();
		if( timeSpan != null ) {
			// Open intervals are taken to run until the end of the recorded track span.
			IntervalSet normalized = new IntervalSet(fieldStore.getFieldIntervals(timeSpan.end));
			IntervalSet toDelete = new IntervalSet(timeSpan);
			toDelete.subtract(normalized);
			if( normalized.getIntervals().size() > 0 &&
					toDelete.getIntervals().size() > 0 &&
					((Interval) toDelete.getIntervals().get(0)).start < ((Interval) normalized.getIntervals().get(0)).start ) {
				// Move the start of the earliest range to delete back by one.
				((Interval) toDelete.getIntervals().get(0)).start--;
			}

			// count runs before and after the deletion; its result is not used here.
			trackDataStore.count();
			// Each leftover range is removed from the track data through the track store.
			for(Interval intervalToDelete : (List<Interval>) toDelete.getIntervals()) {
				trackDataStore.deleteRange(intervalToDelete);
			}
			trackDataStore.count();
		}
	}

	public long addPoint(String name, Route actualLocation, int type) {
		return pointStore.insertPoint(name, actualLocation, type);
	}

	public void deletePoint(long id) {
		pointStore.deletePoint(id);
	}

	public Cursor queryPoints(String[] columns) {
		return pointStore.queryPoints(columns);
	}

	public NamedPoint getPoint(long id) {
		return pointStore.getPoint(id);
	}

	public void savePoint(NamedPoint point) {
		pointStore.savePoint(point);
	}

	public void closePoints() {
		pointStore.close();
	}


	/**
	 * Exposes the FieldDao created by open; null before open runs.
	 */
	public FieldDao getFieldStore() { return fieldStore; }
}
