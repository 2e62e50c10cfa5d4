/*
 * Clears the fragment's prompt on the UI thread on behalf of a PromptClearTask.
 */
package unnamed;

class PromptClearRunnable implements Runnable {
    final PromptClearTask task;

    PromptClearRunnable(PromptClearTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Also restores non-clickable state. The errors themselves stay logged.
        task.fragment.clearMessage();
    }

}
