/*
 * Shows the user's own word lists through a WordListsViewBinder, and asks a guest to log in first.
 * loadQuizView runs on every onStart and onNewIntent. It may launch the login dialog, then builds
 * a new binder and starts its loader unless a loading view is already up. The binder is paused on
 * destroy, flagged for refresh on pause, refreshed on resume and reloaded after the splash. The
 * static activeWordListView tracks the binder of the instance resumed last, and dialogShown is
 * kept in the instance state so a rebuilt screen does not launch the dialog again.
 */
package com.weltevex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.config.AppConfig;
import app.config.NavigationTarget;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.activities.LoginDialogActivity;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.IntentNavigator;
import com.weltevex.views.WordListsViewBinder;

import app.R;

import java.util.ArrayList;

public class MyZoneActivity extends BaseActivity {
	/**
	 * Set once the login dialog has been launched, and restored in onCreate from the
	 * "_DialogShown" key.
	 */
	private boolean	dialogShown	= false;
	/**
	 * Holds the binder of the instance that was resumed last. It is set in onResume, follows a
	 * rebuild in reloadView, and is cleared in onDestroy only while it still points at this
	 * instance's binder.
	 */
	public static WordListsViewBinder activeWordListView;
	private WordListsViewBinder wordListView;

	@Override
	protected String getAnalyticsCategory() {
		return "MyZoneQuiz";
	}

	@Override
	protected void onSplashFinished() {
		if (wordListView != null) {
			wordListView.reload();
		}
	}

	@Override
	protected ArrayList<Runnable> getUnloadRunnables() {
		ArrayList<Runnable> tasks = super.getUnloadRunnables();
		// The binder's pending tasks run along with the base class tasks when the screen unloads.
		if (wordListView != null)
			tasks.addAll(wordListView.getPendingTasks());
		return tasks;
	}

	@Override
	protected void onLoadComplete() {
	}

	@Override
	protected void onDialogsDismissed() {
		reloadView();
	}

	@Override
	protected boolean shouldInitAds() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// firstErrorCode from a launched screen opens the login screen and closes this one.
		// secondErrorCode is dropped, and every other code goes to the base class.
		if (resultCode == AppConfig.ErrorCodes.firstErrorCode) {
			IntentNavigator.startActivity(NavigationTarget.LoginActivity, this);
			finish();
		} else if (resultCode != AppConfig.ErrorCodes.secondErrorCode)
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_zone);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("_DialogShown")) {
				dialogShown = savedInstanceState.getBoolean("_DialogShown");
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (wordListView != null) {
			wordListView.setPaused(true);
		}
		// The slot is cleared only while it holds this instance's binder, so a later instance that
		// already took the slot keeps it.
		if (activeWordListView == wordListView) {
			activeWordListView = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		loadQuizView(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (wordListView != null) {
			// Paired with refreshIfNeeded in onResume, so the binder reloads on return only if it
			// was flagged here.
			wordListView.setNeedsRefresh();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set even when the binder is still null.
		activeWordListView = this.wordListView;
		if (wordListView != null) {
			wordListView.refreshIfNeeded();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("_DialogShown", dialogShown);
	}

	@Override
	protected void onStart() {
		super.onStart();
		loadQuizView(false);
	}

	@Override
	protected void onStop() {
		if (this.wordListView != null) {
			this.wordListView.isTaskActive();
		}
		super.onStop();
	}

	@Override
	protected String getSubtitle() {
		return getResources().getString(R.string.quiz_type_header);
	}

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.quiz_title);
	}

	public void loadQuizView(boolean immediate) {
		ListView listView = findViewById(R.id.list_view_word_lists);
		ProgressBar loadProgressBar = findViewById(R.id.myzone_load_progress_bar);
		mainLayout = (LinearLayout) findViewById(R.id.activity_main_layout);

		// A guest user is asked to log in once per screen
		if (!ApplicationData.getInstance().getUserDetails().isLoggedInUser()
				&& !dialogShown) {
			Intent intent = new Intent(this, LoginDialogActivity.class);
			intent.putExtra("LOGIN_POPUP_INTENT_HEADER_TEXT",
					getString(R.string.LoginPopupMyZone));

			// A deep link that arrived with this screen is passed on to the login dialog, so it
			// can still be followed after login.
			if (getIntent().hasExtra(
					"EXTRA_NAVIGATE_TO_DEEP_LINK_AFTER_LOGIN")) {
				intent.putExtra(
						"EXTRA_NAVIGATE_TO_DEEP_LINK_AFTER_LOGIN",
						getIntent().getExtras().getString(
								"EXTRA_NAVIGATE_TO_DEEP_LINK_AFTER_LOGIN"));
			}
			IntentNavigator.NavigationResult result = IntentNavigator
					.buildNavigationResult(
							NavigationTarget.LoginDialogActivity, this, intent,
							null, 0, false, null, null);

			result.useActivityResult = true;
			// The request code is fixed at 2222. onActivityResult acts only on the result code.
			result.requestCode = 2222;

			IntentNavigator.launchResult(this, result);
			dialogShown = true;
		}
		// Each call builds a new binder, and the field and later lifecycle calls use only the
		// newest one.
		this.wordListView = new WordListsViewBinder(this, mainLayout,
				loadProgressBar, true, false, true, null);
		this.wordListView.listView = listView;
		this.wordListView.contentLayout = (LinearLayout) findViewById(R.id.list_root_view);
		// immediate is false from onStart and onNewIntent, and true from reloadView.
		if (!isLoadingShown()) {
			wordListView.startLoader(immediate);
		}
	}

	public void reloadView() {
		WordListsViewBinder previous = this.wordListView;
		loadQuizView(true);
		// The static slot follows the rebuild only if it still held the binder being replaced, so
		// a binder of another instance resumed in between is left alone.
		if (activeWordListView == previous) {
			activeWordListView = this.wordListView;
		}
	}
}
