package unnamed;

class StatusClearRunnable implements Runnable {

    final StatusClearTask task;

    StatusClearRunnable(StatusClearTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Runs on the UI thread. Only the text is cleared; color and clickability stay.
        task.receiver.fragment.messageView.setText("");
    }

}
