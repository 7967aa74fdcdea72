/*
 * Shows the terms of use: for Hebrew it loads the provider's terms URL in a WebView, and for every
 * other language it shows a title string with an empty body in a plain layout.
 */
package com.elmerel.common.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.config.AppConfig;
import com.elmerel.common.utilities.Utilities;

import app.R;

public class TOSActivity extends BaseActivity {

	private WebView webView;
	TextView titleText;
	TextView bodyText;
	private View footerView;
	
	@Override
	protected void onLoadComplete()
	{
	}
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(AppConfig.localLanguage == com.elmerel.common.models.Language.Hebrew)
		{

			setContentView(R.layout.activity_web_view);
			webView = findViewById(R.id.web_view);

			String url = Utilities.getProviderInstance().getTermsOfUseUrl();
			webView.loadUrl(url, null);
			// Links tapped inside the page open through an external VIEW intent, and returning
			// true keeps them out of this WebView.
			webView.setWebViewClient(new WebViewClient() {
			    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
			        return true;
			    }

			});

		}
		else
		{
			setContentView(R.layout.activity_tos);

			titleText = (TextView) findViewById(R.id.title_text);
			bodyText = (TextView) findViewById(R.id.body_text);
			footerView = findViewById(R.id.footer);
			titleText.setText(R.string.terms_of_use_text);
			bodyText.setText("");
		}


	}
	/**
	 * Empty subtitle, while getTitleText supplies the terms title.
	 */
	@Override
	protected String getSubtitle() {
		return "";
	}
	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.terms_of_use_title);
	}

}
