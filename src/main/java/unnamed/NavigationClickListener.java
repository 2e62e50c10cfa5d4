package unnamed;

import android.content.Intent;
import android.view.View;

import ru.dranotra.agroslalom.activities.MainActivity;
import ru.dranotra.agroslalom.activities.SetBaselineActivity;

/**
 * The mode button's click. Its action depends on the current mode.
 */
class NavigationClickListener implements View.OnClickListener {

    final NavigationFragment fragment;

    NavigationClickListener(NavigationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {

        // In baseline mode, a pending field id reopens baseline setup for that field; otherwise
        // the map opens. From point mode it switches to baseline. An initial -1 goes to point
        // mode.
        switch (fragment.mode) {
            case 0: // baseline

                // if we're trying to adjust offset, then re-open
                if (fragment.baselineFieldId != -1L) {
                    fragment.getService().selectFieldById(fragment.baselineFieldId);
                    // Cleared so only the first click opens setup; later clicks go to the map.
                    fragment.baselineFieldId = -1L;
                    fragment.startActivity(new Intent(fragment.getActivity(), SetBaselineActivity.class));
                }
                else
                    MainActivity.openMapTab(fragment.getActivity());

                break;

            case 1: // point

                fragment.setMode(0);
                break;

            default:

                fragment.setMode(1);
        }

    }
}
