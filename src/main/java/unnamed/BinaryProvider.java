/*
 * Reads framed binary packets from an attached input stream, checks each with a two-byte running
 * checksum, and hands GPS payloads to the service, while flow-rate payloads go to the shared flow
 * controller. attachInput registers this provider as the service's listener, so onGpsData and
 * onReceiverStatus feed the fix samples and state. The constructor loads stored data into the
 * service, derives a validity window in days since the Unix epoch plus an info string, and keeps
 * the almanac bytes. It then starts two timers, each on its own thread: one writes the almanac
 * every 10 seconds, the other checks the GNSS mask every second. outputLock keeps their writes to
 * the output stream from interleaving, and stopAll clears running so the read loop ends.
 */
package unnamed;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import ru.dranotra.agroslalom.AgroslalomService;

public class BinaryProvider extends LocationProvider implements GpsDataListener {
    /**
     * Frame start byte followed by the GPS subheader; readNext also accepts flowHeader in place of
     * the second byte. Both values are below 0x80, which is what lets them compare equal to the
     * int that read() returns.
     */
    private final static byte[] syncBytes = {0x1A, 0x3F};
    private static final byte[] flowHeader = {0x3E};

    //output update every 10 seconds
    private static int outputPeriodMs = 10000;
    /**
     * Period of the GNSS mask check in milliseconds.
     */
    private static int maskPeriodMs = 1000;

    InputStream inputStream;
    OutputStream outputStream;

    /**
     * Time of the last GPS fix in epoch milliseconds, 0 until one arrives; written in onGpsData
     * and read in getLastFixTime under this object's monitor.
     */
    Long fixTime = 0L;
    Boolean running = true;

    /**
     * Serializes almanac flushes and command writes, which run on separate Timer threads, so bytes
     * of two messages never mix on outputStream.
     */
    final Object outputLock = new Object();

    /**
     * Inclusive validity window as whole days since the Unix epoch in UTC, set once in the
     * constructor.
     */
    int startDay = 0;
    int endDay = 0;
    final ProviderState fixState = new ProviderState(this);

    AgroslalomService service = new AgroslalomService();

    String infoText = "";
    ProviderStatus validity = ProviderStatus.INVLAID;

    /**
     * Holds the 16-byte buffer only when readAlmanac returned a positive length, otherwise stays
     * null.
     */
    byte[] almanacData = null;

    /**
     * Last speed seen in onGpsData; sent along with flow packets and used by getAlmanac to stop
     * almanac output when moving.
     */
    float speed = 0;
    short flowRate = 0;

    TimerTask outputTask = new OutputFlushTask(this);
    Timer outputTimer = new Timer();

    TimerTask maskTask = new GnssMaskTask(this);
    Timer maskTimer = new Timer();

    public BinaryProvider(Context context) {
        super(context);

        // Any IOException while opening or reading the stored file is swallowed, and loadData is
        // then skipped.
        try {
            FileInputStream initFile = context.openFileInput(getFileName());
            byte[] initData = new byte[initFile.available()];
            initFile.read(initData);
            service.loadData(initData);
        } catch (IOException e) {
        }

        // Publishes a no-fix, zero-satellite state before the service is initialized.
        fixState.setFixQuality(0);
        fixState.setSatellites(0);
        fixState.setActive(true);
        updateState(fixState);

        service.initialize();
        // Narrows the service's range by one day at the start and two at the end.
        startDay = service.getStartDay() + 1;
        endDay = service.getEndDay() - 2;

        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // Truncates to whole UTC days; one and a half days of milliseconds gives day 1.
        int currentDay = (int) (date.getTimeInMillis() / 1000L / 86400L);

        // Day numbers map back to midnight UTC of that day for display.
        date.setTimeInMillis(((long) startDay) * 86400L * 1000);
        String startDate = formatDate(date);
        date.setTimeInMillis(((long) endDay) * 86400L * 1000);
        String endDate = formatDate(date);

        int deviceId = service.getDeviceId();

        // Only the low 16 bits of the device id appear in the text.
        infoText = String.format(getInfoFormat(), deviceId & 0xffff, startDate, endDate);

        // With endDay 100, day 98 gives 101 > 100 and so NEAR_EXPIRE, while day 97 gives 100 and
        // stays VALID; the last three days of the window are near-expiry.
        if (currentDay >= startDay && currentDay <= endDay) {
            if (currentDay + 3 > endDay)
                validity = ProviderStatus.NEAR_EXPIRE;
            else
                validity = ProviderStatus.VALID;
        } else {
            validity = ProviderStatus.INVLAID;
        }

        // These test the adjusted bounds, so they catch a service start day of -1 or an end day of
        // 2; validity keeps the value chosen above.
        if (startDay == 0 || endDay == 0) {
            infoText = getFallbackInfo();
        }

        // The whole 16-byte buffer is kept whatever positive length readAlmanac returns.
        byte[] almanac = new byte[16];
        int alLength = service.readAlmanac(almanac);
        if (alLength > 0)
            almanacData = almanac;

        // Both timers fire at once with no delay, possibly before attachOutput; flushOutput and
        // writeCommand do nothing while outputStream is null.
        outputTimer.schedule(outputTask, 0, outputPeriodMs);
        maskTimer.schedule(maskTask, 0, maskPeriodMs);
    }

