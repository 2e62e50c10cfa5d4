/*
 * Timer task that runs the owning BinaryProvider's GNSS mask check on each tick.
 */
package unnamed;

import java.util.TimerTask;

class GnssMaskTask extends TimerTask {
    final BinaryProvider owner;

    GnssMaskTask(BinaryProvider owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.applyGnssMask();
    }

}
