/*
 * Holds one int constant, themeAttr, which the compiler copies into callers as a literal.
 */
package app.resources;

public final class AttrIds {
    public static final int themeAttr = 2130772008;
}
