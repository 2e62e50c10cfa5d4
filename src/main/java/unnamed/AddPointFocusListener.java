package unnamed;

import android.view.View;

import ru.dranotra.agroslalom.activities.AddPointActivity;

/**
 * Watches for focus change events on the 'new point' dialog.
 * 
 * Triggers save-button update as soon as a widget loses focus.
 */
public class AddPointFocusListener implements View.OnFocusChangeListener {
    final AddPointActivity activity;
    
    public AddPointFocusListener(AddPointActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only focus loss triggers the update, so it reflects the value just edited.
        if (!hasFocus) {
            activity.updateSaveButton();
        }
    }
}
