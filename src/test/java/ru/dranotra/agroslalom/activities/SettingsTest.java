/*
 * Robolectric tests of the settings screens, the database manager, the key file loader and the
 * Home day/night buttons. screen() opens a settings header and returns its fragment, and click()
 * presses a preference row the way a user would. press() and answer() are also used by other
 * tests: press() requires the button to be enabled, and answer() confirms the newest dialog. Each
 * test starts a fresh AppHost and checks its results through the default preferences, the
 * service's database, files on disk and the intents the screens started.
 */
package ru.dranotra.agroslalom.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import ru.dranotra.agroslalom.AppHost;
import ru.dranotra.agroslalom.R;
import ru.dranotra.agroslalom.preferences.DatabaseActivity;
import unnamed.ColorRole;
import unnamed.ExportPaths;
import unnamed.FieldDatabase;
import unnamed.ThemeHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens, DatabaseActivity, LoadKeyFragment and the Home day/night buttons. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    AppHost host;
    /**
     * The default shared preferences of the test application, read and written directly by the
     * tests.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        host = new AppHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    /** Opens Settings and clicks the header of a screen. */
    <T extends Fragment> T screen(int header, Class<T> type) {
        SettingsActivity activity = host.launch(SettingsActivity.class,
                new Intent(host.app, SettingsActivity.class)).get();
        // The header index is passed as both position and id; idle() lets the fragment change
        // finish before the fragment list is read.
        activity.getListView().performItemClick(null, header, header);
        AppHost.idle();
        // The first fragment is cast to the expected type, so opening the wrong screen fails with
        // a ClassCastException.
        return type.cast(activity.getFragmentManager().getFragments().get(0));
    }

    /** Clicks a preference row of a screen's list as the user does. */
    static void click(PreferenceFragment fragment, String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        fail(key + " is not shown");
    }

    /** SettingsActivity's header list opens the screens; the General screen shows its values and resets the export device. */
    @Test
    public void settingsHeadersAndGeneralScreen() {
        SettingsActivity activity = host.launch(SettingsActivity.class,
                new Intent(host.app, SettingsActivity.class)).get();
        ListView headers = activity.getListView();
        // Six headers; header 4 starts DatabaseActivity instead of opening a settings screen.
        assertEquals(6, headers.getAdapter().getCount());
        headers.performItemClick(null, 4, 4);
        assertEquals(DatabaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // export_device is stored first so the test can see the click on export_path remove it.
        prefs.edit().putString("export_device", "/mnt/other").commit();
        SettingsActivity.GeneralPreferenceFragment general = screen(0, SettingsActivity.GeneralPreferenceFragment.class);
        // The coordinate format's summary shows a sample value in that format.
        assertEquals("-12.34567", general.findPreference("coordinate_format").getSummary().toString());
        click(general, "export_path");
        assertFalse(prefs.contains("export_device"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A width of just "." and a length of "09" are refused; the stored values stay.
        for (String[] typed : new String[][] {{"threatment_width", "."}, {"course_line_length", "09"}}) {
            click(general, typed[0]);
            ((EditTextPreference) general.findPreference(typed[0])).getEditText().setText(typed[1]);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle();
        }
        // The width is read as a float and the length as an int; both must still read 25 after the
        // refused input.
        assertEquals(25f, prefs.getFloat("threatment_width", 0), 0);
        assertEquals(25, prefs.getInt("course_line_length", 0));
    }

    @Test
    public void hiddenPositionSettingsShownAfterFiveClicks() {
        SettingsActivity.PositionPreferenceFragment position = screen(1, SettingsActivity.PositionPreferenceFragment.class);
        // Four clicks on the filter row leave the hidden settings absent; the fifth adds them with
        // their summaries.
        for (int i = 0; i < 4; i++)
            click(position, "Calman_filter");
        assertNull(position.findPreference("Calman_K"));
        click(position, "Calman_filter");
        assertEquals("0.4", position.findPreference("Calman_K").getSummary().toString());
        assertEquals("0.25", position.findPreference("Omega_A").getSummary().toString());
    }

    @Test
    public void coloursResetToDefaultsAfterThreeClicks() {
        // Custom colours are stored for both themes so the test can show that the reset changes
        // only the day colours.
        prefs.edit().putInt("day.background", 0xff123456).putInt("night.background", 0xff654321).commit();
        SettingsActivity.DayColorsPreferenceFragment day = screen(2, SettingsActivity.DayColorsPreferenceFragment.class);
        click(day, "day.defaults");
        // After two clicks the day background still reads the custom value; the reset takes a
        // third click.
        click(day, "day.defaults");
        assertEquals(0xff123456, ThemeHelper.getColor(host.app, ColorRole.BACKGROUND));
        click(day, "day.defaults");
        assertEquals(host.app.getResources().getColor(R.color.dayBackground),
                ThemeHelper.getColor(host.app, ColorRole.BACKGROUND));
        // The night colour is left as stored.
        assertEquals(0xff654321, prefs.getInt("night.background", 0));
    }

    /** The Home night button stores the theme and restarts the main screen in night colours. */
    @Test
    public void themeSwitchedByHomeButtons() {
        MainActivity main = host.launch(MainActivity.class, new Intent(host.app, MainActivity.class)).get();
        press(main, R.id.nightButton);
        AppHost.idle();
        // The night button stores the theme name and finishes the screen; the intent it started is
        // launched to stand for the restart.
        assertEquals("NIGHT", prefs.getString("current_theme", null));
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        MainActivity night = host.launch(MainActivity.class, restart).get();
        // The restarted screen's window background is checked against the night colour resource.
        assertEquals(host.app.getResources().getColor(R.color.nightBackground),
                ((android.graphics.drawable.ColorDrawable) night.getWindow().getDecorView().getBackground()).getColor());
        press(night, R.id.dayButton);
        AppHost.idle();
        assertEquals("DAY", prefs.getString("current_theme", null));
    }

    /** Clicks a button, which must be enabled as for a user. */
    static void press(Activity activity, int id) {
        // The check fails the test on a disabled button, because performClick would otherwise act
        // on it without complaint.
        assertTrue(activity.findViewById(id).isEnabled());
        activity.findViewById(id).performClick();
    }

    /** Types a name into the open name dialog and confirms it. */
    static void answer(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null name leaves the dialog's fields as they are and only confirms; the delete prompt
        // is answered this way.
        if (name != null)
            ((EditText) dialog.findViewById(R.id.new_path_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    static int row(DatabaseActivity activity, String name) {
        // Linear search of the adapter by name; -1 when no row has that name.
        for (int i = 0; i < activity.adapter.getCount(); i++)
            if (activity.adapter.getItem(i).name.equals(name))
                return i;
        return -1;
    }

    @Test
    public void databaseCreatedSelectedRenamedDeleted() {
        // "west" is created before the screen opens, so it is listed from the start and can be
        // used for the rename clash later.
        FieldDatabase.createDatabase(host.app, "west");
        DatabaseActivity activity = host.launch(DatabaseActivity.class, new Intent(host.app, DatabaseActivity.class)).get();
        // The New button is the first of the row.
        ((android.view.ViewGroup) activity.findViewById(R.id.select_button).getParent()).getChildAt(0).performClick();
        answer("north");
        int i = row(activity, "north");
        assertTrue(i >= 0);

        // Selecting a row enables the select button, and selecting makes that database the
        // service's current one and closes the screen.
        activity.listView.performItemClick(null, i, 0);
        assertTrue(activity.findViewById(R.id.select_button).isEnabled());
        press(activity, R.id.select_button);
        assertEquals("north", host.service.getDatabase().getFieldName());
        assertTrue(activity.isFinishing());

        activity = host.launch(DatabaseActivity.class, new Intent(host.app, DatabaseActivity.class)).get();
        // A long press opens the rename dialog; renaming the current database "north" to "south"
        // also changes the service's field name.
        activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, row(activity, "north"), 0);
        answer("south");
        assertEquals(-1, row(activity, "north"));
        assertEquals("south", host.service.getDatabase().getFieldName());
        // Renaming another database onto an existing name is refused as import refuses it.
        activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, row(activity, "west"), 0);
        // "south" already exists, so the rename is refused: "west" stays listed and the error
        // dialog has the copy error title.
        answer("south");
        assertTrue(row(activity, "west") >= 0);
        assertEquals(host.app.getString(R.string.copy_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        activity.listView.performItemClick(null, row(activity, "south"), 0);
        press(activity, R.id.delete_button);
        // The delete confirmation is accepted as it is.
        answer(null);
        assertEquals(-1, row(activity, "south"));
        // The deleted file is moved into a "deleted" folder beside the databases rather than
        // removed.
        assertTrue(new File(host.app.getDatabasePath("south.asldb").getParent(), "deleted/south.asldb").exists());
        // With its database deleted, the service's field name is the application name.
        assertEquals(host.app.getString(R.string.app_name), host.service.getDatabase().getFieldName());
    }

    /** DatabaseActivity: a database exported to the export folder, and a database file found there imported. */
    @Test
    public void databaseExportedAndImported() throws Exception {
        FieldDatabase.createDatabase(host.app, "north");
        ActivityController<DatabaseActivity> controller = host.launch(DatabaseActivity.class,
                new Intent(host.app, DatabaseActivity.class));
        DatabaseActivity activity = controller.get();
        activity.listView.performItemClick(null, row(activity, "north"), 0);
        press(activity, R.id.export_button);
        // The export copy is written under databases/ in the export folder, keeping the database
        // file name.
        File exported = ExportPaths.getExportFile(host.app, "databases/north.asldb");
        assertTrue(exported.exists());

        // The user renames the exported file elsewhere (as one from another device) and comes back.
        assertTrue(exported.renameTo(new File(exported.getParentFile(), "other.asldb")));
        // The pause and resume stand for the user leaving and coming back before the import.
        controller.pause().resume();
        press(activity, R.id.import_button);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the only file in the export folder; once imported, it is copied into the
        // databases and listed under its file name without the extension.
        chooser.getListView().performItemClick(null, 0, 0);
        AppHost.idle();
        assertTrue(host.app.getDatabasePath("other.asldb").exists());
        assertTrue(row(activity, "other") >= 0);
    }

    /** LoadKeyFragment: the key file chosen in Settings is copied in by the main screen and the service restarted. */
    @Test
    public void keyFileLoaded() throws Exception {
        // A three-byte key file is placed in the export folder, where the key chooser lists it.
        File key = ExportPaths.getExportFile(host.app, "client.ask");
        key.getParentFile().mkdirs();
        Files.write(key.toPath(), new byte[] {1, 2, 3});
        SettingsActivity settings = host.launch(SettingsActivity.class, new Intent(host.app, SettingsActivity.class)).get();
        // Header 5 opens the key loader, whose chooser is answered with its first file.
        settings.getListView().performItemClick(null, 5, 5);
        AppHost.idle();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        AppHost.idle();

        assertTrue(settings.isFinishing());
        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals(Uri.fromFile(key), view.getData());
        // Choosing the key finishes Settings, starts a view intent for the chosen file and stops
        // the service.
        assertNotNull(shadowOf(host.app).getNextStoppedService());
        host.launch(MainActivity.class, view);
        // Starting the main screen with that intent copies the key's bytes unchanged to key.ask in
        // the app's files directory.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(host.app.getFilesDir(), "key.ask").toPath()));
    }
}
