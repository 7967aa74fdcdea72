// Stand-in for the User Messaging Platform (UMP consent SDK, not served by any registry): only the members this app calls.
package com.google.android.ump;

import android.app.Activity;

/** A loaded consent form. */
public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
