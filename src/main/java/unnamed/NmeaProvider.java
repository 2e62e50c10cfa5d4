/*
 * NMEA source: after attachInput, each readNext call reads one line, validates the sentence that
 * starts at its '$' and passes it to handle. A GGA sentence updates fixState and the stored
 * altitude; an active RMC sentence builds a UTC time and reports the fix. readNext returns
 * running, which stopAll clears.
 */
package unnamed;

import android.content.Context;

import net.sf.marineapi.nmea.parser.DataNotAvailableException;
import net.sf.marineapi.nmea.parser.SentenceFactory;
import net.sf.marineapi.nmea.sentence.GGASentence;
import net.sf.marineapi.nmea.sentence.RMCSentence;
import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.sentence.SentenceValidator;
import net.sf.marineapi.nmea.util.DataStatus;
import net.sf.marineapi.nmea.util.Date;
import net.sf.marineapi.nmea.util.GpsFixQuality;
import net.sf.marineapi.nmea.util.Position;
import net.sf.marineapi.nmea.util.Time;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reads NMEA 0183 sentences from an input stream, one per readNext call. GGA gives the
 * satellites used, the dilution of precision and the altitude; RMC gives the fix with its date,
 * speed and course. Parsing is handed on to marineapi.
 */
public class NmeaProvider extends LocationProvider {
    /**
     * Longest line read as one sentence; NMEA allows 82 characters.
     */
    private static final int maxLineLength = 128;
    /**
     * Lines read by detect before it gives up.
     */
    private static final int detectLines = 8;
    /**
     * Converts knots to m/s: 1852 m per nautical mile over 3600 s, so 10 knots become about 5.14
     * m/s.
     */
    private static final double metresPerSecondPerKnot = 1852.0 / 3600.0;

    InputStream inputStream;
    /**
     * Volatile, so a stopAll call from another thread reaches the reading loop.
     */
    volatile boolean running = true;
    boolean enabled = false;
    volatile long fixTime = 0;
    /**
     * Keeps the altitude from the latest valid GGA; RMC carries no altitude, so each reported fix
     * uses this value.
     */
    double altitude = 0;
    final ProviderState fixState = new ProviderState(this);

    public NmeaProvider(Context context) {
        super(context);
    }

    /**
     * True when one of the next few lines holds a valid NMEA sentence.
     */
    public static boolean detect(InputStream in) throws IOException {
        for (int i = 0; i < detectLines; ++i) {
            String line = readLine(in);
            if (line == null)
                return false;
            // Text before the '$' is skipped, so a line with leading noise can still count as
            // valid.
            if (line.indexOf('$') >= 0 && SentenceValidator.isValid(line.substring(line.indexOf('$'))))
                return true;
        }
        return false;
    }

    /**
     * The line without its end, cut at maxLineLength, or null at the end of the stream.
     */
    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        // Each byte becomes one char, so only single-byte text comes through; '\r' is dropped, so
        // CRLF lines read the same as LF lines.
        while ((c = in.read()) != '\n') {
            // A stream that ends mid-line yields null, and the partial line is lost.
            if (c == -1)
                return null;
            if (c != '\r')
                line.append((char) c);
            // At the cap, the rest of the long line stays in the stream and is read as the next
            // line.
            if (line.length() >= maxLineLength)
                break;
        }
        return line.toString();
    }

    @Override
    public boolean attachInput(InputStream inputStream) {
        this.inputStream = inputStream;
        return true;
    }

    @Override
    public boolean attachOutput(OutputStream outputStream) {
        return true;
    }

    @Override
    public boolean readNext() throws IOException {
        String line = readLine(inputStream);
        if (line == null)
            throw new IOException("NMEA stream closed");
        int start = line.indexOf('$');
        if (start >= 0) {
            String nmea = line.substring(start);
            if (SentenceValidator.isValid(nmea)) {
                try {
                    handle(SentenceFactory.getInstance().createParser(nmea));
                } catch (RuntimeException e) {
                    // Sentences marineapi does not know, and fields left empty, are skipped.
                }
            } else {
                ErrorLog.logUniqueFailure("Received inconsistent NMEA sentence!\n");
            }
        }
        return running;
    }

    protected void handle(Sentence sentence) {
        if (sentence instanceof GGASentence) {
            GGASentence gga = (GGASentence) sentence;
            int satellites = 0;
            int gnssFix = 0;
            // An invalid fix gives 0 satellites and quality 0 and keeps the old altitude, yet the
            // state is still marked active and published.
            if (gga.getFixQuality() != GpsFixQuality.INVALID) {
                satellites = gga.getSatelliteCount();
                // Example: 7 satellites with HDOP 1.2 give 2, 5 with HDOP 5 give 1, and 4 with
                // HDOP 20 give 0.
                double dop = gga.getHorizontalDOP();
                // The same quality rule as the binary receiver's status.
                if (satellites > 4 && dop < 2)
                    gnssFix = 2;
                else if (satellites > 3 && dop < 15)
                    gnssFix = 1;
                altitude = gga.getAltitude();
            }
            fixState.setActive(true);
            fixState.setSatellites(satellites);
            fixState.setFixQuality(gnssFix);
            updateState(fixState);
        } else if (sentence instanceof RMCSentence) {
            RMCSentence rmc = (RMCSentence) sentence;
            // An RMC sentence whose status is not active, such as a void fix, reports nothing.
            if (rmc.getStatus() != DataStatus.ACTIVE)
                return;
            Position position = rmc.getPosition();
            Date date = rmc.getDate();
            Time time = rmc.getTime();
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.clear();
            // Calendar months start at 0, while the RMC month starts at 1. Seconds are left at 0
            // here and added below as milliseconds.
            utc.set(date.getYear(), date.getMonth() - 1, date.getDay(), time.getHour(), time.getMinutes(), 0);
            float speed = (float) (rmc.getSpeed() * metresPerSecondPerKnot);
            // A receiver standing still may leave the course empty.
            float bearing = 0;
            try {
                // Degrees become radians. Catching the empty-course exception here stops the catch
                // in readNext from dropping the whole fix.
                bearing = (float) Math.toRadians(rmc.getCourse());
            } catch (DataNotAvailableException e) {
            }
            // Fractional seconds are kept: 12.35 s adds 12350 ms to the whole-minute time.
            fixTime = utc.getTimeInMillis() + Math.round(time.getSeconds() * 1000);
            // fixTime is set first, so getLastFixTime matches the reported fix; the last argument
            // is the 1 or 0 flag taken from enabled.
            reportLocation(fixTime, position.getLatitude(), position.getLongitude(), (float) altitude,
                    speed, bearing, enabled ? 1L : 0);
        }
    }

    @Override
    public boolean stopAll() {
        // readNext returns this flag after the current sentence, ending the read loop.
        running = false;
        return super.stopAll();
    }

    @Override
    public long getLastFixTime() {
        return fixTime;
    }

    @Override
    public boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return true;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
