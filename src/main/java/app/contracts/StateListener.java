/*
 * Receives changes to a loading flag and an int state, plus a separate completion call.
 */
package app.contracts;

public interface StateListener {
    void onStateChanged(boolean isLoading, int state);
    void onComplete();
}
