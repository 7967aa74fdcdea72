/*
 * Holds one int constant, stringTitle, which the compiler copies into callers as a literal.
 */
package app.resources;

public final class StringIds2 {
    public static final int stringTitle = 2131821351;
}
