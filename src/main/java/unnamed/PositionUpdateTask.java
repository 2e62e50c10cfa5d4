/*
 * Runnable carrying one sample, speed and heading, posted to a Handler so the subscriber's
 * onLocation runs on that handler's thread.
 */
package unnamed;

class PositionUpdateTask implements Runnable {
    final Subscription owner;
    final TimedPose fix;
    final float speed, heading;

    PositionUpdateTask(Subscription owner, TimedPose fix,
                       float speed, float heading) {
        this.owner = owner;
        this.fix = fix;
        this.speed = speed;
        this.heading = heading;
    }

    public void run() {
        owner.listener.onLocation(fix, speed, heading);
    }

}
