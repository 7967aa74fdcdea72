/*
 * Shows one quiz word list in three fragment tabs (question, flashcard and list), hosted in a
 * TabHost driven by FragmentTabManager. The list model is looked up in ApplicationData's shared
 * map by the EXTRA_WORDS_LIST id; without it the screen finishes and opens home. initTabs picks
 * the start tab from the teaser flag, the tab extra or saved state, and may show a one-time
 * preview dialog for each list kind. Most QuizListView calls are forwarded to the question
 * fragment, found by its tab tag. Registration values live on the task fragment, and result
 * listeners and clients come from the first fragment that supplies one.
 */
package com.weltevex.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.config.AppConfig;
import app.config.NavigationTarget;
import app.contracts.Observer2;
import app.contracts.Presenter;
import app.dialogs.MessageDialog;
import app.account.ui.RegistrationFragment;
import app.account.ui.TaskFragment;
import app.fragments.QuizChoiceFragment;
import app.fragments.QuizListFragment;
import app.fragments.QuizPagerFragment;
import app.quiz2.QuizListPresenter;
import app.quiz.view.QuizListView;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.activities.BaseFacebookActivity;
import com.elmerel.common.activities.RegistrationActivity;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.BaseFragment;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.modules.LevelNames;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.FragmentTabManager;
import com.elmerel.common.utilities.Utilities;
import com.elmerel.common.views.LoginOptionsView;

