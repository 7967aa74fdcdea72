/*
 * Runs the home screen. onCreate counts app loads in shared preferences, checks Play services,
 * schedules reminders, preloads an interstitial ad and starts a consent-information request. Its
 * success path calls showConsentForm, which hands the loaded form to
 * HomeActivity$ConsentFormLoadListener. onResume builds the HomeView once per instance and clears
 * the four text views. It then may show the login popup, the upgrade dialog and the what's-new
 * dialog, and may handle a view intent. The login popup is offered at most once per instance and
 * never on a recreated one.
 */
package com.weltevex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.activities.LoginDialogActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.AnalyticsHelper;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.BootReceiver;
import com.elmerel.common.modules.BottomSectionManager;
import com.elmerel.common.modules.InterstitialAdManager;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.modules.LoginHelper;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;
import com.weltevex.views.HomeView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import app.config.AppConfig;
import app.config.NavigationTarget;
import app.dialogs.BetaUpgradeDialog;
import app.dialogs.WhatsNewDialog;

import app.R;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;

public class HomeActivity extends BaseActivity
{
	private static String TAG2 = "HomeActivity";
	HomeView homeView;
	/**
	 * Guards initHomeView so a HomeView is built only on the first onResume after onCreate, which
	 * resets this to false.
	 */
	private boolean homeViewCreated = false;
	/**
	 * Cleared after the first check in showLoginPopupIfNeeded and on any restored instance, so the
	 * popup is considered at most once per instance.
	 */
	private boolean loginPopupAllowed = true;
	/**
	 * Set when the login popup is launched; while true, onResume skips the popup check. It is
	 * saved and restored under "_DialogShown".
	 */
	private boolean dialogShown = false;
	/**
	 * Keeps an ACTION_VIEW launch intent from being handled again on later resumes, since
	 * getIntent keeps returning the same intent.
	 */
	private boolean viewIntentHandled = false;
	
	/**
	 * Logs the error code together with a readable name taken from AppConfig.connectionResultNames
	 * when the code is below the table's length, otherwise "CodeUnavailable". It then shows the
	 * library's error dialog with request code 9000. onCreate catches and logs any exception
	 * thrown here.
	 */
	private void checkGooglePlayServices() {
		
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (errorCode != ConnectionResult.SUCCESS) {
			String error = "CodeUnavailable";
			if(errorCode < AppConfig.connectionResultNames.length) {
				error = AppConfig.connectionResultNames[errorCode];
			}
			Log.e(TAG2, "Google play services unavailable. Error code='" + errorCode + "'. Code Name='" + error + "'");
			GooglePlayServicesUtil.getErrorDialog(errorCode, this, 9000).show();
		}
		
	}
	
	/**
	 * Empties the title, description, details and summary text views; initHomeView calls this
	 * before every HomeView refresh.
	 */
	private void clearTextViews() {
		TextView textView = (TextView) findViewById(R.id.home_title_text);
		textView.setText("");
		textView = (TextView) findViewById(R.id.home_description_text);
		textView.setText("");
		textView = (TextView) findViewById(R.id.home_details_text);
		textView.setText("");
		textView = (TextView) findViewById(R.id.home_summary_text);
		textView.setText("");
	}
	
	private void showLoginPopupIfNeeded() {
		// The popup counter defaults to 0 when never stored. With a server limit of 3, for
		// example, the popup may appear while the counter is 0, 1 or 2, and never after three
		// showings.
		int loadCounter = SharedPrefsHelper.getIntOrDefault("PREF_POP_UP_LOAD_COUNTER_KEY", 0);
		
		// Every condition must hold: no login running, no logged-in user, the popup still allowed
		// for this instance, the app-load counter (incremented in onCreate) not equal to 1, a
		// network connection, the popup counter under the server limit, and no loading indicator
		// shown.
		if(!LoginHelper.isLoginInProgress() && !ApplicationData.getInstance().getUserDetails().isLoggedInUser() && 
			loginPopupAllowed && 
			(SharedPrefsHelper.getInt("PREF_APP_LOAD_COUNTER_KEY") != 1) && Utilities.isConnected() && 
			loadCounter < BritannicaAppliction.getInstance().serverSettings.Config_Stop_Login_Startup_Popup_After_x_Times &&
			!isLoadingShown()) {
			// Incremented before launching, so each shown popup counts toward the server limit.
			SharedPrefsHelper.incrementInt("PREF_POP_UP_LOAD_COUNTER_KEY");
			Intent intent = new Intent(this, LoginDialogActivity.class);
			intent.putExtra("LOGIN_POPUP_INTENT_HEADER_TEXT", getString(R.string.login_popup_header));
			IntentNavigator.startActivityWithIntent(NavigationTarget.LoginDialogActivity, this, intent);
			dialogShown = true;
		}
		
		// Cleared whether or not the popup was shown, so later resumes of this instance skip it.
		loginPopupAllowed = false;
	}
	
