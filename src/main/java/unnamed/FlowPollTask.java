/*
 * Timer task that, on each run, makes the FlowMeter send its settings packet.
 */
package unnamed;

import java.util.TimerTask;

class FlowPollTask extends TimerTask
{
    final FlowMeter flowMeter;
    
    FlowPollTask(final FlowMeter flowMeter) {
        super();
        this.flowMeter = flowMeter;
    }
    
    @Override
    public void run() {
        this.flowMeter.sendSettingsPacket();
    }
}
