package ru.dranotra.agroslalom.activities;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dranotra.agroslalom.AgroslalomService;
import ru.dranotra.agroslalom.AppHost;
import ru.dranotra.agroslalom.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The launcher start builds the pages, starts the service and shows its state. */
    @Test
    public void startShowsHomePageServiceStateAndTitle() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AppHost host = new AppHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(AgroslalomService.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());
        host.deliverStarts();

        assertEquals(5, MainActivity.getPager(activity).getAdapter().getCount());
        assertEquals(2, MainActivity.getPager(activity).getCurrentItem());
        // Title: the database name; status line: the provider's validity colour.
        assertEquals("AgroSlalom", ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
        assertEquals(app.getResources().getColor(R.color.valid),
                ((TextView) activity.findViewById(R.id.statusView)).getCurrentTextColor());
        // The status widget's QUERY_STATUS is answered with the Bluetooth state.
        boolean answered = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            answered |= "DISABLED".equals(sent.getStringExtra("bluetooth_status"));
        assertTrue(answered);
    }
}
