/*
 * Checks that the benchmark screen produces readable figures after both benchmark buttons are
 * pressed. Background work is held on a paused executor and only runs when the test releases it.
 */
package ru.dranotra.agroslalom.activities;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.dranotra.agroslalom.AppHost;
import ru.dranotra.agroslalom.R;

import static org.junit.Assert.*;

/** TestActivity, the benchmarks screen, started directly, runs its polygon/grid and insert benchmarks and prints the figures. */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void benchmarksPrintTheirFigures() {
        // AsyncTask work goes to this paused executor. Nothing started by the clicks runs until
        // runAll, so both benchmarks are queued before either executes.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

        activity.findViewById(R.id.button_benchmark).performClick();
        activity.findViewById(R.id.button_benchmark_insert4k).performClick();
        // Runs every queued background task. The idle that follows lets whatever those tasks
        // posted back be processed before the views are read.
        background.runAll();
        AppHost.idle();

        // Float.parseFloat throws on text that is not a number, so each of these three views must
        // show a plain non-negative number, not a label.
        for (int id : new int[] {R.id.text_4k_size, R.id.text_8k_time, R.id.image8k})
            assertTrue(Float.parseFloat(text(activity, id)) >= 0);
        // The text itself is the failure message, so a wrong readout is printed when the check
        // fails.
        assertTrue(text(activity, R.id.text_insert4k_points), text(activity, R.id.text_insert4k_points).startsWith("mean "));
    }

    static String text(TestActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
