/*
 * Clears a timed status message after its delay unless a newer one has replaced it, comparing the
 * message id captured at scheduling.
 */
package unnamed;

import android.app.Activity;

import java.util.TimerTask;

class StatusClearTask
    extends TimerTask {

    final StatusReceiver receiver;

    // id of the message shown when the task was scheduled
    int  capturedId;

    StatusClearTask(StatusReceiver receiver) {
        this.receiver = receiver;
        capturedId = receiver.messageId;
    }

    @Override
    public void run() {

        if (capturedId == receiver.messageId) {

            Activity activity = receiver.fragment.getActivity();
            // A detached fragment has no activity, so the clear is skipped.
            if (activity != null)
                activity.runOnUiThread(new StatusClearRunnable(this));

        }

    }
}
