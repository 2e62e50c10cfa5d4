/*
 * Restarts the main activity without animation so a changed theme takes effect: it finishes the
 * hosting activity, then starts MainActivity in a new task, clearing activities above it.
 */
package unnamed;

import android.content.Intent;

import ru.dranotra.agroslalom.activities.MainActivity;

class RestartMainRunnable implements Runnable {

    final MainFragment fragment;

    RestartMainRunnable(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Intent intent = new Intent(fragment.getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Calling overridePendingTransition(0, 0) on both sides of finish suppresses the
        // transition animations.
        fragment.getActivity().overridePendingTransition(0, 0);
        fragment.getActivity().finish();
        fragment.getActivity().overridePendingTransition(0, 0);
        fragment.startActivity(intent);
    }
}
