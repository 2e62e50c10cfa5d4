package unnamed;

import ru.dranotra.agroslalom.widgets.NavigationView;

public class ScrollTask implements Runnable {
    final NavigationView view;
    final float dx, dy;

    public ScrollTask(NavigationView view, float dx, float dy) {
        this.view = view;
        this.dx = dx;
        this.dy = dy;
    }

    @Override
    public void run() {
        // Runs on the GL thread. The renderer gets dx - dy as car heading and -dy as map rotation.
        view.renderer.setRotation(dx - dy, -dy);
    }
}
