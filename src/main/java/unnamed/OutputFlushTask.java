/*
 * Timer task that triggers the owning BinaryProvider's almanac output on each tick.
 */
package unnamed;

import java.util.TimerTask;

class OutputFlushTask extends TimerTask {
    final BinaryProvider owner;

    OutputFlushTask(BinaryProvider owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.flushOutput();
    }

}
