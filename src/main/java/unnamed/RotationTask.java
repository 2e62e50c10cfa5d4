/*
 * Immutable carrier of a bearing and a heading that applies both to the navigation view's renderer
 * when run.
 */
package unnamed;

import ru.dranotra.agroslalom.widgets.NavigationView;

public class RotationTask implements Runnable {
    final NavigationView view;
    /**
     * Fixed at construction, so run applies the values captured at that time.
     */
    final float bearing, heading;

    public RotationTask(NavigationView view, float bearing, float heading) {
        this.view = view;
        this.bearing = bearing;
        this.heading = heading;
    }

    @Override
    public void run() {
        // Runs on the GL thread. The renderer gets bearing - heading as car heading and -heading as
        // map rotation.
        view.renderer.setRotation(bearing - heading, -heading);
    }
}
