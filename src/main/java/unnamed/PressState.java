/*
 * The states of ButtonPressHandler; advanceState steps by ordinal, so their order matters.
 */
package unnamed;

enum PressState {
    WAITING_RELEASE,
    WAITING_PRESS,
    BUTTON_PRESSED,
    ANIMATION_STARTED
}
