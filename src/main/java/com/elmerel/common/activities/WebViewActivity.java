/*
 * Shows an http or https link from the intent data in a full-screen WebView with JavaScript and
 * pinch zoom enabled, appending fromApp=true unless the extra turns that off. Back returns to the
 * home screen without animation.
 */
package com.elmerel.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.elmerel.common.modules.IntentNavigator;

import app.config.NavigationTarget;
import app.R;

public class WebViewActivity extends Activity
{
  private WebView webView;
  
  /**
   * Home is started with FLAG_ACTIVITY_NO_ANIMATION, and overridePendingTransition(0, 0) removes
   * the exit animation too.
   */
  @Override
  public void onBackPressed() {
	  IntentNavigator.navigateWithCallback(NavigationTarget.HomeActivity, this, new IntentNavigator.OnIntentReadyListener() {
			@Override
			public void onIntentReady(Intent intent) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}
		});
      finish();
      overridePendingTransition(0, 0);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web_view);
    
    webView = findViewById(R.id.web_view);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(true);

    Uri data = getIntent().getData();
    String scheme = data.getScheme();
    // Any scheme other than http or https, in any letter case, closes the activity without
    // loading.
    if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
        finish();
        return;
    }
    String url = data.toString();

    // The extra defaults to true, so the parameter is added unless a caller passes false.
    boolean addAppParameter = getIntent().getBooleanExtra("ADD_FROM_APP_PARAMATER", true);

    // The fragment is split off so the parameter lands in the query: "path?b=1#s" becomes
    // "path?b=1&fromApp=true#s", and "path" becomes "path?fromApp=true".
    if (addAppParameter){
        int hash = url.indexOf('#');
        String fragment = hash >= 0 ? url.substring(hash) : "";
        url = hash >= 0 ? url.substring(0, hash) : url;
        url += url.contains("?") ? "&" : "?";
        url += "fromApp=true" + fragment;
    }

    webView.loadUrl(url);
  }
}
