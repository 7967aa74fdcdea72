/*
 * Displays the provider's privacy policy page in a WebView and sends each link the user follows to
 * an outside app through an ACTION_VIEW intent.
 */
package com.elmerel.common.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elmerel.common.utilities.Utilities;

import app.R;

public class PrivacyPolicyActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onLoadComplete() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        webView = (WebView)findViewById(R.id.privacy_policy_webview);
        // Passes null as the extra headers map, so no headers are added to the request.
        webView.loadUrl(Utilities.getProviderInstance().getPrivacyPolicyUrl(), null);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                // Returning true tells the WebView not to load the URL itself, so the policy page
                // stays on screen.
                return true;
            }
        });
    }

    @Override
    protected String getSubtitle() {
        return "";
    }

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.privacy_policy_title);
    }
}
