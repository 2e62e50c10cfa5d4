/*
 * Editor-action listener bound to one NewFieldActivity. It only writes that activity's
 * estimateLocked field and never clears it, so once set it stays true.
 */
package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

import ru.dranotra.agroslalom.activities.NewFieldActivity;

public class EstimateEditorActionListener
        implements TextView.OnEditorActionListener
{
    final NewFieldActivity activity;

    public EstimateEditorActionListener(NewFieldActivity activity) {
        this.activity = activity;
    }

    /**
     * Any editor action sets estimateLocked.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        activity.estimateLocked = true;
        // Returning false leaves the default editor-action handling in place.
        return false;
    }

}
