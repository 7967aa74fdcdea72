/*
 * Runs a multiple-choice quiz for the list id in the launch intent's "lstid" extra. The quiz model
 * is restored from the saved bundle or read lazily from the intent's EXTRA_QUIZ_ITEMS parcel. It
 * is handed, with the fragment manager and main layout, to a MultiChoiceController that does the
 * quiz work. The QuizListView and QuizMarker methods forward to that controller or cache the
 * model. Back presses, lifecycle events and state saving go through the controller too.
 */
package com.weltevex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.utilities.Utilities;
import com.weltevex.views.MultiChoiceController;

import app.config.AppConfig;
import app.quiz.view.QuizListView;
import app.quiz.view.QuizMarker;

import app.R;

import java.util.ArrayList;

public class MultiChoiceActivity extends BaseActivity implements QuizListView, QuizMarker {

	private MultiChoiceController multiChoiceController;
	/**
	 * Cached quiz model; null means the next getQuizListItemsModel call reads it from the current
	 * intent, and showItems replaces it.
	 */
	private QuizListItemsModel quizItems;
	
	private void setupQuizFragment(Bundle savedInstanceState) {
		// getExtras() must be non-null here, so the activity must be started with its extras. The
		// teaser flag depends only on whether the key is present.
		int quizListId = getIntent().getExtras().getInt("lstid");
		boolean fromQQTeaser = getIntent().getExtras().containsKey("EXTREA_CALLED_FROM_QUICK_QUIZ_TEASER");
		// The last boolean tells the controller whether saved state exists; onCreate applies that
		// state separately through restoreState.
		multiChoiceController = new MultiChoiceController(getSupportFragmentManager(), quizListId, this, null, (LinearLayout)mainLayout, getQuizListItemsModel(), this, savedInstanceState != null,fromQQTeaser, adManager);
	}

	@Override
	protected String getAnalyticsCategory() {
		// Quick-quiz lists are tested first, so a list that is both quick-quiz and learn-words
		// reports "QuickQuiz".
		return getQuizListItemsModel().ListsMetaData.isQuickQuizList() ? "QuickQuiz" : (getQuizListItemsModel().ListsMetaData.isLearnWordsList() ? "Vocabulary Builder" : "Game");
	}

	@Override
	protected ArrayList<Runnable> getUnloadRunnables() {
		ArrayList<Runnable> list = super.getUnloadRunnables();
		list.addAll(multiChoiceController.getPendingActions());
		return list;
	}

	@Override
	protected void onLoadComplete() {
	}

	@Override
	protected void onDialogsDismissed() {
		// Finishing with firstErrorCode makes HomeActivity.onActivityResult drop this result
		// instead of passing it to its base class.
		setResult(AppConfig.ErrorCodes.firstErrorCode);
		finish();
	}
	
	@Override
	public void refreshList() {
		multiChoiceController.finishQuiz();
	}
	
	@Override
	public boolean hasMoreItems() {
		return true;
	}
	
	@Override
	public void showContent() {
		multiChoiceController.showContent();
	}
	
	@Override
	public void showItems(QuizListItemsModel model) {
		quizItems = model;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Either AppConfig error code ends handling here, as in HomeActivity.
		if (resultCode == AppConfig.ErrorCodes.firstErrorCode || resultCode == AppConfig.ErrorCodes.secondErrorCode) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back leaves the screen only when the controller confirms the exit.
		if (multiChoiceController.confirmExit()) {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_choice);
		if (savedInstanceState != null) {
			// The model is restored before setupQuizFragment, so the controller receives the saved
			// model rather than one read from the intent.
			quizItems = Utilities.ParcelHelper.fromBundle(savedInstanceState, "quizListItemsModel", QuizListItemsModel.CREATOR);
		}
		// mainLayout must be set before setupQuizFragment, which passes it to the controller as a
		// LinearLayout.
		mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		setupQuizFragment(savedInstanceState);
		if (savedInstanceState != null) {
			// Runs only after setupQuizFragment has built the controller that receives the state.
			multiChoiceController.restoreState(savedInstanceState);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null checks in the lifecycle methods cover a controller that setupQuizFragment has
		// not yet built.
		if (multiChoiceController != null) {
			multiChoiceController.close();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The controller is rebuilt for the new intent's list without saved state, and the titles
		// are updated. The cached quiz model is dropped so that the new list's is read.
		setIntent(intent);
		quizItems = null;
		setupQuizFragment(null);
		setNavigationTitles(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (multiChoiceController != null) {
			multiChoiceController.onPause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (multiChoiceController != null) {
			multiChoiceController.onLoginReturn();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		multiChoiceController.saveState(outState);
		// Saved under "quizListItemsModel", the key onCreate reads back. The getter also loads the
		// model from the intent if it was never cached.
		Utilities.ParcelHelper.putInBundle(outState, "quizListItemsModel", getQuizListItemsModel());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		if (multiChoiceController != null) {
			multiChoiceController.isReady();
		}
		super.onStop();
	}

	@Override
	protected String getSubtitle() {
		return getQuizListItemsModel().ListsMetaData.getName(true);
	}

	@Override
	protected String getTitleText() {
		return getQuizListItemsModel().ListsMetaData.isQuickQuizList() ? getString(R.string.quick_quiz_title) : getResources().getString(R.string.multi_choice_title);
	}
	
	@Override
	public void showLoadError() {
		multiChoiceController.showLoadError();
	}
	
	@Override
	protected boolean hasNativeAdBanner() {
		return true;
	}
	
	public QuizListItemsModel getQuizListItemsModel() {
		// The model is read from the intent's extras on first use and cached. For example, after
		// onNewIntent clears the cache, the next call reads the new intent's model.
		if (quizItems == null) {
			quizItems = Utilities.ParcelHelper.fromBundle(getIntent().getExtras(), "EXTRA_QUIZ_ITEMS", QuizListItemsModel.CREATOR);
		}
		return quizItems;
	}
}
