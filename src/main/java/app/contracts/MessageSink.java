/*
 * Single-method contract that accepts a message string through post2.
 */
package app.contracts;

public interface MessageSink {
    void post2(String message);
}
