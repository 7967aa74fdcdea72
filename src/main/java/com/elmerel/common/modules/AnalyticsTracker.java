/*
 * Sends app analytics events, exceptions and screen views to several sinks through static methods.
 * Every event entry point, EventBuilder via send included, ends in sendEventFull. That method
 * sends the same category, action, label, value and Dimension list to the Facebook app-events
 * logger when a current activity exists, to AnalyticsHelper, and to a Google Analytics Tracker.
 * The Tracker is one static instance built in the static initializer from the application object,
 * so the application instance must exist before this class is first touched. Exceptions and fatal
 * messages go to AnalyticsHelper.logError and as Google Analytics exception hits, while the nested
 * name classes hold the strings callers pass as categories, actions and screen names.
 */
package com.elmerel.common.modules;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.AnalyticsConfig;
import app.R;
import app.config.AppConfig;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.utilities.Utilities;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class AnalyticsTracker {
	
	/**
	 * Shared by every send method here; each one checks it for null before building a hit.
	 */
	private static Tracker tracker;
	
	/**
	 * Event names that callers pass as category or action. The fields are public, static and not
	 * final, so any code can reassign one, and every later event that uses it then carries the new
	 * text.
	 */
	public static class EventNames {
		public static String wordListAction = "WordListAction";
		public static String flashCardAction = "FlashCardAction";
		public static String multiChoiceAction = "MultiChoiceAction";
		public static String learnWordsListAction = "LearnWordsListAction";
		public static String gameWordListAction = "GameWordListAction";
		public static String dictionaryAction = "DictionaryAction";
		public static String dictionaryReverseSearch = "DictionaryReverseSearch - ";
		public static String dictionaryMachineTranslate = "DictionaryMachineTranslate";
		public static String shareTextToDictionary = "ShareTextToDictionary";
		public static String openUrlWithDictionary = "OpenUrlWithDictionary";
		public static String openUrlWithDictionarySeo = "OpenUrlWithDictionarySEO"; // for SEO tracking
		public static String userManagementAction = "UserManagmentAction";
		public static String flashCardTabChangeAction = "FlashCardTabChangeAction";
		public static String quizLoadedWithTabAction = "QuizLoadedWithTabAction";
		public static String myZoneAction = "MyZoneAction";
		public static String contactUsAction = "ContactUsAction";
		public static String registerDrupalUser = "RegisterDrupalUser"; //Register with Drupal service
		public static String registerOrLoginFacebook = "RegisterORLoginFacebook";
		public static String interstitialAdRequestFailedToLoad = "InterstitialAdRequestFailedToLoad";
		public static String shareDialog = "ShareDialog";
		public static String upgradeDialog = "UpgradeDialog";
		public static String purchaseWordsDialogButtonClick = "Purchase words dialog btn click"; 
		public static String purchaseWordsDialogShown = "Purhcase words dialog shown";
		public static String dialogViewTime = "DialogViewTime";
		public static String postGameNextQuizClick = "PostGameNextQuizClick";
		public static String wotdClick = "WOTD_Click";
		public static String quickQuizzesClick = "QuickQuizzesClick";
		public static String synonymsExpandClick = "SynonymsExpandClick";
		public static String synonymsCollapseClick = "SynonymsCollapseClick";
		public static String exampleExpandClick = "ExampleExpandClick";
		public static String exampleCollapseClick = "ExampleCollapseClick";
		public static String meaningExpandClick = "MeaningExpandClick";
		public static String meaningCollapseClick = "MeaningCollapseClick";
		public static String selectThumbnailClick = "SelectThumbnailClick";
		public static String selectCategoryArrowClick = "SelectCategoryArrowClick";
		public static String purchaseFinished = "PurchaseFinished";
		public static String upgradeWordlistDialogShown = "UpgradeWordlistDialog_shown";
		public static String upgradeWordlistDialogUpgradeClick = "UpgradeWordlistDialog_upgrade_click";
		public static String upgradeWordlistDialogSkipClick = "UpgradeWordlistDialog_skip_click";
		public static String personalWordlistSelectionUpgradeClick = "PersonalWordlistSelection_upgrade_click";
		public static String rememberTeaserAnswerClick = "RemmemberTeaserAnswerClick";
		public static String rememberTeaserShareClick = "RemmemberTeaserShareClick";
		public static String rememberTeaserFacebookLoginClick = "RemmemberTeaserFacebookLoginClick";
		public static String rememberTeaserLoginClick = "RemmemberTeaserLoginClick";
		public static String rememberTeaserRegisterClick = "RemmemberTeaserRegisterClick";
		public static String rememberTeaserRegisterComplete = "RemmemberTeaserRegisterComplete";
		public static String inGameBeginClick = "inGameBeginClick";
		public static String starPopup = "StarPopup";
		public static String shareIntoAppDialog = "ShareIntoAppDialog";
		public static String dictionaryNoResultTranslate = "DictionaryNoResultTranslate";
		public static String continueAction = "Continue";
		public static String changeTopic = "ChangeTopic";
		public static String rememberTeaserAppear = "RememberTeaserAppear";
		public static String playSoundClick = "PlaySoundClick";
		public static String addToFavoriteClick = "AddtoFavoriteClick";
		public static String removeFromFavoriteClick = "RemoveFromFavoriteClick";
		public static String synonymClick = "SynonymClick";
		public static String synonymsDetailsClick = "SynonymsDetailsClick";
		public static String vocabularyTileClick = "VocabularyTileClick";
		public static String quickQuizTileClick = "QuickQuizTileClick";
		public static String navigationDrawerItemClick = "NavigationDrawerItemClick";
		public static String navigationDrawerOpened = "NavigationDrawerOpened";
		public static String navigationDrawerClosed = "NavigationDrawerClosed";
		
		public static String rateUsDialogShown = "RateUsDialogShown";
		public static String rateUsDialogRateClick = "RateUsDialogRateClick";
		public static String rateUsDialogNotNowClick = "RateUsDialogNotNowClick";
		
		public static String multiChoiceRetakeClick = "MultiChoiceRetakeClick";
		
		public static String wotdCard = "WOTDcard";
		
		// Events that callers send and no name above gives.
		public static String CARD_DETAIL = "CardDetail";
		public static String RetakeQuickQuiz = "RetakeQuickQuiz";
		public static String DIALOG_BUTTON_CLICK = "DialogButtonClick";
		public static String DIALOG_SHOWN = "DialogShown";
		public static String LOGIN_OPTIONS = "LoginOptions";
		public static String LoginPopup = "LoginPopup";
		public static String login = "Login";
		public static String loginReturn = "LoginReturn";
		public static String registration = "Registration";
		public static String guest = "Guest";
		public static String QUIZ = "Quiz";
		public static String HOW_TO_SAY = "HowToSay";
		public static String LOOKUPS_TEASER_DICTIONARY_CLICK = "LookupsTeaserDictionaryClick";
		public static String TEASER_HINT_CLICK = "TeaserHintClick";
		public static String NAVIGATION = "Navigation";
		public static String SINGLE_WORD_SAVED_BUY_CLICK = "SingleWordSavedBuyClick";
		public static String SINGLE_WORD_SAVED_CANCEL_CLICK = "SingleWordSavedCancelClick";
		public static String SINGLE_WORD_SAVED_DIALOG_SHOWN = "SingleWordSavedDialogShown";
		public static String SOUND_DOWNLOAD_TIME = "SoundDownloadTime";
		public static String Submit = "Submit";
		public static String TRANSLATION_SHOWN = "TranslationShown";
		public static String TRANSLATION_HIDDEN = "TranslationHidden";
		public static String UserListAction = "UserListAction";
		public static String click = "Click";
		public static String listSelected = "ListSelected";
		public static String tutorialEvent = "Tutorial";
		public static String wordClickTypePrefix = "WordClick - ";
		
	}
	
	/**
	 * Names passed to sendScreenView or used as categories; like EventNames, these are mutable
	 * static fields rather than constants.
	 */
	public static class ScreenNames {
		public static String dictionary = "Dictionary";
		public static String userManagement = "UserManagment";
		public static String homeScreen = "HomeScreen";
		public static String settingsActivity = "SettingsActivity";
		public static String notifications = "Notifications";
		public static String LOGIN = "Login";
		public static String REGISTER = "Register";
		public static String Menu = "Menu";
		public static String NEWSLETTER = "Newsletter";
		public static String TEASER = "Teaser";
		public static String TEASERS = "Teasers";
		public static String TRANSLATION_RESULT = "TranslationResult";
		public static String UPGRADE_SCREEN = "UpgradeScreen";
		public static String WORD_LIST_UPGRADE = "WordListUpgrade";
		public static String dialogs = "Dialogs";
		public static String quizHeader = "QuizHeader";
		public static String resetPassword = "ResetPassword";
		public static String results = "Results";
		public static String wordClick = "WordClick";
	}
	
	/**
	 * Action strings paired with an EventNames category. Values ending in " - " read as prefixes:
	 * appending "Animals" to wordListTileClickOf gives "WordListTileClickOf - Animals".
	 */
	public static class ActionNames {
		public static String liveTileClick = "LiveTileClick";
		public static String multiChoiceNextQuestionClick = "MultiChoiceNextQuestionClick";
		public static String multiChoiceSelectCategoryClick = "MultiChoiceSelectCategoryClick";
		public static String flashCardRevealClick = "FlashCardRevealClick";				
		public static String expandClick = "ExpandClick"; 						
		public static String collapseClick = "CollapseClick";
		public static String contactUsClick = "ContactUsClick";
		public static String wordListTileClickOf = "WordListTileClickOf - ";
		public static String loginUserRegular = "LoginUserRegular";
		public static String loginUserFacebook = "LoginUserFacebook";
		public static String logoutUserRegular = "LogoutUserRegular";
		public static String logoutUserCancel = "LogoutUserCancel";
		public static String newsletterRegistration = "NewsletterRegistration";
		public static String favoriteLoginPopupClosedByUser = "FavoriteLoginPopupClosedByUser";
		public static String favoriteLoginPopupClickedRegisterThenClosedByUser = "FavoriteLoginPopupClickedRegisterThanClosedByUser";
		public static String dictionaryReverseTranslate = "DictionaryReverseTranslate - ";
		public static String dictionaryTranslate = "DictionaryTranslate";
		public static String dictionaryMachineTranslate = "DictionaryMachineTranslate - ";
		public static String query = "Query - ";

		/**
		 * Same text as query, so events sent with either field cannot be told apart by their
		 * action alone.
		 */
		public static String secondaryQuery = "Query - ";

		public static String flashCardSwipe = "FlashCardSwipe - ";
		public static String flashCardArrowClick = "FlashCardArrowClick - ";
		public static String registerDrupalEmail = "RegisterDrupalEmail- ";
		public static String registerOrLoginFacebookUserName = "RegisterORLoginFacebookUserName-"; 
		public static String multiChoiceViewQuestion = "MultiChoiceViewQuestion";
		public static String shareDialogOkClick = "ShareDialogOkClick"; 
		public static String shareDialogRemindMeLaterClick = "ShareDialogRemindMeLaterClick"; 
		public static String upgradeDialogOkClick = "UpgradeDialogOkClick"; 
		public static String multiChoiceClosed = "MultiChoiceClosed";
		public static String purchaseSuccessful = "PurchaseSuccessful";
		public static String popupLoad = "PopupLoad";
		public static String gotItClick = "GotItClick";
		public static String scrolled = "Scrolled";
		public static String wordAddedOrRemoved = "WordAddedOrRemoved";
		public static String load = "Load";
		public static String nextClick = "NextClick";
		public static String backClick = "BackClick";
		public static String closeClick = "CloseClick";
		public static String closeBeforeLastScreen = "CloseBeforeLastScreen";
		
		// Actions that callers send and no name above gives.
		public static String DETAIL = "Detail";
		public static String LINK = "Link - ";
		public static String SEND_TEXT = "SendText - ";
		public static String QUICK_QUIZ = "QuickQuiz";
		public static String ReviewAnswers = "ReviewAnswers";
		public static String STAR_TIP_DISMISSED = "Dismissed";
		public static String shown = "Shown";
		public static String clickedWordPrefix = "ClickedWord - ";
		
	}
	
	/**
	 * Event names of the dictionary screen that EventNames lacks. Like EventNames, these are plain
	 * strings, so callers can store them in String variables.
	 */
	public static class AnalyticsEventType {
		public static String SCROLL = "Scroll";
		public static String TEASER = "Teaser";
	}
	
	static {
		// Runs once, when the class is first loaded. BritannicaAppliction.getInstance() must
		// already return the application at that point, since the tracker is built from it and is
		// never reassigned afterwards.
		tracker = GoogleAnalytics.getInstance(BritannicaAppliction.getInstance()).newTracker(AnalyticsConfig.trackerId);
		// Turns on advertising-id collection for every hit this tracker sends.
		tracker.enableAdvertisingIdCollection(true);
	}
	
	/**
	 * Collects the fields of one event for send(), which reads them directly because they are
	 * package-private. value starts at the -999 no-value sentinel, so an event built without
	 * setValue carries no value, and dimensions stays null until the first addDimension.
	 */
	public static class EventBuilder {
		String category;
		String action;
		String label;
		int value = -999;
		ArrayList<Dimension> dimensions;
		
		/**
		 * Creates the list on first use and keeps insertion order. Duplicate indices are all kept.
		 * In the Facebook bundle the later one overwrites the earlier, since both map to the same
		 * getName key.
		 */
		public EventBuilder addDimension(Dimension dimension) {
			if(dimensions == null) {
				dimensions = new ArrayList<Dimension>();
			}
			this.dimensions.add(dimension);
			return this;
		}
		
		public EventBuilder setAction(String action) {
			this.action = action;
			return this;
		}
		
		public EventBuilder setCategory(String category) {
			this.category = category;
			return this;
		}
		
		public EventBuilder setLabel(String label) {
			this.label = label;
			return this;
		}
		
		/**
		 * Passing -999 is the same as never calling this, because every sink then drops the value.
		 */
		public EventBuilder setValue(int value) {
			this.value = value;
			return this;
		}
	}
	
	/**
	 * Pairs a numeric custom-dimension index with its value. Google Analytics receives the index
	 * itself, while the bundle-based sinks receive the text from getName as the key.
	 */
	public static class Dimension {
		int index;
		String value;
		
		public Dimension(int index, String value) {
			this.index = index;
			this.value = value;
		}
		
		/**
		 * Index 1 holding the stored interface-language preference, falling back to "en" when none
		 * is stored.
		 */
		public static Dimension createLanguageDimension() {
			return new Dimension(1, SharedPrefsHelper.getStringOrDefault(BritannicaAppliction.getInstance().getString(R.string.interfaceLanguageKey), "en"));
		}
		
		/**
		 * Maps indices 1 through 7 to fixed parameter names. Any other index, such as 0 or 8,
		 * becomes "unknown_dimension", so two such dimensions on one event share a key in the
		 * bundle sinks while Google Analytics still gets their distinct indices.
		 */
		public String getName()
		{
			String name;
			switch (index) {
			case 1:
				name = "LanguageInterface";
				break;
			case 2:
				name = "Share_medium";
				break;
			case 3:
				name = "Interstital_Ad_Request_Attempt_Number";
				break;
			case 4:
				name = "AbsImgGameQuestionOrder";
				break;
			case 5:
				name = "derivedFromAction";
				break;
			case 6:
				name = "CalledFromActivity";
				break;
			case 7:
				name = "CoinsValue";
				break;
			default:
				name = "unknown_dimension";
				break;
			}
			return name;
			
		}
		
	}
	
	/**
	 * Flattens the builder into sendEventFull. The list is copied to an array in insertion order,
	 * and a builder with no dimensions passes null, so no dimension loop runs. The int value
	 * widens to long, and -999 stays recognizable as the sentinel.
	 */
	public static void send(EventBuilder eventBuilder ) {
		String category = eventBuilder.category;
		String action = eventBuilder.action;
		String label = eventBuilder.label;
		int value = eventBuilder.value;
		Dimension[] dimensions = null;
		if(eventBuilder.dimensions != null) {
			dimensions = eventBuilder.dimensions.toArray(new Dimension[eventBuilder.dimensions.size()]);
		}
		sendEventFull(category, action, label, value, dimensions);
		
	}
	/**
	 * Category and action only: label is null and value is -999, so neither is sent.
	 */
	public static void sendEvent(String category, String action) {
		sendEventFull(category, action, null, -999, null);
	}
	
	public static void sendEvent(String category, String action, String label) {
		sendEventFull(category, action, label, -999, null);
	}
	
	/**
	 * A value of -999 passed here still means no value, exactly as in the shorter overloads.
	 */
	public static void sendEvent(String category, String action, String label, long value) {
		sendEventFull(category, action, label, value, null);
	}
	
	/**
	 * Sends one event to up to three sinks in a fixed order: Facebook, AnalyticsHelper, then
	 * Google Analytics. The Facebook step has its own try, so a failure there is printed and the
	 * other sinks still run.
	 */
	public static void sendEventFull(String category, String action, String label, long value, Dimension... dimensions) {
		// The Facebook logger is created from the current activity, so when no activity is current
		// this sink is skipped for the event.
		if(BritannicaAppliction.getInstance().getCurrentActivity() != null)
		{
			try{
			AppEventsLogger logger = AppEventsLogger.newLogger(BritannicaAppliction.getInstance().getCurrentActivity());
			Bundle eventParameters = new Bundle();
			eventParameters.putString("Category", category);
			if(label != null)
				eventParameters.putString("Label", label);
			// The -999 sentinel means no value. AnalyticsHelper drops it itself, and Google
			// Analytics checks it below.
			if(value != -999)
				eventParameters.putLong("Value", value);
			if(dimensions != null)
				for(Dimension d: dimensions) {
					// Parameter keys come from getName, so dimension 1 with value "fr" becomes
					// LanguageInterface=fr.
					eventParameters.putString(d.getName(), d.value);
				}
			// The action becomes the Facebook event name; category, label, value and dimensions
			// travel as its parameters.
			logger.logEvent(action, eventParameters);
	
		}
		catch(Exception e)
		{
	e.printStackTrace();
	}
	}
		
		// EventParams itself drops a null label and the -999 value.
		AnalyticsHelper.EventParams eventParameters = new AnalyticsHelper.EventParams();
		eventParameters.putString("Category", category);
		eventParameters.putString("Label", label);
		eventParameters.putLong("Value", value);
		if(dimensions != null)
			for(Dimension d: dimensions) {
				eventParameters.putString(d.getName(), d.value);
			}
		AnalyticsHelper.logEvent(action, eventParameters);
		

		// Logged for every event, whether or not any sink accepted it.
		Log.i("GA", "sending category: \"" + category + "\", action: \"" + action + "\", label:\"" + label + "\"");
		if(AppConfig.devMode)
		{
			// In dev mode an empty category throws after the Facebook and AnalyticsHelper sinks
			// have already received the event, but before the Google Analytics hit. A null
			// category passes this check.
			if(category != null && category.equals(""))
				throw new RuntimeException("category not set. action: " + action + " label: " + label + " category is null:" + (category == null));
		}
		
		if (tracker != null) {	
			boolean debug = AppConfig.devMode;
			// Google Analytics gets category, action and label as hit fields rather than as named
			// parameters.
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
								.setCategory(category)
								.setAction(action)
								.setLabel(label);
			if(value != -999)
				eventBuilder.setValue(value);
			if(dimensions != null) {
				for(Dimension d: dimensions) {
					// Google Analytics takes the numeric index, not the getName text, so unknown
					// indices stay distinct here.
					eventBuilder.setCustomDimension(d.index, d.value);
				}
			}
			tracker.send(eventBuilder.build());
		}		
	}
	public static void sendEventWithDimensions(String category, String action, String label,  Dimension... dimensions) {
		sendEventFull(category, action, label, -999, dimensions);
	}
	
	public static void sendEventNoLabel(String category, String action,  Dimension... dimensions) {
		sendEventFull(category, action, null, -999, dimensions);
	}
	
	/**
	 * Reports a non-fatal exception to AnalyticsHelper and to Google Analytics.
	 */
	public static void logException(Context context, Throwable throwable) {
		sendException(context, throwable, false, null, true);
	}
	
	public static void logException(Context context, Throwable throwable, String message) {
		sendException(context, throwable, false, message, true);
	}
	
	/**
	 * Reports a throwable to AnalyticsHelper when sendTo3rdParties is set, then as a Google
	 * Analytics exception hit. message reaches only AnalyticsHelper. A null context skips the
	 * Google Analytics hit but not the AnalyticsHelper call. Any exception inside is caught and
	 * dropped, so reporting never throws back to the caller.
	 */
	public static void sendException(Context context, Throwable throwable, boolean fatal, String message, boolean sendTo3rdParties) {
		try {			
			if (sendTo3rdParties) {
				AnalyticsHelper.logError(throwable, message);
			}
			
			if (tracker != null) {
				boolean debug = AppConfig.devMode;				
				if (context != null) {
				// The description comes from StandardExceptionParser, applied to the stack-trace
				// text and the throwable; fatal marks the hit as a crash.
				tracker.send(new HitBuilders.ExceptionBuilder()
			     .setDescription(
			        new StandardExceptionParser(context, null) 
			           .getDescription(Utilities.stackTraceString(throwable),  
			                            throwable))           
			     .setFatal(fatal)
			     .build());
				}
			}
		} catch (Exception e) {
		}
	}
	
		
	/**
	 * Reports a message as fatal. AnalyticsHelper gets it wrapped in a new RuntimeException, and
	 * Google Analytics gets the raw text as the description with fatal set. Exceptions are dropped
	 * here as well.
	 */
	public static void logFatal(Context context, String message) {
		try {
			AnalyticsHelper.logError(new RuntimeException(message), null);
			
			if (tracker != null) {
				boolean debug = AppConfig.devMode;
				tracker.send(new HitBuilders.ExceptionBuilder()
			     .setDescription(message)
			     .setFatal(true)
			     .build());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the screen name on the shared tracker, then sends a screen-view hit. The name stays set
	 * on the tracker, so later hits from this class carry it until the next call. Failures are
	 * dropped, while the log line is written even when no hit is sent.
	 */
	public static void sendScreenView(String screenName) {
		Log.i("GA", "sending screen view: " + screenName);
		try {
			if (tracker != null) {
				 boolean debug = AppConfig.devMode;
				tracker.setScreenName(screenName);
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
		} catch (Exception e) {
		}
	}
}
