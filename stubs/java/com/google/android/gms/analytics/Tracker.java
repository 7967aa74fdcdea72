// Stand-in for Google Analytics v4 (not served by any registry): only the members this app calls.
package com.google.android.gms.analytics;

import java.util.Map;

/** A tracker whose hits go nowhere. */
public class Tracker {
    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
