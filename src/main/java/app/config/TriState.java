/*
 * A boolean-like value with a third option, None, beside True and False.
 */
package app.config;

public enum TriState {
    True,
    False,
    None;
}
