// Stand-in for the AdWords conversion tracking SDK (not served by any registry): only the members this app calls.
package com.google.ads.conversiontracking;

import android.content.Context;

/** Conversion reporting; there is no conversion service here, so nothing is sent. */
public class AdWordsConversionReporter {
    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label,
                                              String value, boolean isRepeatable) {
    }
}
