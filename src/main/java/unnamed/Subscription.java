/*
 * Passes a provider's positions and states to one listener through a Handler. Positions are
 * thinned to at least interval timestamp units apart, and interval 0 passes every one. For
 * interval 0 an optional filter smooths the bearing using a gain and a trend stored on the
 * provider.
 */
package unnamed;

import android.os.Handler;

class Subscription {
    final LocationProvider provider;
    /**
     * Timestamp of the last delivered position; starting at 0, the first position passes once its
     * timestamp reaches interval.
     */
    long lastTime;
    protected final int interval;
    PositionListener listener;
    private final Handler handler;

    public Subscription(LocationProvider provider, int interval, PositionListener listener, Handler handler) {
        this.provider = provider;
        lastTime = 0;
        this.interval = interval;
        this.listener = listener;
        this.handler = handler;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPosition(TimedPose position, float speed, float bearing) {
        // With interval 1000 and lastTime 5000, a position at 5900 is dropped and one at 6000 is
        // delivered, moving lastTime to 6000.
        if (listener != null && handler != null &&
                (interval == 0 || position.getTimestamp() - lastTime >= interval)) {
            //Calman filter
			if(interval == 0) {
				if(provider.preferences.getBoolean("Calman_filter", false)) {
					// Default gains are 0.4 for the bearing and 0.25 for the trend.
					float gain = provider.preferences.getFloat("Calman_K", 0.4f);
					float trendGain = provider.preferences.getFloat("Omega_A", 0.25f);
					// Wraps the difference into -pi..pi so a turn across north counts as small:
					// bearing 0.1 against filteredBearing 6.2 gives about 0.18, not -6.1.
					float diff = bearing -  provider.filteredBearing;
					if(diff > 3.1415927f) diff -= 6.2831855f;
					if(diff < -3.1415927f) diff += 6.2831855f;
					
					// bearingTrend and filteredBearing live on the shared provider, so every
					// subscription with interval 0 filters on the same state.
					provider.bearingTrend += trendGain*(diff - provider.bearingTrend);
					// The step is gain*diff plus (1-gain)*trend. With trend 0 and diff 0.2, the
					// trend becomes 0.05, and the bearing moves by 0.08 + 0.6*0.05 = 0.11.
					provider.filteredBearing = gain*diff + provider.filteredBearing + (1-gain)*provider.bearingTrend;
					// Java's % keeps the sign, so 2π is added first: -0.1 becomes about 6.18 and
					// lands in 0..2π.
					provider.filteredBearing = (provider.filteredBearing +  6.2831855f)%6.2831855f;
					
					bearing = provider.filteredBearing;
				}
			}
            // The filtered bearing, if any, is posted, and lastTime only moves when a position is
            // actually delivered.
            handler.post(new PositionUpdateTask(this, position, speed, bearing));
            lastTime = position.getTimestamp();
        }
    }

    /**
     * States are posted every time, without the interval check.
     */
    public void onStatus(LocationState state) {
        if (listener != null && handler != null) {
            handler.post(new StatusUpdateTask(this, state));
        }
    }

    public PositionListener getListener() {
        return listener;
    }

}