    /**
     * Builds the stored file's name by adding each byte's index to it.
     */
    String getFileName() {
        byte[] fileNamePacked = {107, 100, 119, 43, 93, 110, 101,};
        byte[] fileName = new byte[fileNamePacked.length];
        byte i = 0;
        while (i < fileNamePacked.length) {
            fileName[i] = (byte) (fileNamePacked[i] + i);
            ++i;
        }
        return new String(fileName);
    }

    String getFallbackInfo() {
        return getErrorMessage();
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1; %02d only sets a minimum width, so a four-digit
     * year prints in full.
     */
    protected String formatDate(Calendar date) {
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DAY_OF_MONTH);

        return String.format("%02d.%02d.%02d", day, month + 1, year);
    }

    @Override
    public String getName() {
        return infoText;
    }

    @Override
    public ProviderStatus getStatus() {
        return validity;
    }

    /**
     * Builds the format that takes the device id and two dates, adding the index plus 10 to each
     * byte.
     */
    String getInfoFormat() {
        byte[] packed = {
                0x37, 0x5c, 0x66, 0x62, 0x39, 0x41, 0x43, 0x1c, 0x13,
                0x1d, 0x1f, 0x4f, (byte) 0xf2, 0x0e, 0x5b, (byte) 0xef, 0x13, (byte) 0xed,
                0x09, 0x56
        };

        byte[] sInfo = new byte[packed.length];
        byte i = 0;
        while (i < packed.length) {
            sInfo[i] = (byte) (packed[i] + i + 10);
            ++i;
        }
        return new String(sInfo);
    }

    @Override
    public boolean attachInput(InputStream inputStream) {
        this.inputStream = inputStream;
        service.setListener(this);
        speed = 0;
        return true;
    }

    @Override
    public boolean attachOutput(OutputStream outputStream) {
        this.outputStream = outputStream;
        return true;
    }

