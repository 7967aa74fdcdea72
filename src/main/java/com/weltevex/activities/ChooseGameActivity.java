/*
 * Shows the game-choice screen. After the base activity is created, it sets the layout and builds
 * a GameButtonsPanel on the content child, configured with the "LearnScreen" key. The screen has a
 * title from resources and a null subtitle.
 */
package com.weltevex.activities;

import android.os.Bundle;

import com.elmerel.common.activities.BaseActivity;
import com.weltevex.views.GameButtonsPanel;

import app.R;

public class ChooseGameActivity extends BaseActivity {
	
private GameButtonsPanel gameButtonsPanel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_game);
		gameButtonsPanel = new GameButtonsPanel(this, getContentChild());
		gameButtonsPanel.configure("LearnScreen");
	}

	@Override
	protected String getSubtitle() {
		return null;
	}

	@Override
	protected void onLoadComplete() {
		
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.choose_game_title);
	}


}
