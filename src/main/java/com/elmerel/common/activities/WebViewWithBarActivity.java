/*
 * Loads an http or https link from the intent data in a WebView inside the BaseActivity frame,
 * without the added query parameter and without built-in zoom, and returns null for both title and
 * subtitle.
 */
package com.elmerel.common.activities;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import app.R;

public class WebViewWithBarActivity extends BaseActivity
{
  private WebView webView;

  @Override
  protected void onLoadComplete()
  {
  }
  
  @Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web_view);
    
    webView = findViewById(R.id.web_view);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(true);
    
    Uri data = getIntent().getData();
    String scheme = data.getScheme();
    // Other schemes close the activity before anything is loaded.
    if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
        finish();
        return;
    }
    String url = data.toString();
    webView.loadUrl(url);
  }

	@Override
	protected String getSubtitle() {
		return null;
	}

	@Override
	protected String getTitleText() {
		return null;
	}
}
