/*
 * Runnable that delivers one LocationState to the subscriber's listener when the handler runs it.
 */
package unnamed;

class StatusUpdateTask implements Runnable {
    final Subscription owner;
    final LocationState status;

    StatusUpdateTask(Subscription owner, LocationState status) {
        this.owner = owner;
        this.status = status;
    }

    public void run() {
        owner.listener.onStateChanged(status);
    }

}
