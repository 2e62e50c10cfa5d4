/*
 * The base for timed samples: it carries an altitude and a 64-bit packedSettings word. Bits 0–7
 * hold flags, bits 8–19 hold the swath width in tenths, and bits 20 and up hold the flow rate in
 * tenths. Getters decode each field by mask and shift; setters clear their field and OR in the new
 * value.
 */
package unnamed;

public class SprayState {

    /**
     * The inclusive bound on the timestamp gap tested by isWithinTimeWindow.
     */
    private static final long DEFAULT_TIME_WINDOW = 10000;

    protected long timestamp;
    protected float altitude;

    protected long packedSettings = 0;

    public static boolean isWithinTimeWindow(SprayState state, SprayState other) {
        return Math.abs(other.getTimestamp() - state.getTimestamp()) <= DEFAULT_TIME_WINDOW;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public float getAltitude() {
        return altitude;
    }

    public long getFlags() {
        return 0xff & packedSettings;
    }

    public float getSwathWidth() {
        // For example, packed 0x1F400 masks and shifts to 0x1F4 = 500, which reads as 50.0.
        return 0.1f * ((packedSettings & 0xfff00) >> 8);
    }

    public float getFlowRate() {
        // For example, a coded rate of 250 stored at bit 20 reads back as 25.0.
        return 0.1f * ((packedSettings & 0xfffffffffff00000l) >> 20);
    }

    public boolean isEnabled() {
        return (getFlags() & 1) > 0;
    }

    /**
     * Bit 1 of the flags is set while the fix is lost.
     */
    public boolean isValid() {
        // Clear bit 1 means valid.
        return (getFlags() & 2) == 0;
    }

    public void setFlags(long value) {
        // Only bits 0–7 change; the width and rate fields are kept.
        packedSettings &= 0xffffffffffffff00l;
        packedSettings |= 0xffl & value;
    }

    public void setSwathWidth(float width) {
        if (width < 0) {
            throw new IllegalArgumentException("Threating width must be positive");
        }
        long mask = 0xfff00l;
        // The old width is cleared before the upper check, so a width that then fails leaves the
        // field zeroed.
        packedSettings = packedSettings & (~ mask);
        // Truncates to tenths, so 12.34 becomes 123; the 12-bit field caps the code at 0xfff =
        // 4095, that is 409.5.
        long coded = (long)(10 * width);
        if (coded > 0xfff) {
            throw new IllegalArgumentException("Threating width must be less than 400m");
        }
        packedSettings |= coded << 8;
    }

    public void setFlowRate(float rate) {
        if (rate < 0) {
            throw new IllegalArgumentException("Flow rate must be positive");
        }
        long mask = 0xfffffl;
        // Keeps only bits 0–19, dropping the old rate.
        packedSettings = packedSettings & mask;
        long coded = (long) (10 * rate);
        // A code above 0x1000 (4096, that is 409.6) is logged and capped instead of refused,
        // unlike the swath width.
        if (coded > 0x1000) {
            ErrorLog.logUniqueFailure("Flow rate must be less than 400 l/ha");
            coded = 0x1000;
        }
        packedSettings |= coded << 20;
    }

    public long getPackedSettings() {
        return packedSettings;
    }
}
