// Stand-in for the User Messaging Platform (UMP consent SDK, not served by any registry): only the members this app calls.
package com.google.android.ump;

/** An error of a consent request or form. */
public final class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
