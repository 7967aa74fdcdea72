/*
 * Four callbacks a component receives as it starts, stops, pauses and resumes.
 */
package app.contracts;

public interface Lifecycle {
    void onStart();
    void onStop();
    void onPause();
    void onResume();
}
