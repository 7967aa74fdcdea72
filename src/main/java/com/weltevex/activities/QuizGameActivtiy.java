/*
 * Word list screen for the game mode. It reuses the base class flow, builds a QuizLevelView as its
 * binder and reports a game analytics action.
 */
package com.weltevex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.config.AppConfig;

import com.elmerel.common.modules.AnalyticsTracker;
import com.weltevex.views.QuizLevelView;
import com.weltevex.views.WordListsViewBinder;

import app.R;

public class QuizGameActivtiy extends WordListMetaDataActivity {
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both error codes fall into the empty branch and are dropped. Every other code, -2995
		// included, goes to the base class.
		if (resultCode == AppConfig.ErrorCodes.firstErrorCode
				|| resultCode == AppConfig.ErrorCodes.secondErrorCode) {
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after super.onResume, which sets the plain word list action, so the game action
		// replaces it each time the screen resumes.
		setAnalyticsAction(AnalyticsTracker.EventNames.gameWordListAction);
	}

	@Override
	protected String getSubtitle() {
		return getResources().getString(R.string.quiz_type_header_game);
	}

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.quiz_type_header_game_top);
	}

	@Override
	protected WordListsViewBinder createWordListView() {
		ListView listView = findViewById(R.id.list_view_word_lists);
		ProgressBar loadProgressBar = findViewById(R.id.myzone_load_progress_bar);
		// Unlike the base class builder, this one also wires the list view, and it leaves the
		// analytics action to onResume.
		WordListsViewBinder wordListView = new QuizLevelView(this, this.mainLayout, loadProgressBar, this.pendingIntent);
		wordListView.listView = listView;
		wordListView.contentLayout = ((LinearLayout) findViewById(R.id.list_root_view));
		return wordListView;
	}
}
