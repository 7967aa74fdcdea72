/*
 * Builds a horizontally scrolling bar of navigation links from a string array resource. Each entry
 * is inflated into an item whose container is tagged with its NavigationTarget. One click path
 * reads that tag, logs the click with the host context's class name, and opens the target. Items
 * go into an RTLlinearLayout, which may mirror their order, and a posted scroll then starts the
 * bar at the matching end.
 */
package com.elmerel.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.utilities.Utilities;

import app.R;
import app.config.AppConfig;
import app.config.NavigationTarget;

public class QuickLinksView extends HorizontalScrollView {

	public QuickLinksView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		populateLinks(context, attrs, 0);
	}

	public QuickLinksView(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		populateLinks(context, attrs, defStyle);
	}

	private void populateLinks(final Context context, AttributeSet attrs, int defStyle) {
		setClipToPadding(false);
		setHorizontalScrollBarEnabled(false);
		LinearLayout linksContainer = new RTLlinearLayout(context);
		linksContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		linksContainer.setOrientation(LinearLayout.HORIZONTAL);
		
		// A HorizontalScrollView holds a single direct child, so every link goes into
		// linksContainer.
		this.addView(linksContainer);

		String[] linksArr = context.getResources().getStringArray(R.array.b);
		for (String s : linksArr) {

			// Each entry needs at least three semicolon-separated fields (name, description and
			// enum name), as in "X;Y;ChooseGameActivity". Fewer fields throw
			// ArrayIndexOutOfBoundsException, and an unknown name makes valueOf throw
			// IllegalArgumentException.
			String linkConfigValues[] = s.split(";");

			View linkView = LayoutInflater.from(context).inflate(R.layout.D, null);
			View linkContainer = linkView.findViewById(R.id.t0);
			TextView name = (TextView) linkView.findViewById(R.id.u0);
			TextView description = (TextView) linkView.findViewById(R.id.v0);

			name.setText(linkConfigValues[0]);
			description.setText(linkConfigValues[1]);

			linkContainer.setTag(NavigationTarget.valueOf(linkConfigValues[2]));
			linkContainer.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					NavigationTarget navTarget = (NavigationTarget) v.getTag();
					AnalyticsTracker.sendEvent("Navbar", navTarget.name()+ "Click", context.getClass().getSimpleName());
					IntentNavigator.startActivity(navTarget, context);
				}
			});

			linksContainer.addView(linkView);
			
			int lightBelowActionBar = Utilities.RippleHelper.lightenColor(ContextCompat.getColor(context, R.color.h));
			Utilities.RippleHelper.applyRipple(context, linkContainer, lightBelowActionBar, null);
		}
		
		// Posting defers the scroll until after layout, when getWidth is no longer 0.
		post(new Runnable() {
			@Override
			public void run() {
				scrollTo(AppConfig.getSettingsVersion() == 5 ? getWidth() : 0, 0);
			}
		});
	}
}
