/*
 * Keeps a process-wide error log in its own SQLite database and can pack the stored rows into a
 * zip file. getInstance lazily builds the single instance, and logError and logUniqueFailure add
 * rows through insertError. Each operation opens and closes its own connection, so none is held
 * between calls. exportReport writes up to 64 rows as text entries and reports failure through a
 * null result plus getLastError.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.dranotra.agroslalom.R;

public class ErrorLog {
	private static Object instanceLock = new Object();
	private static ErrorLog instance = null;

	// Messages already reported through logUniqueFailure in this process.
	private static final Set<String> uniqueFailures = new HashSet<>();

	String programVersion = "unknown";
	/**
	 * Reason for the most recent failed export, read through getLastError; stays empty until an
	 * export fails.
	 */
	String lastError = "";
	final Context context;
	final ErrorDatabaseHelper dbHelper;

	private ErrorLog(Context context) {
		programVersion = context.getString(R.string.AppearingName);
		this.context = context;
		this.dbHelper = new ErrorDatabaseHelper(this, context);
	}

	/**
	 * Only the first caller's context is kept; later contexts are ignored once instance exists.
	 * The null check and construction share the lock so two threads cannot build two instances.
	 */
	public static ErrorLog getInstance(Context context) {
		synchronized (instanceLock) {
			if (instance == null) {
				instance = new ErrorLog(context);
			}
		}
		return instance;
	}

	// This method records a general error text.
	public void logError(String errorType, String errorData) {
		long now = System.currentTimeMillis();
		insertError(now, errorType, errorData);
	}

	public void insertError(long when, String errorType, String errorData) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("program_version", context.getString(R.string.ReleaseDate));
		cv.put("time", when);
		cv.put("type", errorType);
		cv.put("data", errorData);
		// insertOrThrow raises SQLException on a failed insert instead of returning -1, and that
		// exception reaches the caller.
		db.insertOrThrow("Errors", null, cv);
		db.close();
	}

	// This will report a simple exception message, unless it has already been reported
	// since this process started.
	public static void logUniqueFailure(String message) {
		// A message is marked as seen even while instance is still null, so one reported before
		// getInstance runs is not written later in this process.
		if (!uniqueFailures.contains(message)) {
			uniqueFailures.add(message);

			if( instance != null ) {
				instance.logError("UniqueAssertionFail", message);
			}
		}
	}

	// Returns the number of recorded errors.
	public int getErrorCount() {
		// Counts rows by fetching every column of every row and asking the cursor for its size.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(
				"Errors",
				null,
				null,
				null,
				null,
				null,
				null);
		int rowCount = cursor.getCount();
		cursor.close();
		db.close();

		return rowCount;
	}

	// Deletes all recorded errors.
	public void clearErrors() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("Errors", null, null);
		db.close();
	}

	// Save the errors to a zip file in the public downloads folder.
	// Each error is placed in a different text file.
	// This returns a null file on failure. getLastError can be called
	// to give a reason of the failure.
	public File exportReport() {
		// The archive name is fixed, so each export overwrites the previous file in the shared
		// Downloads directory.
		File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(
				"Errors",
				null,
				null,
				null,
				null,
				null,
				null);

		File archive = new File(directory, "AgroSlalomReport.zip");
		Calendar calendar = Calendar.getInstance();
		// With zero rows the loop below does not run and an empty zip is still written.
		cursor.moveToFirst();
		try {
			directory.mkdirs();
			FileOutputStream fileWriter = new FileOutputStream(archive);
			ZipOutputStream zipWriter = new ZipOutputStream(fileWriter);
			// At most 64 entries are exported; e.g. 100 stored errors give entries numbered 0 to
			// 63.
			final int maxErrors = 64;
			int errorCount = Math.min(maxErrors, cursor.getCount());
			for( int row = 0; row < errorCount; row++ ) {
				String programVersion = cursor.getString(cursor.getColumnIndex("program_version"));
				long creationTime = cursor.getLong(cursor.getColumnIndex("time"));
				String errorType = cursor.getString(cursor.getColumnIndex("type"));
				String errorData = cursor.getString(cursor.getColumnIndex("data"));

				calendar.setTimeInMillis(creationTime);

				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				int second = calendar.get(Calendar.SECOND);

				// The row index keeps names distinct when errors share a type, e.g.
				// UniqueAssertionFail-0.txt and UniqueAssertionFail-1.txt.
				String zipEntryName = String.format("%s-%d.txt", errorType, row);
				// Calendar months start at zero, hence month+1; the time is shown in the device's
				// default time zone.
				String timestamp = String.format("%4d-%02d-%02d %02d:%02d:%02d", year, month+1, day, hour, minute, second);
				ZipEntry errorEntry = new ZipEntry(zipEntryName);
				zipWriter.putNextEntry(errorEntry);
				// The writer is flushed but not closed, because closing it would also close the
				// zip stream before the next entry.
				OutputStreamWriter textWriter = new OutputStreamWriter(zipWriter);
				textWriter.write(String.format("Date: %s\n", timestamp));
				textWriter.write(String.format("Program version: %s\n", programVersion));
				textWriter.write(String.format("Type: %s\n", errorType));
				textWriter.write(errorData);
				textWriter.flush();
				zipWriter.closeEntry();

				cursor.moveToNext();
			}
			zipWriter.close();
		} catch (FileNotFoundException notFound) {
			// FileNotFoundException is caught first because it is a subclass of IOException; both
			// paths return null and leave a message for getLastError.
			lastError = "Cannot create file " + archive.getAbsolutePath();
			archive = null;
		} catch (IOException anyIoError) {
			lastError = "Exception writing file " + archive.getAbsolutePath();
			archive = null;
		}
		cursor.close();
		db.close();
		return archive;
	}

	public String getLastError() {
		return lastError;
	}
}
