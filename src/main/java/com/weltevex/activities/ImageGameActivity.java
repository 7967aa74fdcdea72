/*
 * Hosts the image game. onCreate builds an ImageGameView on the content child and starts it from
 * the launch intent and any saved state. The lifecycle methods forward back presses, pause, resume
 * and destroy to the view. When the intent has an EXTRA_FREE_COINS extra, the view starts with
 * that flag set and a free-coins dialog is offered for the extra's int value, defaulting to 20.
 */
package com.weltevex.activities;

import android.os.Bundle;

import com.elmerel.common.activities.BaseActivity;
import com.weltevex.views.ImageGameView;

import app.dialogs2.FreeCoinsDialog;

import app.R;

public class ImageGameActivity extends BaseActivity {
	private ImageGameView imageGameView;
	
	@Override
	protected String getAnalyticsCategory() {
		return "SpellingGame";
	}

	@Override
	protected void onLoadComplete() {
		
	}
	
	@Override
	public void onBackPressed() {
		// The game close is logged before the base class handles back and leaves the screen.
		imageGameView.logGameClosed();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_game);
		imageGameView = new ImageGameView(this, getContentChild(), adManager);
		boolean workaroundFreeCoins = getIntent().hasExtra("EXTRA_FREE_COINS");
		imageGameView.start(getIntent(), savedInstanceState, workaroundFreeCoins);
		if (workaroundFreeCoins) {
			FreeCoinsDialog.showIfEligible(this, getIntent().getIntExtra("EXTRA_FREE_COINS", 20));
		}
		setAnalyticsAction("ImageGameAction");
	}
	
	@Override
	protected void onDestroy() {
		imageGameView.onDestroy();
		super.onDestroy();			
	}
	
	@Override
	protected void onPause() {
		// The view pauses before the base class and resumes after it, the reverse order of the two
		// steps.
		imageGameView.onPause();
		super.onPause();		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		imageGameView.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected String getSubtitle() {
		return "";
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.image_game_title);
	}
	
}
