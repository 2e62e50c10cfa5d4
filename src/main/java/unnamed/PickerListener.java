/*
 * Implementers supply one method for each possible dialog outcome.
 */
package unnamed;

/**
 * Receives the choice made in ConfirmDialog: yes, no, or cancel.
 */
public interface PickerListener {
    void onConfirmed();

    void onDeclined();

    void onCancelled();
}
