package unnamed;

class ResetRunnable implements Runnable {
    final ResetTask task;

    ResetRunnable(ResetTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Also restores non-clickable state. The errors themselves stay logged.
        task.fragment.clearMessage();
    }

}
