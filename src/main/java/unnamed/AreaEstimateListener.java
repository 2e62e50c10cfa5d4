/*
 * Forwards each area estimate reported through AreaListener to AreaEstimateActivity.setArea
 * unchanged, on whichever thread reports it.
 */
package unnamed;

import ru.dranotra.agroslalom.activities.AreaEstimateActivity;

public class AreaEstimateListener implements AreaListener {
    final AreaEstimateActivity activity;
    
    public AreaEstimateListener(AreaEstimateActivity activity) {
        this.activity =  activity;
    }

    @Override
    public void onAreaEstimated(float area) {
        activity.setArea(area);
    }
}
