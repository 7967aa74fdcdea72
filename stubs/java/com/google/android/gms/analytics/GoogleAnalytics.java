// Stand-in for Google Analytics v4 (not served by any registry): only the members this app calls.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

/** The analytics entry point; nothing is reported anywhere. */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
    }
}
