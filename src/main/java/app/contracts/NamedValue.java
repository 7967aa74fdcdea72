/*
 * Mutable holder of three public strings, label, key and value, which the constructor sets
 * together.
 */
package app.contracts;

public class NamedValue {
    public String label;
    public String key;
    public String value;

    public NamedValue(String label, String key, String value) {
        this.label = label;
        this.key = key;
        this.value = value;
    }
}
