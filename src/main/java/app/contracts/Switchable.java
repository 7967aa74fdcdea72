/*
 * Single-method contract that turns a component on or off through setEnabled2.
 */
package app.contracts;

public interface Switchable {
    void setEnabled2(boolean value);
}
