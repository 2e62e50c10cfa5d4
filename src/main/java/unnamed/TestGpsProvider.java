package unnamed;

import android.content.Context;
import android.os.Handler;

/**
 * Simulated source: once a second a fix along back-and-forth passes at constant speed, with an
 * active state and a good fix. Each pass runs north or south; between passes it crosses one pass
 * spacing east.
 */
public class TestGpsProvider extends LocationProvider implements Runnable {
    private static final double originLatitude = 45.0, originLongitude = 39.0;
    private static final double passLength = 200, passSpacing = 25, speed = 3;
    private static final int periodMs = 1000;
    private static final double earthRadius = 6371000;

    final ProviderState fixState = new ProviderState(this);
    final Handler handler = new Handler();
    boolean enabled = false;
    long fixTime = 0;
    int tick = 0;

    public TestGpsProvider(Context context) {
        super(context);

        fixState.setActive(true);
        fixState.setSequence(8);
        fixState.setFixCount(2);
        fixState.setAccuracy(15);
        handler.post(this);
    }

    @Override
    public void run() {
        updateState(fixState);

        // Distance along the path splits into whole cycles of one pass and one crossing.
        double distance = speed * tick++ * periodMs / 1000.0;
        int pass = (int) (distance / (passLength + passSpacing));
        double along = distance - pass * (passLength + passSpacing);
        double east = pass * passSpacing;
        double north;
        float bearing;
        if (along < passLength) {
            north = (pass % 2 == 0) ? along : passLength - along;
            bearing = (pass % 2 == 0) ? 0 : (float) Math.PI;
        } else {
            north = (pass % 2 == 0) ? passLength : 0;
            east += along - passLength;
            bearing = (float) (Math.PI / 2);
        }

        double latitude = originLatitude + Math.toDegrees(north / earthRadius);
        double longitude = originLongitude
                + Math.toDegrees(east / (earthRadius * Math.cos(Math.toRadians(originLatitude))));
        fixTime = System.currentTimeMillis();
        reportLocation(fixTime, latitude, longitude, 0, (float) speed, bearing, enabled ? 1L : 0);

        handler.postDelayed(this, periodMs);
    }

    @Override
    public long getTimeout() {
        return fixTime;
    }

    @Override
    public boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return true;
    }

    @Override
    public boolean isAvailable() {
        return enabled;
    }

    @Override
    public boolean stopAll() {
        handler.removeCallbacks(this);
        return super.stopAll();
    }
}
