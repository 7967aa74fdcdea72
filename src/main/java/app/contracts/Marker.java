/*
 * Empty interface with no methods; implementing it only tags a type.
 */
package app.contracts;

public interface Marker {
}
