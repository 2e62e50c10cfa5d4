/*
 * One-method callback interface for the reset outcome.
 */
package unnamed;

/**
 * Called when CountdownDialog ends in a reset.
 */
public interface ResetCallback {
    void onReset();
}
