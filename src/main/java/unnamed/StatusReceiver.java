/*
 * Shows messages posted through MainFragment.showStatus in the fragment's message view, applying
 * an optional text colour and scheduling an optional clear after the timeout.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Timer;

class StatusReceiver
    extends BroadcastReceiver
{
    final MainFragment fragment;

    int messageId = 0;

    Timer timer = new Timer();

    StatusReceiver(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // While the view is clickable the report prompt owns it, so messages are dropped, not
        // queued.
        if (!fragment.messageView.isClickable()) {

            // a new message makes pending clear tasks of older ones stale
            messageId ++;

            String   message = intent.getStringExtra(MainFragment.EXTRA_MESSAGE);
            int      timeout = intent.getIntExtra(MainFragment.EXTRA_TIMEOUT, -1);
            int      color   = intent.getIntExtra(MainFragment.EXTRA_COLOR, -1);

            if (color != -1) fragment.messageView.setTextColor(color);

            // -1 keeps the message until a newer one replaces it.
            if (timeout != -1) {

                StatusClearTask task = new StatusClearTask(this);

                timer.schedule(task, timeout);

            }

            fragment.messageView.setText(message);
        }
    }
}
