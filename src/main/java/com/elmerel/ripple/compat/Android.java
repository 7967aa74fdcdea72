package com.elmerel.ripple.compat;

import android.os.Build;

/**
 * Platform version checks for the ripple backport.
 */
public class Android {

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
