/*
 * Callback given the Observable2 that changed, so one observer can tell several sources apart.
 */
package app.contracts;

public interface Observer2 {
    void onUpdate(Observable2 observable);
}