import app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class QuizTabActivity extends BaseActivity implements QuizListView,
		RegistrationFragment.RegistrationHost {
	/**
	 * Cached result of getListModel, filled lazily from the shared map.
	 */
	private QuizListItemsModel	listModel;
	TabHost						tabHost;
	FragmentTabManager			tabManager;

	/**
	 * Model written to the instance state. It is set by showItems or restored in onCreate, and
	 * otherwise read from the EXTRA_QUIZ_ITEMS intent extra.
	 */
	private QuizListItemsModel	savedListModel;

	/**
	 * Task fragment type for this screen. On destroy it unregisters the login observer registrar
	 * if one was set.
	 */
	public static class QuizTabHolder
			extends
				LoginOptionsView.ScreenState {
		public QuizListPresenter.LoginObserverRegistrar	cleaner;

		@Override
		public void onDestroy() {
			super.onDestroy();
			if (cleaner != null)
				cleaner.unregister();
		}
	}

	/**
	 * Starts true and is set by checkFirstTimePreview during initTabs. While it is true,
	 * showTab(0) does not reset the question controller.
	 */
	public boolean	previewDialogVisible	= true;

	public BaseFacebookActivity.ResultResolver itemFinder = new BaseFacebookActivity.ResultResolver() {
		@Override
		public Observer2 createClient(final TaskFragment caller,
				long screenId) {
			List<Fragment> fragments = QuizTabActivity.this
					.getSupportFragmentManager().getFragments();
			// Fragments are asked in fragment manager order, and the first non-null client wins.
			// Fragments without a screen tracker are skipped, and the default resolver answers
			// when none does.
			for (Fragment fragment : fragments) {
				if (fragment instanceof BaseFragment) {
					BaseFragment baseFragment = (BaseFragment) fragment;
					if (baseFragment.getScreenTracker() != null) {
						Observer2 client = baseFragment.getScreenTracker()
								.createClient(caller, screenId);
						if (client != null)
							return client;
					}
				}
			}
			return super.createClient(caller, screenId);
		}
	};

	private int resolveTabIndex(Bundle savedInstanceState, int defaultTab) {
		int tabIdx = defaultTab;
		String tab = getTabIntentExtra();

		// The string "null" marks an absent extra, so defaultTab is kept, and unknown tags keep it
		// too. Example: "FlashcardView" gives 1. The indexes match the order of the addTab calls
		// in setupTabs.
		if (!tab.equals("null")) {
			if (tab.equals("VocabBuilderQuestionQuestion"))
				tabIdx = 0;
			else if (tab.equals("FlashcardView"))
				tabIdx = 1;
			else if (tab.equals("ListTabview"))
				tabIdx = 2;
		}
		return tabIdx;
	}

	private void showTabsOrPreview(Intent intent, Bundle savedInstanceState) {
		checkFirstTimePreview(intent, savedInstanceState);
		// While the preview is shown, the tab host is not made visible here.
		if (previewDialogVisible) {
			showPreviewDialog(getSubtitle());
		} else {
			tabHost.setVisibility(View.VISIBLE);
		}
	}

	private void checkFirstTimePreview(Intent intent, Bundle savedInstanceState) {
		String prefKey = "";

		// Screens opened from a teaser never show the preview. getExtras must not return null
		// here.
		if (intent.getExtras().containsKey("EXTREA_CALLED_FROM_TEASER")) {
			previewDialogVisible = false;
			return;
		}

		if (savedInstanceState != null) {
			// A rebuilt screen restores the flag saved in onSaveInstanceState.
			previewDialogVisible = savedInstanceState
					.getBoolean("previewDialogIsVisble");
		} else {
			previewDialogVisible = false;

			// Private and public lists each have their own first-time key, which reads as true
			// when it was never written. Example: on the first private list, the key is missing,
			// so the preview is shown and the key is set to false. The next private list returns
			// early with the flag false.
			if (getListModel().isPrivateList) {
				prefKey = "PREF_FIRST_TIME_IN_PRIVATE_LIST";
				if (!SharedPrefsHelper.getBooleanOrDefault(prefKey, true))
					return;
			} else {
				prefKey = "PREF_FIRST_TIME_IN_PUBLIC_LIST";
				if (!SharedPrefsHelper.getBooleanOrDefault(prefKey, true))
					return;
			}

			previewDialogVisible = true;

			SharedPrefsHelper.putBoolean(prefKey, false);
		}
	}

	private void showPreviewDialog(String listTitleSubtitle) {
		androidx.fragment.app.FragmentTransaction fragTrans = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			fragTrans.remove(prev);
		}
		fragTrans.addToBackStack(null);

		View.OnClickListener onCloseListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closing only clears the flag. onSaveInstanceState then records it, so a rebuilt
				// screen shows the tabs instead of the preview.
				previewDialogVisible = false;
			}
		};

		MessageDialog.ButtonAction positiveButton = new MessageDialog.ButtonAction( onCloseListener,
				getString(R.string.CloseButton));
		MessageDialog newFragment = new MessageDialog(
				QuizTabActivity.this,
				null,
				getString(R.string.DemoPrivateListWarnMsg),
				getString(R.string.FlashcardQuestionViewPreviewModeHeader),
				null, new MessageDialog.ButtonAction[]{positiveButton});

		newFragment.show();
	}

	private void addTab(Resources res, Class<?> clss, String id, int title,
			int subTitle) {
		// Each tab gets its own inflated indicator, and id is the tag later passed to
		// tabManager.getFragment.
		ViewGroup indicator = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.tab_view_layout, null, false);
		((TextView) indicator.findViewById(R.id.tv_tab_header))
				.setText(title);
		((TextView) indicator.findViewById(R.id.tv_tab_subtext))
				.setText(subTitle);
		tabManager.addTab(tabHost.newTabSpec(id).setIndicator(indicator),
				clss, null);
	}

	private int setupTabs(Resources res, Bundle savedInstanceState) {
		int selectedIndex = 0;
		// getBoolean yields false when the teaser extra is absent, so the tab extra decides.
		if (getIntent()
				.getExtras()
				.getBoolean(
						"EXTREA_CALLED_FROM_TEASER")) {
			selectedIndex = 0;
		} else {
			selectedIndex = resolveTabIndex(savedInstanceState, 0);
		}
		// The event uses the same category split as getAnalyticsCategory, plus the tab tag of the
		// chosen index.
		AnalyticsTracker
				.sendEvent(
						getListModel().isPrivateList ? "MyZoneQuiz"
								: "Vocabulary Builder",
						AnalyticsTracker.EventNames.quizLoadedWithTabAction,
						tabTagFor(selectedIndex));
		ViewGroup vLayout = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.tab_view_layout, null, false);

		addTab(res, QuizChoiceFragment.class,
				"VocabBuilderQuestionQuestion",
				R.string.quiz_tab_question_title, R.string.quiz_tab_question_subtitle);
		addTab(res, QuizPagerFragment.class,
				"FlashcardView",
				R.string.quiz_tab_flashcard_title, R.string.quiz_tab_flashcard_subtitle);
		addTab(res, QuizListFragment.class, "ListTabview",
				R.string.quiz_tab_list_title, R.string.quiz_tab_list_subtitle);

		return selectedIndex;
	}

	private String tabTagFor(int selectedIndex) {
		// Inverse of resolveTabIndex; any other index gives an empty tag.
		switch (selectedIndex) {
			case 0 :
				return "VocabBuilderQuestionQuestion";
			case 1 :
				return "FlashcardView";
			case 2 :
				return "ListTabview";
			default :
				return "";
		}
	}

	private String getTabIntentExtra() {
		Object tab = getIntent().getExtras().get(
				"QUIZ_TABS_ACTIVITY_OPENED_WITH_TAB_INTENT");
		String tabStr = "null";
		if (tab != null) {
			tabStr = tab.toString();
		}
		return tabStr;
	}

	void initTabs(final Bundle savedInstanceState) {
		// setup must run before any tab is added.
		tabHost.setup();
		tabManager = new FragmentTabManager(this, tabHost,
				R.id.view_pager_quiz_tabs, getListModel().isPrivateList,
				adManager);
		// Cleared again in onResume.
		tabManager.initialSelection = true;
		int selectedIndex = setupTabs(getResources(), savedInstanceState);

		// A saved tab index overrides the one chosen from the intent.
		int savedIndex = savedInstanceState != null
				? savedInstanceState.getInt("tab")
				: selectedIndex;
		// This runs before checkFirstTimePreview, so previewDialogVisible still holds its initial
		// true, and this first selection does not reset the question controller.
		selectTab(savedIndex);

		showTabsOrPreview(getIntent(), savedInstanceState);
		tabHost.getTabWidget().setShowDividers(0);
	}

	@Override
	protected String getAnalyticsCategory() {
		// Null when no model is found.
		if (getListModel() != null)
			return getListModel().isPrivateList ? "MyZoneQuiz"
					: "Vocabulary Builder";

		return null;
	}

	public void changeTab(final int itemIndex, boolean useTransition) {
		// -999 means there is no card to select, as passed by selectTab.
		if (itemIndex != -999) {
			Log.d("changeTab", String.valueOf(itemIndex));
			final QuizPagerFragment fragment = (QuizPagerFragment) tabManager
					.getFragment("FlashcardView");
			final int currentIndex = fragment.getSelectedPosition();
			// The pager only moves back. Example: with the flashcard pager at 5, index 3 is
			// selected and 7 is ignored.
			if (itemIndex >= 0 && itemIndex < currentIndex) {
				fragment.selectPage(itemIndex, useTransition);
			}
		}
	}

	public void setFlashcardIndex(int selectedPosition, boolean animate) {
		QuizPagerFragment fragment = (QuizPagerFragment) tabManager
				.getFragment("FlashcardView");
		fragment.scrollToPage(selectedPosition, animate);
	}

	@Override
	public Presenter getRequestListener(int receiverId) {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		// The first fragment that returns a listener wins; otherwise the base class answers.
		for (Fragment fragment : fragments) {
			if (fragment instanceof BaseFragment) {
				Presenter resultListener = ((BaseFragment) fragment)
						.getResultListener(receiverId);
				if (resultListener != null)
					return resultListener;
			}
		}
		return super.getRequestListener(receiverId);
	}

	@Override
	public BaseFacebookActivity.ResultResolver createResultProvider() {
		return itemFinder;
	}

	@Override
	protected Class<? extends TaskFragment> getTaskFragmentClass() {
		return QuizTabHolder.class;
	}

	@Override
	protected ArrayList<Runnable> getUnloadRunnables() {
		ArrayList<Runnable> runnablesList = super.getUnloadRunnables();
		// If the question fragment is missing or of another type, the exception is logged and only
		// the base class runnables are returned.
		try {
			final QuizChoiceFragment fragment = (QuizChoiceFragment) tabManager
					.getFragment("VocabBuilderQuestionQuestion");
			runnablesList.addAll(fragment.getPendingRunnables());
		} catch (Exception e) {
			Log.d("Some tag", Log.getStackTraceString(e));
		}
		return runnablesList;
	}

	@Override
	public void refreshScreen() {
	}

	@Override
	protected void onLoadComplete() {
	}

	@Override
	protected void onDialogsDismissed() {
		// The caller receives firstErrorCode and this screen closes.
		setResult(AppConfig.ErrorCodes.firstErrorCode);
		finish();
	}

	@Override
	public String getErrorMessage() {
		// Registration values are kept on the task fragment as a
		// RegistrationActivity.RegistrationState. getErrorMessage and setErrorMessage share its
		// pendingEmail field, and canRegister and setProgressVisible share registrationInProgress.
		return ((RegistrationActivity.RegistrationState) getTaskFragment()).pendingEmail;
	}

	@Override
	public void refreshList() {
		final QuizChoiceFragment fragment = (QuizChoiceFragment) tabManager
				.getFragment("VocabBuilderQuestionQuestion");
		fragment.refreshList();
	}

	@Override
	public boolean canRegister() {
		return ((RegistrationActivity.RegistrationState) getTaskFragment()).registrationInProgress;
	}

	@Override
	public boolean hasMoreItems() {
		// True only while the question tab, index 0, is current.
		return tabHost.getCurrentTab() == 0;
	}

	@Override
	public void showContent() {
		final QuizChoiceFragment fragment = (QuizChoiceFragment) tabManager
				.getFragment("VocabBuilderQuestionQuestion");
		fragment.showContent();
	}

	@Override
	public void showItems(QuizListItemsModel model) {
		// Only stored here; onSaveInstanceState writes it into the bundle.
		this.savedListModel = model;
	}

	@Override
	protected boolean hasShadowLine() {
		return false;
	}

	@Override
	public void setErrorMessage(String message) {
		((RegistrationActivity.RegistrationState) getTaskFragment()).pendingEmail = message;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// firstErrorCode from a child screen is passed on to this screen's caller with an empty
		// intent, and this screen closes.
		if (resultCode == AppConfig.ErrorCodes.firstErrorCode) {
			Intent newIntent = new Intent();
			setResult(AppConfig.ErrorCodes.firstErrorCode, newIntent);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		final QuizChoiceFragment fragment = (QuizChoiceFragment) tabManager
				.getFragment("VocabBuilderQuestionQuestion");
		// Back is ignored until the question fragment reports the quiz complete.
		if (fragment.isQuizComplete()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a model nothing else is set up, and the method returns before the layout is set.
		if (getListModel() == null) {
			finish();
			IntentNavigator.startActivity(NavigationTarget.HomeActivity, this);
			return;
		}
		setContentView(R.layout.activity_quiz_tabs);

		if (savedInstanceState != null) {
			// Restores the model saved in onSaveInstanceState.
			savedListModel = Utilities.ParcelHelper
					.fromBundle(savedInstanceState,
							"quizListItemsModel",
							QuizListItemsModel.CREATOR);
		}

		// Must be found before initTabs, which uses it throughout.
		tabHost = (TabHost) findViewById(android.R.id.tabhost);

		initTabs(savedInstanceState);

		// A toast warning is shown when the screen is opened from the translation teaser.
		if (getIntent().getExtras().containsKey(
				"EXTREA_CALLED_FROM_MY_TRANSLATION_TEASER")) {
			Utilities.showToast(this,
					getString(R.string.TranslationFavouriteWarnMsg),
					Toast.LENGTH_LONG);
		}
	}

	@Override
	protected void onDestroy() {
		if (getListModel() != null && isFinishing()) {
			// Once the screen is left for good, the model is removed from the shared map by ID. A
			// screen rebuilt after a rotation still finds it.
			ApplicationData.getInstance().CurrentQuizListItemsModel
					.remove(getListModel().ID);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After the first resume, tab selections are no longer treated as the initial one.
		tabManager.initialSelection = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		QuizChoiceFragment fragment = ((QuizChoiceFragment) tabManager
				.getFragment("VocabBuilderQuestionQuestion"));
		// The question fragment writes its state into the same bundle before the activity's own
		// keys go in.
		fragment.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
		// Both values are read back in initTabs and checkFirstTimePreview.
		outState.putInt("tab", tabHost.getCurrentTab());
		outState.putBoolean("previewDialogIsVisble", previewDialogVisible);

		Utilities.ParcelHelper.putInBundle(outState,
				"quizListItemsModel", getSavedListModel());
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("onNewIntent", "QuizTabActivityInstance null");
	}

	@Override
	protected String getSubtitle() {
		WordListsMetaDataModel meta = getListModel().ListsMetaData;
		String type = meta.type;
		// Public lists with a type get a localized category prefix, as in "<category>, <name>".
		// Private lists, or lists without a type, show only the name.
		String sub = !meta.isPrivateList() && !Utilities.isNullOrEmpty(type)
				? LevelNames.getLocalizedCategory(this, type, "system") + ", "
				: "";
		sub += meta.getName(true);
		return sub;
	}

	@Override
	public void setProgressVisible(boolean visible) {
		((RegistrationActivity.RegistrationState) getTaskFragment()).registrationInProgress = visible;
	}

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.word_lists_title);
	}

	@Override
	public void showLoadError() {
		QuizChoiceFragment fragment = (QuizChoiceFragment) tabManager
				.getFragment("VocabBuilderQuestionQuestion");
		fragment.showLoadError();
	}

	public void selectTab(int idx) {
		this.showTab(idx, -999, false);
	}

	public void showTab(int tab, int index, boolean currentCard) {
		tabHost.setCurrentTab(tab);
		// The flashcard page is set without animation after the tab switch.
		if (currentCard)
			this.setFlashcardIndex(index, false);
		// The question controller is reset only when the preview is not showing.
		if (tab == 0 && !previewDialogVisible) {
			QuizChoiceFragment fragment = (QuizChoiceFragment) tabManager
					.getFragment("VocabBuilderQuestionQuestion");
			fragment.resetController();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Any non-null data other than the login tag goes to the base class. Null data is handled
		// as a login change.
		if (data != null && !data.equals("LOGIN_OBSERVABLE_TAG")) {
			super.update(observable, data);
			return;
		}
		updateNavigationDrawer();
		QuizListItemsModel model = this.getListModel();
		// After a login change, a private list screen closes unless its list is a teaser; public
		// lists stay open.
		if (model.isPrivateList) {
			if (model.ListsMetaData.isTeaser) {
				return;
			} else {
				this.finish();
			}
		}
	}

	public QuizListItemsModel getListModel() {
		// A failed lookup is not cached, so later calls try the map again. A missing extra looks
		// up key 0.
		if (this.listModel == null) {
			this.listModel = ApplicationData
					.getInstance().CurrentQuizListItemsModel.get(this.getIntent()
					.getIntExtra("EXTRA_WORDS_LIST", 0));
		}
		return this.listModel;
	}

	public QuizListItemsModel getSavedListModel() {
		// Falls back to the EXTRA_QUIZ_ITEMS intent extra when nothing was stored or restored.
		if (savedListModel == null) {
			Log.d("exc", "getQuizListItemsModel");
			savedListModel = Utilities.ParcelHelper.fromBundle(getIntent()
					.getExtras(), "EXTRA_QUIZ_ITEMS",
					QuizListItemsModel.CREATOR);
			Log.d("exc", "getQuizListItemsModel after");
		}
		return savedListModel;
	}
}
