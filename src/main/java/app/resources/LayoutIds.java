/*
 * Holds one int constant, layoutMain, which the compiler copies into callers as a literal.
 */
package app.resources;

public final class LayoutIds {
    public static final int layoutMain = 2131231044;
}