    /**
     * Makes up to 96 attempts and reads at most 192 bytes; the second byte is read only after the
     * first matches. End of stream returns -1, which matches neither byte and just uses up
     * attempts.
     */
    public static boolean waitForSync(InputStream is) {
        try {
            final int maxRetries = 96;
            for (int i = 0; i < maxRetries; ++i) {
                if (is.read() == syncBytes[0])
                    if (is.read() == syncBytes[1])
                        return true;
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    /**
     * Running sums modulo 256: sum1 adds each byte and sum2 adds each new sum1. For data {1, 2},
     * sum1 goes 1 then 3 and sum2 goes 1 then 4, so the expected bytes are 3 and 4.
     */
    protected boolean checksumOk(byte[] data, byte expected1, byte expected2) {
        byte sum1 = 0, sum2 = 0;
        for (int i = 0; i < data.length; ++i) {
            sum1 += data[i];
            sum2 += sum1;
        }
        return expected1 == sum1 && expected2 == sum2;
    }

    @Override
    public boolean readNext() throws IOException {
        boolean ok = false;

        int read;
        // The end of the stream ends the connection, as a read error does.
        while ((read = inputStream.read()) != syncBytes[0])
            if (read == -1)
                throw new IOException("Binary stream closed");
        int next = inputStream.read();
        if (next == syncBytes[1]) {
            byte[] gpsData = new byte[40];
            final int messageSize = 40;
            for (int i = 0; i < messageSize; ++i)
                gpsData[i] = (byte) inputStream.read();
            byte csm1 = (byte) inputStream.read();
            byte csm2 = (byte) inputStream.read();

            if (checksumOk(gpsData, csm1, csm2)) {
                service.parseGpsData(gpsData);
                ok = true;
            } else {
                ErrorLog.logUniqueFailure("Received inconsistent GpsData!\n");
            }
        } else if (next == flowHeader[0]) {
            byte[] flowRateData = new byte[2];
            final int messageSize = 2;
            for (int i = 0; i < messageSize; ++i)
                flowRateData[i] = (byte) inputStream.read();
            byte csm1 = (byte) inputStream.read();
            byte csm2 = (byte) inputStream.read();
            if (checksumOk(flowRateData, csm1, csm2)) {
                // Little-endian signed 16 bits. Bytes {0xF0, 0x01} give 256 | 240 = 496, and the
                // 0xff mask stops the low byte sign-extending to -16.
                flowRate = (short) flowRateData[1];
                flowRate <<= 8;
                flowRate |= ((short) flowRateData[0]) & 0xff;
                AgroslalomService.getController().onPacket(flowRate, speed);
                // From now on onGpsData may replace the fix flag with the flow-rate test.
                fixState.setFlowData(true);
                ok = true;
            } else {
                ErrorLog.logUniqueFailure("Received inconsistent FlowrateData!\n");
            }
        } else {
            ErrorLog.logUniqueFailure(String.format("Received inconsistent subheader = 0x%02x\n", next));
        }
        // After any failed frame, the bytes that available() reports as buffered are thrown away,
        // so parsing resumes at newly arriving data.
        if (!ok) {
            while (inputStream.available() > 0)
                inputStream.read();
        }
        // A bad frame still returns running, so the read loop continues; only stopAll ends it.
        return running;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * Device id 0 takes the fix flag from bit 0 of flags and other ids take it from bit 1, while
     * bit 2 sets the lost flag. GPS week and millisecond-of-week are added to the GPS time origin
     * set below, so week 1 with ms 1000 gives origin plus 7 days and 1 second.
     */
    @Override
    public void onGpsData(int week, int ms, long flags,
                          double longitude, double latitude, float altitude, float bearing, float speed) {
        long mask = 0;
        final long fixMask = 0x01;
        final long fixLostMask = 0x02;

        if (service.getDeviceId() == 0) {
            if ((flags & 0x01) > 0)
                mask |= fixMask;
        } else {
            if ((flags & 0x02) > 0)
                mask |= fixMask;
        }
        if ((flags & 0x04) > 0)
            mask |= fixLostMask;

        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.set(Calendar.YEAR, 1980);
        date.set(Calendar.MONTH, 0);
        date.set(Calendar.DAY_OF_MONTH, 6);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        date.add(Calendar.WEEK_OF_YEAR, week);

        this.speed = speed;
        // Bits 8 to 15 of flags become the state flags that applyGnssMask and writeCommand check.
        fixState.setFlags((short) ((flags >> 8) & 0xff));


        long fixTime = date.getTimeInMillis() + ms;
        synchronized (this) {
            this.fixTime = fixTime;
        }
        Route position = new Route(new Longitude(longitude, 1),
                new Latitude(latitude, 1), altitude);
        TimedPose sample = new TimedPose(this.fixTime, position, 0);

        // When flow data has arrived and the flow meter mode is positive, the flow test replaces
        // the fix flag and leaves the lost flag alone. With a configured rate of 10, flow 7.5 sets
        // it and 6.9 clears it.
        if (fixState.hasFlowData()) {
            if (FlowMeter.readMode(preferences) > 0) {
                FlowMeter controller = AgroslalomService.getController();
                float flow = controller.getFlowRate();
                //Flow rate threshold - 70%
                if (flow > controller.getConfiguredFlowRate() * 0.7f)
                    mask |= fixMask;
                else
                    mask &= ~fixMask;
                sample.setFlowRate(flow);
            }
        }

        sample.setFlags(mask);
        dispatchLocation(sample, speed, bearing);
    }

    @Override
    public long getLastFixTime() {
        synchronized (this) {
            return fixTime;
        }
    }

    @Override
    public boolean setEnabled(boolean enabled) {
        return false;
    }

    @Override
    public boolean stopAll() {
        // readNext returns this flag after the current frame, ending the read loop.
        running = false;
        outputTimer.cancel();
        maskTimer.cancel();
        return super.stopAll();
    }

    /**
     * Gives the almanac only while speed is below 4, and otherwise null, as it also is when none
     * was read; flushOutput therefore sends it only at low speed.
     */
    public byte[] getAlmanac() {
        if (speed < 4)
            return almanacData;
        return null;
    }

    @Override
    public void onReceiverStatus(int satellites, float dop, float accuracy) {
        int gnssFix = 0;
        // 5 satellites with dop 3 give quality 1, and 4 satellites with dop 1 also give 1.
        if (satellites > 4 && dop < 2)
            gnssFix = 2;
        else if (satellites > 3 && dop < 15)
            gnssFix = 1;
        fixState.setSatellites(satellites);
        fixState.setFixQuality(gnssFix);
        fixState.setAccuracy(accuracy);
        int devId = service.getDeviceId();
        if (devId >> 16 != (devId & 0xffff))
            validity = ProviderStatus.INVLAID;
        updateState(fixState);
    }

    /**
     * Runs every second once state flags are nonzero. The preference goes through Integer.decode,
     * so "0x20" and "32" are the same, and 0 turns the check off. While the receiver's flags
     * differ, it resends 0x01, the mask byte and 0xFF filler each second. An unparsable value
     * throws NumberFormatException out of the TimerTask, and that cancels its Timer.
     */
    public void applyGnssMask() {
        if (fixState.getFlags() != 0) {
            short maskLimit = Integer.decode(preferences.getString("gnss_mask", "0x00")).shortValue();
            if (maskLimit != 0 && maskLimit != fixState.getFlags()) {
                byte[] msg = new byte[16];
                for (int i = 0; i < 16; ++i)
                    msg[i] = (byte) 0xff;
                msg[0] = 0x01;
                msg[1] = (byte) maskLimit;
                writeCommand(msg);
            }
        }
    }

    /**
     * Writes the 16 almanac bytes and then two zero bytes. An IOException is dropped, and the next
     * tick writes the whole message again.
     */
    public void flushOutput() {
        synchronized (outputLock) {
            if (outputStream != null) {
                byte[] almanac = getAlmanac();
                if (almanac != null) {
                    try {
                        byte[] message = {0, 0};
                        outputStream.write(almanac);
                        outputStream.write(message);
                        outputStream.flush();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Pads a message of n bytes (n at most 16) to 18 bytes, using 0xFF filler and a final 0x00,
     * 0x01. A 16-byte message gets only those two trailing bytes. Longer messages, zero flags or
     * no output all return false.
     */
    public boolean writeCommand(byte[] message) {
        synchronized (outputLock) {
            if (fixState.getFlags() != 0 && outputStream != null) {
                if (message.length <= 16) {
                    byte[] padding = new byte[18 - message.length];
                    for (int i = 0; i < padding.length; ++i)
                        padding[i] = (byte) 0xff;
                    padding[padding.length - 2] = 0;
                    padding[padding.length - 1] = 1;
                    try {
                        outputStream.write(message);
                        outputStream.write(padding);
                        outputStream.flush();
                    } catch (IOException e) {
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }
}
