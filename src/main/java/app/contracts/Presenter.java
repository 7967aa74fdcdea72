/*
 * Contract for showing a message string and setting an active flag.
 */
package app.contracts;

public interface Presenter {
    void showMessage(String message);
    void setActive(boolean value);
}
