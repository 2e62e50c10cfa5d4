/*
 * Robolectric test that starts the main screen as the launcher does and follows it from start to
 * close. It checks that the launch started AgroslalomService, built the pager and filled the title
 * and status line. It then checks that the status widget's query was answered and that the back
 * key behaves as expected on the map page and on Home. Last, it closes two screens that share the
 * status icon cache and checks that the cache ends up unused.
 */
package ru.dranotra.agroslalom.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import ru.dranotra.agroslalom.AgroslalomService;
import ru.dranotra.agroslalom.AppHost;
import ru.dranotra.agroslalom.R;
import ru.dranotra.agroslalom.widgets.StatusGpsWidget;
import unnamed.StatusIconBitmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The launcher start builds the pages, starts the service and shows its state. */
    @Test
    public void startShowsHomePageServiceStateAndTitle() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so the activity is started the way the
        // launcher starts it rather than with a hand-built component intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AppHost host = new AppHost();
        // The status widgets share one static icon cache; screens of earlier tests are not counted here.
        ReflectionHelpers.setStaticField(StatusGpsWidget.class, "iconCache", null);
        // setup() drives the activity through create, start and resume, so the views, the pager
        // and the service start all exist before the checks below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        // peekNextStartedService reads the recorded start without removing it, so the start is
        // still recorded for deliverStarts on the next line.
        assertEquals(AgroslalomService.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());
        host.deliverStarts();

        // Five pages, opening on index 2; the back-key check below expects fragment_type 2 from
        // the map page, the same index as Home here.
        assertEquals(5, MainActivity.getPager(activity).getAdapter().getCount());
        assertEquals(2, MainActivity.getPager(activity).getCurrentItem());
        // Title: the database name; status line: the provider's validity colour.
        assertEquals("AgroSlalom", ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
        assertEquals(app.getResources().getColor(R.color.valid),
                ((TextView) activity.findViewById(R.id.statusView)).getCurrentTextColor());
        // The status widget's QUERY_STATUS is answered with the Bluetooth state.
        boolean answered = false;
        // Every broadcast sent so far is scanned instead of only the last one, because others can
        // follow the answer; the |= keeps the flag true once any intent matches.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            answered |= "DISABLED".equals(sent.getStringExtra("bluetooth_status"));
        assertTrue(answered);

        // The back key on the map page brings Home back; on Home it closes the app.
        activity.selectTab(5);
        pressBack(activity);
        // getIntExtra defaults to 0, so a restart intent without fragment_type fails the check
        // instead of passing by chance.
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("fragment_type", 0));
        activity.selectTab(2);
        pressBack(activity);
        // Back on the Home page does not start another screen; it only finishes this one.
        assertTrue(activity.isFinishing());

        // A second Home screen, as a theme switch starts, shares the status icons; both closed, they are freed.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, launch).setup();
        controller.destroy();
        second.destroy();
        // The cache is read only after both screens are destroyed; if either screen still held the
        // icons, isUnused would be false.
        assertTrue(((StatusIconBitmaps) ReflectionHelpers.getStaticField(StatusGpsWidget.class, "iconCache")).isUnused());
    }

    /**
     * Both halves of a key press are dispatched, so a handler that reacts on either the down or
     * the up event sees the back key.
     */
    static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
