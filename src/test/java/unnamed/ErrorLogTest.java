/*
 * Follows one crash from the process's default handler into the error log, then to the Home
 * screen's report message. Clicking the message builds a send intent with a zip attachment and
 * empties the log; a long press on a later report clears it without sending. The log is a single
 * instance shared by the application and the screen, so counts read from it reflect both.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.dranotra.agroslalom.AppHost;
import ru.dranotra.agroslalom.R;
import ru.dranotra.agroslalom.activities.MainActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** CrashReporter and ErrorLog: a crash is stored by the app's handler; Home offers the report, sends it, and a long press clears it. */
@RunWith(RobolectricTestRunner.class)
public class ErrorLogTest {

    /** A process has one application, one reporter: drop those the earlier tests' applications chained. */
    @BeforeClass
    public static void oneApplication() {
        // With the default handler reset to null here, the handler read later is the one this
        // class's application installs, not one left over from earlier tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void crashStoredReportSentAndCleared() throws Exception {
        AppHost host = new AppHost();
        ErrorLog log = ErrorLog.getInstance(host.app);
        // Counting relative to the starting count keeps the check valid if the log already holds
        // entries.
        int before = log.getErrorCount();
        // The handler AgroslalomApplication installed.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        // The handler records the exception synchronously, so the count has risen by one as soon
        // as it returns.
        assertEquals(before + 1, log.getErrorCount());

        ActivityController<MainActivity> main = host.launch(MainActivity.class, new Intent(host.app, MainActivity.class));
        TextView message = (TextView) main.get().findViewById(R.id.messageView);
        // A non-empty log makes Home show the report-found message.
        assertEquals(host.app.getString(R.string.report_found), message.getText().toString());
        message.performClick();
        // The click starts a chooser. The actual send intent is carried inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main.get()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The attachment is read as a local file from the path of its stream URI.
        File report = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        StringBuilder text = new StringBuilder();
        // Every entry in the zip is read and concatenated, so the exception text is found
        // whichever entry holds it.
        try (ZipFile zip = new ZipFile(report)) {
            for (ZipEntry entry : Collections.list(zip.entries()))
                text.append(new String(zip.getInputStream(entry).readAllBytes()));
        }
        assertTrue(text.toString().contains("IllegalStateException: boom"));
        // Sending empties the log and clears the message, so a report is offered only once.
        assertEquals(0, log.getErrorCount());
        assertEquals("", message.getText().toString());

        log.logError("Exception", "again");
        // Pausing and resuming makes the screen re-read the log and show the new report.
        main.pause().resume();
        // performLongClick returns true only when a long-click listener consumed the press. That
        // listener must also empty the log and the message.
        assertTrue(message.performLongClick());
        assertEquals(0, log.getErrorCount());
        assertEquals("", message.getText().toString());
    }
}