	@Override
	protected String getAnalyticsCategory() {
		return AnalyticsTracker.ScreenNames.homeScreen;
	}

	@Override
	protected void initBottomPanel() {
		LayoutInflater inflater = getLayoutInflater();
		bottomPanelManager = new BottomSectionManager(this, mainLayout, inflater);
	}

	@Override
	protected void onDrawerOpened() {
		homeView.onDetach();
	}

	@Override
	protected ArrayList<Runnable> getUnloadRunnables() {
		ArrayList<Runnable> list = super.getUnloadRunnables();
		list.addAll(homeView.getPendingTasks());
		return list;
	}

	@Override
	protected void onLoadComplete() {
		// homeView stays null until the first onResume, so the content panel is hidden only once
		// the view exists.
		if (homeView != null) {
			homeView.hideContentPanel();
		}
	}

	@Override
	protected boolean hasDrawer() {
		return true;
	}

	@Override
	protected boolean hasShadowLine() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// Results carrying either AppConfig error code stop here and never reach the base class.
		// MultiChoiceActivity, for instance, sets firstErrorCode as its result when its dialogs
		// are dismissed.
		if (resultCode == AppConfig.ErrorCodes.firstErrorCode || resultCode == AppConfig.ErrorCodes.secondErrorCode) {
			return;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		Log.d("HomeActivity", "onCreate");
		
		// A non-null bundle means the activity is being recreated. The saved popup flag is
		// restored, and the login popup is not offered again.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("_DialogShown")) {
				dialogShown = savedInstanceState.getBoolean("_DialogShown");
			}
			loginPopupAllowed = false;
		}
		
		// Counted before onResume reads this counter in showLoginPopupIfNeeded.
		SharedPrefsHelper.incrementInt("PREF_APP_LOAD_COUNTER_KEY");
		// An exception from the Play services check is only logged, so the rest of startup still
		// runs.
		try{
		checkGooglePlayServices();
		}catch(Exception ex)
		{ Log.d(TAG2,"Exception on onCreate. exception='" + ex.toString() + "'");
		}
		homeViewCreated = false;
		
		Utilities.initActivity(this);
		
		BootReceiver.scheduleReminders(this, false);
		BootReceiver.setEnabled(this, true);
		
		AnalyticsHelper.syncTopics();
		
		//Load interstitial ad
		InterstitialAdManager adManager = InterstitialAdManager.getInstance(this);
		adManager.preloadAd();
		
		// Consent is requested last; its callbacks arrive asynchronously and may show the form
		// after onResume has run.
		requestConsentInfo();
	}

	@Override
	public void onDestroy()
	{
		homeView.unregister();
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(TAG2,"onPause");
	}

	@Override
	protected void onResume()
	{
		((LinearLayout) findViewById(R.id.main_layout)).setBackgroundResource(R.drawable.home_background);
		// The view is built before super.onResume, so it exists for the base class resume and for
		// submitSearch below.
		initHomeView();
		Log.d("HomeActivity", "onResume");
		super.onResume();
		// Passing 0, 0 turns off the transition animation.
		overridePendingTransition(0, 0);
		if (!dialogShown) {
			showLoginPopupIfNeeded();
		}
		homeView.submitSearch();
		
		// forced or beta upgrade, as the server settings ask
		BetaUpgradeDialog.showIfNeeded(this);
		
		//Whats new dialog
		String preferenceStoreVersion = WhatsNewDialog.shownVersionKey;
		int userVersionCode = Utilities.getVersionCode(this);
		int storeVersionCode = SharedPrefsHelper.getIntOrDefault(preferenceStoreVersion, 0);
		// The stored shown-version defaults to 0, so with nothing stored the dialog appears for
		// any positive version code. For example, installed 42 against stored 0 shows it, while
		// stored 42 does not.
		if (storeVersionCode < userVersionCode) {
			WhatsNewDialog.showWhatsNew(this);
		}
		
		if (!viewIntentHandled && Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Utilities.handleViewIntent(this);
			viewIntentHandled = true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("_DialogShown", dialogShown);
	}

	@Override
	protected void onStart()
	{
		Log.d("HomeActivity", "onStart");
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// homeView may not exist if onResume never ran, hence the null check.
		if (homeView != null)
		{
			homeView.isReady();
		}
		Log.d(TAG2,"onStop");
	}

	@Override
	protected String getSubtitle()
	{
		return "";
	}

	@Override
	protected String getTitleText()
	{
		return getResources().getString(R.string.home_title);
	}

	/**
	 * When the overlay view is not visible, the search item is pinned to the action bar. When it
	 * is visible, the search item is hidden and the info item is shown and pinned instead. In both
	 * cases the search view is hidden and loses focus.
	 */
	@Override
	protected void initMenu(Menu menu) {
		super.initMenu(menu);
		
		MenuItem item;
		
		View overView = findViewById(R.id.overlay_view);
		if (overView.getVisibility() != View.VISIBLE) {
			item = searchMenuItem;
		} else {
			searchMenuItem.setVisible(false);
			searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			infoMenuItem.setVisible(true);
			item = infoMenuItem;
		}
		
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		searchView.setVisibility(View.GONE);
		searchView.clearFocus();
		
	}
	
	/**
	 * Loads a consent form and passes it to HomeActivity$ConsentFormLoadListener, whose dismiss
	 * callback calls this method again. Load failures are ignored.
	 */
	public void showConsentForm(ConsentInformation convertInformation) {
		UserMessagingPlatform.loadConsentForm(this, new HomeActivity$ConsentFormLoadListener(this, convertInformation),
				new UserMessagingPlatform.OnConsentFormLoadFailureListener() {

					@Override
					public void onConsentFormLoadFailure(FormError formError) {
					}

				}
		);
	}
	
	/**
	 * Builds request parameters that mark the user as not under the age of consent, then refreshes
	 * the consent information. On success a form is loaded only if one is available; failures are
	 * only logged.
	 */
	private void requestConsentInfo() {
		Log.d(TAG2, "EuropeanDialogStart");
		ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();
		
		builder.setTagForUnderAgeOfConsent(false);
		
		ConsentRequestParameters parameters = builder.build();
		
		final ConsentInformation convertInformation = UserMessagingPlatform.getConsentInformation(this);
		
		// Consent info is refreshed on every onCreate; the stored consent state is kept.
		convertInformation.requestConsentInfoUpdate(this, parameters,
				new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
					@Override
					public void onConsentInfoUpdateSuccess() {
						if (convertInformation.isConsentFormAvailable()) {
							Log.i(TAG2, "onConsentInfoUpdateSuccess");
							showConsentForm(convertInformation);
						}
						
					}
				}, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
					@Override
					public void onConsentInfoUpdateFailure(FormError error) {
						Log.i(TAG2, "OnConsentInfoUpdateFailureListener: " + error.getMessage());
					}
				});
	}
	
	@Override
	protected String getScreenName() {
		return AnalyticsTracker.ScreenNames.homeScreen;
	}

	/**
	 * Builds the HomeView over the content child once per instance, passing the inherited
	 * adManager. On every call it then clears the text views and refreshes the view.
	 */
	protected void initHomeView() {
		
		if (!homeViewCreated) {
			homeView = new HomeView(this, getContentChild(), adManager);
			homeViewCreated = true;
		}
		
		clearTextViews();
		homeView.refresh();
	}
	
}
