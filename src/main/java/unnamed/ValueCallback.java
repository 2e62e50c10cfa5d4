package unnamed;

/**
 * Receives the range-checked value when the picker dialog is confirmed.
 */
public interface ValueCallback {
    /**
     * Applies the given value to whichever parameter the caller wishes.
     * 
     * @param value a floating point value
     */
    public abstract void onValueSelected(float value);
}
