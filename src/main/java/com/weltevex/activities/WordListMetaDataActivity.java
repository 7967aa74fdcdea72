/*
 * Base screen for browsing word lists, shared by the quick quiz and game screens. Each onStart
 * asks createWordListView, which subclasses override, for a new binder, and starts its loader
 * unless a loading view is already up. loadWordList rebuilds the binder and starts loading at once
 * after dialogs close. pendingIntent starts as the launching intent, is handed to the binder built
 * in the next onStart and then cleared. A result with code -2995 refills it for the next build,
 * and the static lastWordListView tracks the binder of the instance resumed last.
 */
package com.weltevex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.config.AppConfig;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.modules.AnalyticsTracker;
import com.weltevex.views.WordListsViewBinder;

import app.R;

import java.util.ArrayList;

 public class WordListMetaDataActivity extends BaseActivity {
	/**
	 * Binder of the instance resumed last. It follows a rebuild in loadWordList, and onDestroy
	 * clears it only while it still points at this instance's binder.
	 */
	private static WordListsViewBinder 	lastWordListView;
	private WordListsViewBinder wordListView;
	/**
	 * Read by createWordListView in this class and its subclasses.
	 */
	protected Intent pendingIntent;

	@Override
	protected ArrayList<Runnable> getUnloadRunnables() {
		ArrayList<Runnable> tasks = super.getUnloadRunnables();
		if (wordListView != null)
			tasks.addAll(wordListView.getPendingTasks());
		return tasks;
	}

	public static WordListsViewBinder getLastWordListView() {
		return lastWordListView;
	}

	@Override
	protected String getAnalyticsCategory() {
		String actionName = "Vocabulary Builder";
		// The category is picked by runtime type: "QuickQuiz" and "Game" for the two subclasses,
		// "Vocabulary Builder" otherwise.
		if (this instanceof QuickQuizesMetaActivity)
			actionName = "QuickQuiz";
		else if (this instanceof QuizGameActivtiy)
			actionName = "Game";
		return actionName;
	}

	@Override
	protected void onSplashFinished() {
		if (wordListView != null) {
			wordListView.reload();
		}
	}

	@Override
	protected void onLoadComplete() {
	}

	@Override
	protected void onDialogsDismissed() {
		this.loadWordList();
	}

	@Override
	protected boolean shouldInitAds() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != AppConfig.ErrorCodes.firstErrorCode &&
				resultCode != AppConfig.ErrorCodes.secondErrorCode) {
			// The returned data is kept only for the next binder build.
			if (resultCode == -2995) {
				pendingIntent = data;
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quiz_meta_data);
		this.mainLayout = (ViewGroup) this.findViewById(R.id.activity_main_layout);
		this.pendingIntent = this.getIntent();
	}

	@Override
	protected void onDestroy() {
		if (wordListView != null) {
			wordListView.setPaused(true);
		}
		// Cleared only while the slot still holds this instance's binder.
		if (wordListView == lastWordListView) {
			lastWordListView = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setAnalyticsAction(AnalyticsTracker.EventNames.wordListAction);
		lastWordListView = wordListView;
	}

	@Override
	protected void onStart() {
		super.onStart();
		wordListView = createWordListView();
		// Cleared after the build, so a later rebuild does not reuse the launching intent.
		pendingIntent = null;
		if(!this.isLoadingShown()) {
			wordListView.startLoader(false);
		}
	}

	@Override
	protected void onStop() {
		Log.d("WordListMetaDataActivity", "onStop");
		if (wordListView != null) {
			wordListView.isTaskActive();
		}
		super.onStop();
	}

	@Override
	protected String getSubtitle() {
		return getResources().getString(R.string.word_lists_subtitle);
	}

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.word_lists_title);
	}

	protected WordListsViewBinder createWordListView()
	{
		this.setAnalyticsAction(AnalyticsTracker.EventNames.wordListAction);
		ProgressBar loadProgressBar = this.findViewById(R.id.myzone_load_progress_bar);
		WordListsViewBinder wordListView = new WordListsViewBinder(this, this.mainLayout, loadProgressBar, false, true, true, this.pendingIntent);
		// The binder being replaced is paused before the caller swaps in the new one; on the first
		// onStart there is none yet.
		if(this.wordListView != null) {
			this.wordListView.setPaused(true);
		}
		wordListView.contentLayout = ((LinearLayout)this.findViewById(R.id.list_root_view));
		return wordListView;
	}

	public void loadWordList()
	{
		WordListsViewBinder previous = wordListView;
		wordListView = createWordListView();
		// The static slot follows the rebuild only if it pointed at the old binder, which leaves
		// another instance's binder in place.
		if (lastWordListView == previous) {
			lastWordListView = wordListView;
		}
		// Loading starts at once, without the isLoadingShown check that onStart applies.
		wordListView.startLoader(true);
	}
}
