package unnamed;

import android.view.View;

import ru.dranotra.agroslalom.activities.MainActivity;

/**
 * The mode button's long press.
 */
class NavigationLongClickListener implements View.OnLongClickListener {

    final NavigationFragment fragment;

    NavigationLongClickListener(NavigationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View v) {

        // Acts only when a baseline field id is pending: selects its field, clears the id and
        // opens the map. Always consumes the press.
        if (fragment.baselineFieldId != -1L) {
            fragment.getService().selectFieldById(fragment.baselineFieldId);
            fragment.baselineFieldId = -1L;
            MainActivity.openMapTab(fragment.getActivity());
        }

        return true;

    }

}
