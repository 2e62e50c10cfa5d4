/*
 * Receives the text entered in InputDialog, or notice that Cancel was pressed.
 */
package unnamed;

public interface InputCallback {
    void onInput(String value);

    void onCancel();
}
