/*
 * Robolectric tests that drive the app's position providers through a real service host and check
 * what reaches storage, broadcasts, the home page and the flow meter. Each test picks a provider
 * through the "position_provider" preference, starts an AppHost, feeds it simulated platform
 * locations, GNSS status or bytes on a shadow Bluetooth socket, then polls with await until the
 * effect appears. The shared socket field links bondedDevice to later checks of whether the
 * service closed it. The database file and broadcast list persist within a test, so counts include
 * everything sent since it began.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayInputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import ru.dranotra.agroslalom.AgroslalomService;
import ru.dranotra.agroslalom.AppHost;
import ru.dranotra.agroslalom.R;
import ru.dranotra.agroslalom.activities.EnableBluetoothActivity;
import ru.dranotra.agroslalom.activities.MainActivity;
import ru.dranotra.agroslalom.activities.UseInternalGPSActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    /**
     * Shared with the services started by AppHost, so the preferences, database path and broadcast
     * list seen here are the ones the service uses.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * commit writes synchronously, so the choice is in place before the next AppHost reads it.
     */
    void setProvider(String type) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("position_provider", type).commit();
    }

    /**
     * Counts the rows in the TrackData table. Flag 0 opens read-write without creating, so the
     * file must already exist, which is why one caller checks for it first. The handle is closed
     * each time so the service's own connection is not left competing with a stale one.
     */
    long storedFixes() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("AgroSlalom.asldb").getPath(), null, 0);
        try {
            return DatabaseUtils.queryNumEntries(db, "TrackData");
        } finally {
            db.close();
        }
    }

    /**
     * The last broadcast carrying the extra wins, and false is returned if none was sent, so after
     * a service stops its final report decides the answer.
     */
    boolean gnssEnabled() {
        boolean enabled = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (sent.hasExtra("gnss_enabled"))
                enabled = sent.getBooleanExtra("gnss_enabled", false);
        return enabled;
    }

    /** Whether a broadcast has been sent whose string extra starts with the text. */
    boolean sent(String extra, String text) {
        // Only string extras are compared; a broadcast whose extra is missing or of another type
        // yields null and is skipped.
        for (Object sent : shadowOf(app).getBroadcastIntents().toArray()) {
            String value = ((Intent) sent).getStringExtra(extra);
            if (value != null && value.startsWith(text))
                return true;
        }
        return false;
    }

    static long timerThreads() {
        // java.util.Timer names its threads "Timer-N", so this counts live timer threads across
        // the whole JVM, including any left by earlier tests; callers compare it with a baseline.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    static Location location(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(10);
        location.setTime(time);
        // The elapsed-realtime stamp comes from Robolectric's clock, while the wall-clock time is
        // the one passed in.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** InternalGpsProvider ("0"): a built-in GPS fix reaches the service, is stored, grows the current field and reaches the home page. */
    @Test
    public void builtInGpsFixIsStoredAddedToFieldAndShown() {
        setProvider("0");
        AppHost host = new AppHost();
        MainActivity activity = host.launch(MainActivity.class, new Intent(app, MainActivity.class)).get();
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);

        shadowOf(manager).simulateLocation(location(45.0, 39.0, 1000000L));
        GnssStatus.Builder satellites = new GnssStatus.Builder();
        for (int i = 1; i <= 6; i++)
            satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 40f, 30f, 90f, false, false, i < 6, false, 0f, false, 0f);
        shadowOf(manager).simulateGnssStatus(satellites.build());
        AppHost.idle();
        assertEquals(5, host.service.getProvider().getState().getSatellites());
        assertEquals(2, host.service.getProvider().getState().getFixQuality());
        FieldDatabase database = host.service.getDatabase();
        // The field is created at the first fix's pose, after that fix was already stored.
        long id = database.createField("F", host.service.getProvider().getLastLocation().getPose(), 0, TrackMode.MANUAL, 0);
        host.service.setCurrentField(database.loadField(id));
        // Moving the looper clock two seconds puts the next fix, also 2000 ms later by wall time,
        // past whatever interval separates accepted fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(manager).simulateLocation(location(45.0001, 39.0, 1002000L));
        AppHost.idle();

        // Both fixes are stored, but only the second arrived while the field was current, so the
        // field's history holds one point.
        assertEquals(2, storedFixes());
        assertEquals(1, host.service.getCurrentField().getSampleHistory().getPointCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alertButton).getVisibility());
    }

    /** TestGpsProvider ("3") feeds simulated passes, ExternalGpsProvider ("2") feeds the platform's locations, reaching the service. */
    @Test
    public void simulatedAndExternalProvidersFeedTheService() {
        setProvider("3");
        AppHost host = new AppHost();
        // Three seconds of looper time let the simulated provider emit several passes; the
        // latitude check below shows the position moved north of its start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(host.service.getProvider() instanceof TestGpsProvider);
        assertTrue(host.service.getProvider().getLastLocation().getPose().getLatitudeDegrees() > 45.00005);
        // Fixes are stamped with the wall clock, which idleFor does not move: later ones may fall within one period.
        assertTrue(storedFixes() >= 1);
        assertTrue(gnssEnabled());
        // The Home page opened while the fix is held offers the work, navigation and area buttons.
        MainActivity main = host.launch(MainActivity.class, new Intent(app, MainActivity.class)).get();
        for (int button : new int[] {R.id.resumeButton, R.id.navigationButton, R.id.sendButton})
            assertTrue(main.findViewById(button).isEnabled());
        // Destroying the service must broadcast GNSS as off; gnssEnabled reads the last such
        // broadcast.
        host.serviceController.destroy();
        assertFalse(gnssEnabled());   // the stopped service reports GNSS off

        setProvider("2");
        host = new AppHost();
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location(46.0, 40.0, 5000000L));
        AppHost.idle();
        assertTrue(host.service.getProvider() instanceof ExternalGpsProvider);
        assertEquals(46.0, host.service.getProvider().getLastLocation().getPose().getLatitudeDegrees(), 1e-9);
        // The database survives the first host, so this count of 2 includes the row stored by the
        // simulated provider plus the one external fix.
        assertEquals(2, storedFixes());
    }

    /** BluetoothGpsProvider ("1"): a bonded receiver streaming NMEA is detected; its fixes are stored and its satellites reported. */
    @Test
    public void bluetoothNmeaReceiverGivesFixesAndSatellites() throws Exception {
        // Bytes written to feed are what the service reads from the Bluetooth socket; writing
        // before or after the host starts both work because the pipe buffers them.
        PipedOutputStream feed = bondedDevice();
        AppHost host = new AppHost();
        // Sentences with status V carry no fix; they only let the connect thread recognise an NMEA
        // stream and switch the provider.
        for (int i = 0; i < 4; i++)
            feed.write(nmea("GPRMC,115959.00,V,4500.0000,N,03900.0000,E,0.0,,010124,,,N"));
        await(() -> host.service.getProvider() instanceof NmeaProvider);
        feed.write(nmea("GPGGA,120000.00,4500.0000,N,03900.0000,E,1,08,0.9,100.0,M,0.0,M,,"));
        feed.write(nmea("GPRMC,120000.00,A,4500.0000,N,03900.0000,E,10.0,90.0,010124,,,A"));
        // The && short-circuits, so storedFixes never opens a database file that does not exist
        // yet.
        await(() -> app.getDatabasePath("AgroSlalom.asldb").exists() && storedFixes() == 1);
        LocationState reported = null;
        // Several status broadcasts may be sent; the last one holds the state after the GGA
        // sentence.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (sent.hasExtra("gnss_status"))
                reported = sent.getParcelableExtra("gnss_status");
        assertEquals(8, reported.getSatellites());
        assertEquals(2, reported.getFixQuality());
        assertEquals(39.0, host.service.getProvider().getLastLocation().getPose().getLongitudeDegrees(), 1e-9);
        close(host, feed);
        assertFalse(socket.isConnected());   // the broken link's socket is closed
    }

    /**
     * BinaryProvider: a binary receiver's flow frames reach the flow meter. Without the native module there is no key, so the
     * status is INVLAID and no command goes to the receiver (commands wait for a mask only the module decodes).
     */
    @Test
    public void bluetoothBinaryReceiverFeedsFlowMeterBehindTheLicence() throws Exception {
        // Baseline of timer threads, taken before anything of this test starts one, so the end
        // check ignores timers left by other code.
        long timers = timerThreads();
        PipedOutputStream feed = bondedDevice();
        AppHost host = new AppHost();
        feed.write(new byte[]{0x1A, 0x3F});
        FlowMeter meter = AgroslalomService.getController();
        await(() -> meter.connection != null);   // CONNECTED: the meter polls the BinaryProvider
        float before = meter.getCurrentVolume();
        feed.write(new byte[]{0x1A, 0x3E, 0x05, 0x0C, 0x11, 0x16});   // 3 pulses, 5 ticks
        await(() -> meter.getCurrentVolume() > before);
        // The delta is compared rather than the total, because the meter is a static controller
        // whose volume may carry over from earlier work.
        assertEquals(3 / 169f, meter.getCurrentVolume() - before, 1e-6);
        assertTrue(meter.getFlowRate() > 0);
        assertEquals(ProviderStatus.INVLAID, host.service.getProvider().getStatus());
        // An empty output sink shows nothing at all was written to the receiver.
        assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
        // The receiver ends its stream: the link is broken; the stopped service leaves no timer of the receiver running.
        feed.close();
        await(() -> sent("bluetooth_status", ConnectionState.BROKEN.toString()));
        host.serviceController.destroy();
        await(() -> timerThreads() <= timers);
    }

    /**
     * ConnectThread: with no adapter the user is asked at once whether to use the built-in GPS; with the adapter off the
     * user is first asked to enable it, and when it stays off, the same question follows; "yes" starts the built-in GPS.
     */
    @Test
    public void bluetoothMissingOrOffLeadsThroughThePrompts() throws Exception {
        setProvider("1");
        // With Bluetooth unsupported the default adapter is absent, so the connect thread goes
        // straight to the built-in GPS question.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(UseInternalGPSActivity.class.getName(), awaitStartedActivity(new AppHost()).getComponent().getClassName());

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        AppHost host = new AppHost();
        Intent enable = awaitStartedActivity(host);
        assertEquals(EnableBluetoothActivity.class.getName(), enable.getComponent().getClassName());
        EnableBluetoothActivity asked = Robolectric.buildActivity(EnableBluetoothActivity.class, enable).setup().get();
        // Answering the enable request with RESULT_CANCELED leaves the adapter off, which must
        // lead to the same question as the missing adapter.
        shadowOf(asked).receiveResult(shadowOf(asked).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        Intent use = awaitStartedActivity(host);
        assertEquals(UseInternalGPSActivity.class.getName(), use.getComponent().getClassName());
        Robolectric.buildActivity(UseInternalGPSActivity.class, use).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> host.service.getProvider() instanceof InternalGpsProvider);
    }

    /** ConnectThread: a bonded device that answers in no known protocol, or whose link fails while probed, is closed. */
    @Test
    public void bluetoothDeviceThatIsNoReceiverIsClosed() throws Exception {
        PipedOutputStream feed = bondedDevice();
        // Forty garbage lines sit in the pipe before the host starts, enough to keep the probe
        // reading until it gives up on the device.
        for (int i = 0; i < 40; i++)
            feed.write("no receiver\r\n".getBytes());
        AppHost host = new AppHost();
        await(() -> sent(MainFragment.EXTRA_MESSAGE, app.getString(R.string.unknownDeviceResponse)));
        assertFalse(socket.isConnected());
        host.serviceController.destroy();

        // Without the reset the shadow device would keep handing out the closed socket from the
        // first part, and bondedDevice below must create a fresh one for the new check.
        ShadowBluetoothDevice.reset();   // a new socket for the next device
        // The link is broken before the service starts, so the probe fails while reading and the
        // service must ask for another known device.
        breakLink(bondedDevice());
        host = new AppHost();
        await(() -> sent(MainFragment.EXTRA_MESSAGE, app.getString(R.string.bindAnyKnownDevice)));
        assertFalse(socket.isConnected());
        host.serviceController.destroy();
    }

    /**
     * The one-element array lets the lambda store the intent it polled, since a lambda can only
     * capture effectively final locals.
     */
    static Intent awaitStartedActivity(AppHost host) throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(host.service).getNextStartedActivity()) != null);
        return started[0];
    }

    /** A flow frame whose checksum does not match is refused, and the bytes after it are dropped. */
    @Test
    public void badFrameChecksumIsRefused() throws Exception {
        // The host is needed so that the service's static flow meter exists before the provider is
        // built.
        new AppHost();
        BinaryProvider provider = new BinaryProvider(app);
        FlowMeter meter = AgroslalomService.getController();
        float before = meter.getCurrentVolume();
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[]{
                0x1A, 0x3E, 0x05, 0x0C, 0x11, 0x17, 0x1A, 0x3E, 0x05, 0x0C, 0x11, 0x16});
        provider.attachInput(in);
        provider.readNext();
        assertEquals(before, meter.getCurrentVolume(), 0);
        // One readNext consumes all twelve bytes, showing that the valid frame after the bad one
        // is dropped rather than parsed.
        assertEquals(0, in.available());
    }

    /**
     * Set by each bondedDevice call and checked afterwards to see whether the service closed the
     * socket it was given.
     */
    BluetoothSocket socket;

    /**
     * Selects the Bluetooth provider, turns the adapter on and bonds a single device, then returns
     * the pipe that feeds the socket's input stream.
     */
    PipedOutputStream bondedDevice() throws Exception {
        setProvider("1");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("GPS");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        socket = device.createRfcommSocketToServiceRecord(BluetoothGpsProvider.SPP_UUID);
        return shadowOf(socket).getInputStreamFeeder();
    }

    /**
     * Builds one NMEA sentence: the checksum is the XOR of every character between "$" and "*",
     * written as two upper-case hex digits. For the body "A" (0x41) the result is "$A*41\r\n".
     */
    static byte[] nmea(String body) {
        int sum = 0;
        for (char c : body.toCharArray())
            sum ^= c;
        return String.format("$%s*%02X\r\n", body, sum).getBytes();
    }

    /** Idles the main looper until the connect thread's work has shown up. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each idle, so an already-true state returns at once;
        // otherwise it gives up after 2000 rounds of idling and a 5 ms sleep, roughly ten seconds,
        // and then fails the assertion.
        boolean ok;
        for (int i = 0; !(ok = done.getAsBoolean()) && i < 2000; i++) {
            AppHost.idle();
            Thread.sleep(5);
        }
        assertTrue(ok);
    }

    /** Breaks the link as a device going away does (the last writer ends), then stops the service. */
    static void close(AppHost host, PipedOutputStream feed) throws Exception {
        breakLink(feed);
        host.serviceController.destroy();
    }

    static void breakLink(PipedOutputStream feed) throws Exception {
        // A java.io pipe treats the link as broken once the thread that last wrote has ended and
        // the buffer is empty. Writing one byte from this short-lived thread makes it that writer,
        // so after the byte is read the service's reader gets an IOException, while the test
        // thread, which wrote before, stays alive.
        Thread writer = new Thread(() -> {
            try {
                feed.write(0);
            } catch (java.io.IOException e) {
            }
        });
        writer.start();
        // Joining ensures the writer has ended before the caller goes on, so the pipe is already
        // broken when the service next reads.
        writer.join();
    }
}
