/*
 * Receives a result object and answers lookups by string key.
 */
package app.contracts;

public interface ResultCallback {
    void onResult(Object value);
    Object lookup(String key);
}
