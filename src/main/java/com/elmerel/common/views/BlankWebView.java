/*
 * A WebView whose protected constructor passes a null context upward.
 */
package com.elmerel.common.views;

import android.webkit.WebView;

public class BlankWebView extends WebView {

    protected BlankWebView() {
        super(null);
    }

}
