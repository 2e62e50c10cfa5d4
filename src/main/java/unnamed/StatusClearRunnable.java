package unnamed;

class StatusClearRunnable implements Runnable {

    final StatusClearTask task;

    StatusClearRunnable(StatusClearTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Runs on the UI thread, where a newer message may have arrived since the timer's check.
        // Only the text is cleared; color and clickability stay.
        if (task.capturedId == task.receiver.messageId)
            task.receiver.fragment.messageView.setText("");
    }

}
