/*
 * Loads an object by string key; saves an object without a key.
 */
package app.contracts;

public interface Storage {
    Object load(String key);
    void save(Object data);
}
