/*
 * Posted after each progress tick; it invalidates the fill drawable and the target view so the new
 * rectangle is drawn.
 */
package unnamed;

class InvalidateTask implements Runnable {
    final ProgressTimerTask task;

    InvalidateTask(ProgressTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.drawable.invalidateSelf();
        task.owner.target.invalidate();
    }
}
