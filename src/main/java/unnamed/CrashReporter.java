/*
 * Collects a text crash report for an uncaught exception: the thread name, the stack trace of the
 * exception and of each cause, and every default shared preference. The report goes to ErrorLog,
 * and the exception is then passed on to the handler that was the default when this reporter was
 * created. appendStackTrace sets the outOfMemory flag. uncaughtException clears that flag first
 * and reads it afterwards to decide whether to write a heap dump.
 */
package unnamed;

import android.content.Context;
import android.os.Debug;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

public class CrashReporter implements Thread.UncaughtExceptionHandler
{
    final Context context;
    final Thread.UncaughtExceptionHandler defaultHandler;
    boolean outOfMemory;
    
    public CrashReporter(final Context context) {
        this.context = context;
        // Captured at construction. If the reporter were created after being installed as the
        // default handler, it would pass exceptions to itself.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }
    
    @Override
    public void uncaughtException(final Thread thread, final Throwable t) {
        // Cleared here because appendStackTrace can only set it.
        this.outOfMemory = false;
        final StringBuilder sb = new StringBuilder();
        sb.append("Thread: " + thread.getName() + "\n");
        this.appendStackTrace(t, sb);
        sb.append("\n");
        try {
            sb.append("Settings:\n");
            for (final Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(this.context).getAll().entrySet()) {
                sb.append(entry.getKey());
                sb.append(":");
                // A null preference value throws here. The catch below then reports the error
                // after the entries gathered so far.
                sb.append(entry.getValue().toString());
                sb.append("\n");
            }
        }
        catch (Exception ex) {
            sb.append("Error collecting settinds data, reason: ");
            sb.append(ex);
        }
        if (this.outOfMemory) {
            try {
                Debug.dumpHprofData("/sdcard/dump.hprof");
            }
            catch (IOException ex2) {}
        }
        ErrorLog.getInstance(this.context).logError("Exception", sb.toString());
        // Chaining keeps the platform's default crash behaviour after the report is logged.
        if (this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(thread, t);
        }
    }
    
    protected void appendStackTrace(final Throwable t, final StringBuilder sb) {
        if (t == null) {
            return;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PrintStream s = new PrintStream(out);
        t.printStackTrace(s);
        s.flush();
        sb.append(out.toString() + "\n");
        // An exact class match, so subclasses of OutOfMemoryError do not trigger the heap dump.
        if (t.getClass() == OutOfMemoryError.class) {
            this.outOfMemory = true;
        }
        if (t.getCause() != null) {
            sb.append("Caused by:\n");
            this.appendStackTrace(t.getCause(), sb);
        }
    }
}
