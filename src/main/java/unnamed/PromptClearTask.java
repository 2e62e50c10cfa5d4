/*
 * Timer task that clears the main fragment's prompt by posting a PromptClearRunnable to the UI
 * thread.
 */
package unnamed;

import android.app.Activity;

import java.util.TimerTask;

class PromptClearTask
    extends TimerTask {

    /**
     * Kept so that the runnable can reach the fragment through the task.
     */
    final MainFragment fragment;

    PromptClearTask(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {

        // Runs on the timer thread. The UI change is posted to the UI thread, and skipped if
        // detached.
        Activity activity = fragment.getActivity();
        if (activity != null)
            activity.runOnUiThread(new PromptClearRunnable(this));
    }
}
