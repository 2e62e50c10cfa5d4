/*
 * Keeps the state of a flow meter reached through a BinaryProvider. It counts pulses into a volume
 * persisted in preferences, derives a flow rate from incoming packets, and writes 16-byte command
 * packets for settings, mode and stop. startPolling attaches the connection and starts a Timer
 * whose task calls sendSettingsPacket every second. onPacket must be fed each decoded packet with
 * the current speed. stopPolling saves the volume and detaches. powerOnPending is set by a changed
 * settings packet and stopRequested by requestStop. onPacket clears both when it sends the stop
 * command.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.Timer;

public class FlowMeter
{
    SharedPreferences preferences;
    Timer pollTimer;
    BinaryProvider connection;
    float calibrationFactor;
    float lastSpeed;
    int pulseCount;
    int tickAccumulator;
    float flowRate;
    long lastPacketTime;
    int lastSentVolume;
    boolean powerOnPending;
    boolean stopRequested;
    /**
     * -1 means no mode confirmed, so the next sendModeCommand always sends.
     */
    int lastMode;
    
    public FlowMeter(final Context context) {
        this.calibrationFactor = 25.0f;
        this.lastSpeed = 0.0f;
        this.pulseCount = 0;
        this.tickAccumulator = 0;
        this.flowRate = 0.0f;
        this.lastPacketTime = 0L;
        this.lastSentVolume = 0;
        this.powerOnPending = false;
        this.stopRequested = false;
        this.lastMode = -1;
        this.pollTimer = null;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.loadCurrentVolume();
    }
    
    public static int readMode(final SharedPreferences sharedPreferences) {
        // Stored as a string, so a non-numeric value throws NumberFormatException.
        return Integer.parseInt(sharedPreferences.getString("flowmeter_mode", "0"));
    }
    
    public float getConfiguredFlowRate() {
        return this.preferences.getFloat("flow_rate", 4.0f);
    }
    
    protected float getDefaultSpeed() {
        // Divided by 3.6, so the default 90 becomes 25.
        return this.preferences.getInt("default_speed", 90) / 3.6f;
    }
    
    protected float getMinimalSpeed() {
        return this.preferences.getInt("minimal_speed", 5) / 3.6f;
    }
    
    protected float getFlowmeterK() {
        // K is kept as pulses per 10 volume units. The default 1690 means 169 pulses per unit.
        return this.preferences.getInt("flowmeter_k", 1690);
    }
    
    protected void loadCurrentVolume() {
        // Restored with the current K: a saved volume of 2.0 with K 1690 gives 338 pulses.
        this.pulseCount = (int)(this.preferences.getFloat("current_volume", 0.0f) * (this.getFlowmeterK() / 10.0f));
    }
    
    protected void saveCurrentVolume() {
        final SharedPreferences.Editor edit = this.preferences.edit();
        edit.putFloat("current_volume", this.getCurrentVolume());
        edit.apply();
    }
    
    public void setCalibrationFactor(final float calibrationFactor) {
        this.calibrationFactor = calibrationFactor;
    }
    
    public float getFlowRate() {
        return this.flowRate;
    }
    
    public float getCurrentVolume() {
        return this.pulseCount / (this.getFlowmeterK() / 10.0f);
    }
    
    /**
     * Zero resets and saves the counter. Otherwise K is set so the counted pulses equal the given
     * volume: 338 pulses with volume 2 gives K = 1690. With no pulses counted, nothing changes.
     */
    public void calibrate(final float volume) {
        if (volume == 0.0f) {
            this.pulseCount = 0;
            this.saveCurrentVolume();
            return;
        }
        if (this.pulseCount != 0) {
            final float pulsesPerUnit = this.pulseCount / volume;
            final SharedPreferences.Editor edit = this.preferences.edit();
            edit.putInt("flowmeter_k", (int)(pulsesPerUnit * 10.0f));
            edit.commit();
        }
    }
    
    public void requestStop() {
        this.stopRequested = true;
    }
    
    public boolean startPolling(final BinaryProvider connection) {
        // Only one connection at a time. Further calls return false until stopPolling clears it.
        if (this.connection != null) {
            return false;
        }
        this.connection = connection;
        this.pollTimer = new Timer();
        // First run immediately, then every 1000 ms on the Timer's own thread. The mode command
        // below runs on the caller's thread.
        this.pollTimer.schedule(new FlowPollTask(this), 0L, 1000L);
        this.sendModeCommand();
        return true;
    }
    
    public void stopPolling() {
        this.saveCurrentVolume();
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
        }
        this.pollTimer = null;
        synchronized (this) {
            this.connection = null;
        }
        this.flowRate = 0.0f;
        // Forces the mode to be resent after the next startPolling.
        this.lastMode = -1;
    }
    
    public void onPacket(final short packet, float speed) {
        // upper 6 bits: pulses, lower 10 bits: ticks
        final int pulses = packet >> 10 & 0x3F;
        // For example, packet 0x0C64 gives 3 pulses and 100 ticks.
        final int ticks = packet & 0x3FF;
        this.pulseCount += pulses;
        final float pulsesPerUnit = this.getFlowmeterK() / 10.0f;
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        if (ticks != 0) {
            this.tickAccumulator += ticks;
            // A rate is computed only when pulses arrived or more than 1000 ticks have built up.
            // Otherwise ticks keep accumulating.
            if (pulses > 0 || this.tickAccumulator > 1000) {
                if (speed < this.getMinimalSpeed()) {
                    speed = this.getDefaultSpeed();
                }
                // With 3 pulses, 100 ticks, K 1690, factor 25 and speed 25: 3000 / 16900 × 10000 =
                // 1775.1, divided by 625 gives 2.84.
                this.flowRate = pulses * 1000.0f / (this.tickAccumulator * pulsesPerUnit) * 10000.0f / (this.calibrationFactor * speed);
                this.tickAccumulator = 0;
                if (this.powerOnPending || this.stopRequested) {
                    final float targetRate = this.getConfiguredFlowRate();
                    // within 5% of the target rate
                    if (Math.abs(this.flowRate - targetRate) / targetRate < 0.05f || this.stopRequested) {
                        this.sendStopCommand();
                        this.powerOnPending = false;
                        this.stopRequested = false;
                    }
                }
            }
            this.lastPacketTime = elapsedRealtime;
        }
        // The rate drops to zero once no ticks have arrived for over a second. Because
        // lastPacketTime starts at 0, an early tick-less packet also zeroes it.
        if (elapsedRealtime - this.lastPacketTime > 1000L) {
            this.flowRate = 0.0f;
            this.tickAccumulator = 0;
        }
        this.lastSpeed = speed;
    }
    
    protected void sendStopCommand() {
        final byte[] array = new byte[16];
        for (int i = 0; i < 16; ++i) {
            array[i] = -1;
        }
        // Command byte 4, with every other byte left at 0xFF.
        array[0] = 4;
        this.connection.writeCommand(array);
    }
    
    protected void sendSettingsPacket() {
        synchronized (this) {
            if (this.connection != null) {
                // Scaled by 100. The default 25 becomes 2500.
                final short defaultSpeed = (short)(this.getDefaultSpeed() * 100.0f);
                final short minimalSpeed = (short)(this.getMinimalSpeed() * 100.0f);
                // For example, 4 × 1690 × 25 = 169000. A changed value arms powerOnPending only
                // when automatic_start_power is on.
                int volume = (int)(this.getConfiguredFlowRate() * this.getFlowmeterK() * this.calibrationFactor);
                if (volume != this.lastSentVolume && this.preferences.getBoolean("automatic_start_power", true)) {
                    this.powerOnPending = true;
                    this.lastSentVolume = volume;
                }
                final byte[] array = new byte[16];
                for (int i = 0; i < 16; ++i) {
                    array[i] = -1;
                }
                array[0] = 2;
                // little-endian: bytes 2-5 volume, 6-7 default speed, 8-9 minimal speed
                for (int j = 0; j < 4; ++j) {
                    array[j + 2] = (byte)(volume & 0xFF);
                    volume >>= 8;
                }
                array[6] = (byte)(defaultSpeed & 0xFF);
                array[7] = (byte)((short)(defaultSpeed >> 8) & 0xFF);
                array[8] = (byte)(minimalSpeed & 0xFF);
                array[9] = (byte)((short)(minimalSpeed >> 8) & 0xFF);
                this.connection.writeCommand(array);
                this.sendModeCommand();
            }
        }
    }
    
    protected void sendModeCommand() {
        if (this.connection == null) {
            return;
        }
        final int mode = readMode(this.preferences);
        if (this.lastMode == mode) {
            return;
        }
        final byte[] array = new byte[16];
        for (int i = 0; i < 16; ++i) {
            array[i] = -1;
        }
        array[0] = 8;
        array[1] = (byte)mode;
        // lastMode advances only on a successful write, so a failed write is retried on the next
        // poll.
        if (this.connection.writeCommand(array)) {
            this.lastMode = mode;
        }
    }
}
