/*
 * Posted for 1000 ms after a touch; if the finger is still down, it calls handlePress again so the
 * long click can fire.
 */
package unnamed;

class LongPressTask implements Runnable {
    final ButtonTouchListener owner;

    LongPressTask(ButtonTouchListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.owner.pressed)
            owner.owner.handlePress(true);

    }
}
