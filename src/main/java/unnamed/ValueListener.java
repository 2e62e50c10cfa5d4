/*
 * One-method callback that hands a single int back to the code that registered it.
 */
package unnamed;

/**
 * Receives an int result, such as the id of a texture once it is uploaded.
 */
public interface ValueListener {
    void onValue(int value);
}
