/*
 * Posted for 200 ms after a touch; if the button is still pressed, it calls handlePress again so
 * the fill animation can start.
 */
package unnamed;

class ShortPressTask implements Runnable {
    final ButtonTouchListener owner;

    ShortPressTask(ButtonTouchListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.owner.pressed)
            owner.owner.handlePress(true);

    }
}
