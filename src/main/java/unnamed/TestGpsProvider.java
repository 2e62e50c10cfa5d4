/*
 * Feeds the app simulated positions without any receiver. The constructor publishes a fixed good
 * receiver state and posts this Runnable to a Handler. run() then reposts itself every periodMs,
 * derives the next point of the back-and-forth path from its tick counter alone, and reports it
 * through the base class. The enabled flag only switches the last reportLocation argument between
 * 1 and 0; positions keep coming either way. Only stopAll() removes the pending callback, so until
 * it is called the Handler keeps the loop alive.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

/**
 * Simulated source: once a second a fix along back-and-forth passes at constant speed, with an
 * active state and a good fix. Each pass runs north or south; between passes it crosses one pass
 * spacing east.
 */
public class TestGpsProvider extends LocationProvider implements Runnable {
    private static final double passLength = 200, passSpacing = 25, speed = 3;
    private static final int periodMs = 1000;

    /**
     * The passes are laid out in metres on a plane around 45 N, 39 E.
     */
    final Projection plane = new Projection(new Route(new Longitude(39.0, 1), new Latitude(45.0, 1), 0));
    final ProviderState fixState = new ProviderState(this);
    final Handler handler = new Handler();
    boolean enabled = false;
    long fixTime = 0;
    /**
     * Advanced once per run(); it alone fixes the position, so restarting from 0 replays the same
     * path.
     */
    int tick = 0;

    public TestGpsProvider(Context context) {
        super(context);

        fixState.setActive(true);
        fixState.setSatellites(8);
        fixState.setFixQuality(2);
        fixState.setAccuracy(15);
        updateState(fixState);
        handler.post(this);
    }

    @Override
    public void run() {
        // Distance along the path splits into whole cycles of one pass and one crossing.
        double distance = speed * tick++ * periodMs / 1000.0;
        // One cycle is a 200 m pass plus a 25 m crossing, 225 m or 75 ticks at 3 m a tick; at tick
        // 80 the distance is 240, so pass is 1, along is 15 and east is 25.
        int pass = (int) (distance / (passLength + passSpacing));
        double along = distance - pass * (passLength + passSpacing);
        double east = pass * passSpacing;
        double north;
        float bearing;
        if (along < passLength) {
            // Even passes run north from 0 to passLength and odd passes run back south, so each
            // pass starts where the crossing before it ended. In the tick 80 example north is 200
            // - 15 = 185.
            north = (pass % 2 == 0) ? along : passLength - along;
            bearing = (pass % 2 == 0) ? 0 : (float) Math.PI;
        } else {
            north = (pass % 2 == 0) ? passLength : 0;
            // During a crossing the east offset grows from pass * passSpacing to the next pass's
            // start.
            east += along - passLength;
            bearing = (float) (Math.PI / 2);
        }

        Route position = plane.unproject(new GeoPoint(east, north));
        fixTime = System.currentTimeMillis();
        reportLocation(fixTime, position.getLatitudeDegrees(), position.getLongitudeDegrees(), 0,
                (float) speed, bearing, enabled ? 1L : 0);

        // Reposting at the end keeps one pending callback at a time.
        handler.postDelayed(this, periodMs);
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

    @Override
    public boolean stopAll() {
        // Without this, the posted Runnable would keep reporting after the provider is stopped.
        handler.removeCallbacks(this);
        return super.stopAll();
    }
}
