/*
 * Runs the dictionary screen: it turns the launching intent or an in-app call into a search,
 * starts the request and lays the outcome out as a list of cards. handleIntent and
 * searchFromCaller lead to searchInternal, which hands a SearchTask to
 * PersonalQuizTeaserCreator.runAsync when online, or queues a single retry when offline.
 * handleTranslationResult takes the outcome, waits for the term of the day, then calls
 * bindTranslationResult, which builds the card list, caches it in the RetainedState fragment and
 * passes it to showResults. setLoading keeps a counter, so each setLoading(true) needs a matching
 * setLoading(false) before the overlay hides.
 */
package com.elmerel.dictionary.activities;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.activities.BaseFacebookActivity;
import com.elmerel.common.activities.WebViewActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.BaseTermOfTheDayModel;
import com.elmerel.common.models.Language;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.modules.AnalyticsHelper;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.BottomSectionManager;
import com.elmerel.common.modules.InterstitialAdManager;
import com.elmerel.common.modules.PersonalQuizTeaserCreator;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.modules.SaveMultiChoiceResultTask2;
import com.elmerel.common.modules.WordOfTheDayTask;
import com.elmerel.common.utilities.Utilities;
import com.elmerel.common.views.GameButtonsBinder;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import org.json.JSONObject;

import app.config.AdLayout;
import app.config.AppConfig;
import app.config.NavigationTarget;
import app.account.ui.TaskFragment;
import app.contracts.ListHolder;
import app.contracts.Observable2;
import app.contracts.Observer2;
import app.R;
import app.tasks.TranslationsAdapter;
import app.model.ListItem;
import app.model.MachineTranslation;
import app.model.MeaningList;
import app.model.RelatedPhrases;
import app.model.TranslationResult;
import app.model.ContentTranslationResult;
import app.model.TutorialHelper;
import app.model.WordEntry;
import app.text.SpanHelper;
import dictionary.search.SearchRequest;
import app.translation.english.view.PremiumView;
import app.translation.english.view.ProfessionalTranslationView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

@SuppressLint("NewApi")
public class DictionaryActivity extends BaseActivity {
    /**
     * Query last written into the search view by SearchTask; reset to "" in onCreate and
     * onNewIntent, and rerun by searchLastQuery after dialogs close or after a login change.
     */
    String lastQuery;
    /**
     * Query of the latest searchInternal call, set before the request starts; the adapters receive
     * it and handleTranslationResult puts it in crash logs.
     */
    private String currentQuery;
    /**
     * SearchRequest started by SearchTask; handleTranslationResult checks hasError on it before
     * anything else, so a result must not be handled before a search has set it.
     */
    SearchRequest networkMonitor;
    /**
     * Rebuilt by showResults and by both native-ad callbacks; a non-null value tells onResume that
     * results have been shown.
     */
    TranslationsAdapter adapter;
    String logTag = "Dictionary Activity";
    /**
     * Last TranslationResult bound, kept so onLoadComplete can bind it again.
     */
    TranslationResult lastResult;
    /**
     * Set by the WordOfTheDayTask callback before each bind; while null, no term card is added.
     */
    private BaseTermOfTheDayModel termOfTheDay;
    /**
     * True only for intents carrying a "wotd" extra when the local language is Hebrew; it puts the
     * term card first instead of last. searchFromCaller clears it.
     */
    private boolean isWordOfTheDay;
    /**
     * Set from the launching intent; when true, search history is cleared, shouldShowInterstitial
     * returns false and Back goes to the home screen.
     */
    private boolean fromNotification = false;
    private AppEventsLogger facebookLogger;
    /**
     * Login state captured when results were shown; onResume reruns the last search when it
     * changes.
     */
    private boolean wasLoggedIn;
    /**
     * The one offline retry currently queued; a new offline search removes it before queuing its
     * own, and getUnloadRunnables reports it to the base class.
     */
    private Runnable pendingRunnable2;
    /**
     * Message panel found in onCreate; showMessage, hideMessage and clearResults toggle it against
     * the list view.
     */
    private View messageView;
    /**
     * Bundle from onCreate, held until onCreateOptionsMenu passes it to handleIntent and then
     * cleared, so the restore branch of handleIntent runs at most once per creation.
     */
    Bundle savedState;
    /**
     * Source tag from the intent's "caller" extra or from searchFromCaller; bindTranslationResult
     * appends it in braces to analytics labels, and a non-empty value skips link analytics in
     * handleIntent.
     */
    private String caller;
    /**
     * Set by onSplashStart and cleared after each started search, so SearchTask skips the
     * interstitial for the first search after a splash.
     */
    boolean adShown;
    /**
     * List last given to showResults; the native-ad callbacks build their adapter from it, so they
     * show whichever list is current when the ad arrives.
     */
    List<Object> currentList;
    /**
     * Native ad now in the list; a newer ad destroys it before taking its place.
     */
    private NativeAd nativeAd;
    /**
     * Nesting depth of setLoading calls; the overlay is hidden only when it falls to zero or
     * below.
     */
    int loadingCount = 0;
    /**
     * Returned by createResultProvider; createClient only defers to the base resolver.
     */
    BaseFacebookActivity.ResultResolver translationCallback = new BaseFacebookActivity.ResultResolver() {
        @Override
        public Observer2 createClient(TaskFragment taskFragment, long delay) {
            return super.createClient(taskFragment, delay);
        }
    };

    /**
     * Task fragment created from getTaskFragmentClass; it keeps the built card list, its group
     * count and direction flag so onCreateOptionsMenu can show them again without a new request,
     * and owns bitmaps handed in through pushBitmap.
     */
    public static class RetainedState extends TaskFragment {
        /**
         * Bitmaps registered by pushBitmap; they are recycled when the results are released.
         */
        public Stack<Bitmap> bitmapStack = new Stack<>();
        List<Object> cachedResults;
        int cachedCount;
        boolean cachedFlag;

        /**
         * Recycles every bitmap on the stack that is non-null and not yet recycled, clears the
         * list holders in the cache, then drops the cache. clearResults calls it at the start of
         * each search, so afterwards onCreateOptionsMenu falls back to handling the intent.
         */
        private void releaseResources() {
            while (!bitmapStack.isEmpty()) {
                Bitmap bmp = bitmapStack.pop();
                if (bmp != null && !bmp.isRecycled())
                    bmp.recycle();
            }

            clearCachedEntries();

            cachedResults = null;
            cachedCount = 0;
        }

        /**
         * Only entries implementing ListHolder are cleared; other cards are left untouched, and a
         * null cache is skipped.
         */
        private void clearCachedEntries() {
            if (cachedResults != null) {
                for (Object r : cachedResults) {
                    if (r instanceof ListHolder)
                        ((ListHolder) r).clear();
                }
            }
        }

        @Override
        public void onDestroy() {
            // Frees bitmaps and cached lists when the fragment itself goes away.
            releaseResources();
            super.onDestroy();
        }
    }

    /**
     * Adds at most one extra card by scanning nine slots from the position stored under
     * "extraCardToAdd". Slot 2 is the favorite prompt, slots 1, 4 and 7 the quiz teaser, slots 0
     * and 5 the premium card; the rest add nothing. Example: stored 3 checks slot 3 (nothing),
     * then slot 4, where the teaser is added; the index moves to 5, which is saved for next time.
     */
    private void addTeaserCard(TranslationResult result, List<Object> answers, boolean isSingle, String translationType) {
        boolean teaserListed = false;
        boolean added = false;
        int extraCardsIndex = SharedPrefsHelper.getIntOrDefault("extraCardToAdd", 0);
        // The stored value is reduced mod 9, so a stored 11 starts at slot 2.
        int teaserIndex = extraCardsIndex %= 9;
        // Remembered so the scan stops after one full lap when no slot adds a card; the saved
        // position is then the same as the start.
        final int firstTeaserIndex = teaserIndex;

        // Cycles through the card slots, starting after the one used last time
        while (!added) {
            switch (teaserIndex) {
                case 2:
                    // Only for regular English-to-second-language results where the favorite
                    // prompt actually added an item; otherwise the scan moves on.
                    if (translationType.equalsIgnoreCase(getString(R.string.regular_translation_result))
                            && result.getTranslationType().equals(getString(R.string.EN_TO_L2))
                            && showFavoritePrompt(answers, result))
                        added = true;
                    break;
                case 9:
                case 7:
                case 4:
                case 1:
                    // A teaser is never added twice in a row: if the previous call added one, this
                    // slot is taken as filled with nothing added.
                    if (!SharedPrefsHelper.getBooleanOrDefault("teaserLastAdded", false)) {
                        PersonalQuizTeaserCreator.TeaserViewController v = PersonalQuizTeaserCreator.getInstance().createViewController(this, "lookups", AnalyticsTracker.ScreenNames.dictionary, "Dictionary", false);
                        // A null controller means no teaser is available, so the scan continues to
                        // the next slot.
                        if (v != null) {
                            answers.add(v);
                            PersonalQuizTeaserCreator.getInstance().changeTeaser(this, "lookups");
                            AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.dictionary, AnalyticsTracker.AnalyticsEventType.TEASER, v.quizItem.Title);
                            added = true;
                            teaserListed = true;
                        }
                    } else
                        added = true;
                    break;
                case 5:
                case 0:
                    // Paid users skip the premium card and the scan moves on.
                    if (Utilities.isFreeUser()) {
                        answers.add(new PremiumView(this));
                        added = true;
                    }
                    break;
            }
            // The saved position is always one past the slot last checked, so the next call starts
            // at the following slot.
            teaserIndex++;
            teaserIndex %= 9;
            if (teaserIndex == firstTeaserIndex)
                break;
        }
        // Records whether this call added a teaser, which blocks teaser slots on the next call.
        SharedPrefsHelper.putBoolean("teaserLastAdded", teaserListed);
        PersonalQuizTeaserCreator.getInstance().tryLoadTeaser(this, "lookups");
        SharedPrefsHelper.putInt("extraCardToAdd", teaserIndex);
    }

    /**
     * Ends the loading level opened by SearchTask and shows the results container it made
     * invisible.
     */
    private void hideProgress() {
        setLoading(false);
        findViewById(R.id.resultsContainer).setVisibility(View.VISIBLE);
        Utilities.hideKeyboard(this);
    }

    /**
     * Adds the correction-type lists that are present and counts them as one group, returning
     * index + 1; with none, shows the no-results message and returns index unchanged. Alternate
     * lists are inserted at the front, ahead of anything already in answers, and the others
     * appended. Example: alternate A, revise R, correction C and alternate L2 A2 on an empty list
     * give [A2, A, R, C].
     */
    private int appendCorrectionLists(TranslationResult result, int index, List<Object> answers) {
        if (result.getCorrectionList() != null || result.getAlternateList() != null || result.getReviseList() != null ||
                result.getAlternateListL2() != null || result.getCorrectionListL2() != null || result.getReviseListL2() != null) {
            index++;
            result.getTranslationType();

            if (result.getAlternateList() != null) {
                answers.add(0, result.getAlternateList());
            }

            if (result.getReviseList() != null) {
                answers.add(result.getReviseList());
            }

            if (result.getCorrectionList() != null)
                answers.add(result.getCorrectionList());

            if (result.getAlternateListL2() != null) {
                answers.add(0, result.getAlternateListL2());
            }

            if (result.getCorrectionListL2() != null)
                answers.add(result.getCorrectionListL2());

            if (result.getReviseListL2() != null) {
                answers.add(result.getReviseListL2());
            }
        } else {
            showMessage(getString(R.string.translationNoResultsMessage), R.string.translationNoResultsSuggestions);
        }
        return index;
    }

    /**
     * Adds word entries by direction and returns index raised by the number of groups added.
     * English-to-L2 adds the words, saving them as lookups, then the L2 words if any: 3 words and
     * 2 L2 words give 5 entries and index + 2. L2-to-English adds the words as one group. Any
     * other type adds nothing.
     */
    private int appendWordLists(TranslationResult result, int index, List<Object> answers) {
        List<WordEntry> secondLang;
        if (result.getTranslationType().equals(getString(R.string.EN_TO_L2))) {
            saveLookups(result.getWords());
            answers.addAll(result.getWords());
            index++;
            secondLang = result.getWords_L2();
            // No second-language words: stop with one group counted.
            if (secondLang == null || secondLang.size() <= 0)
                return index;
        } else if (result.getTranslationType().equals(getString(R.string.L2_TO_EN))) {
            secondLang = result.getWords();
        } else {
            return index;
        }

        answers.addAll(secondLang);
        index++;
        return index;
    }

    /**
     * Builds {"entries":[{"ID":"<id>","title":"<text>"},...]} with each title taken from the first
     * display text of the first input-language meaning and escaped by JSONObject.quote. An empty
     * list gives {"entries":[]}; if any entry throws, for example on an empty meanings list, the
     * error is logged and "" is returned.
     */
    private String buildLookupsJson(List<WordEntry> words) {
        String lookups = "";

        try {
            StringBuilder b = new StringBuilder();
            b.append("{\"entries\":[");
            boolean first = true;

            for (WordEntry w : words) {
                String title = w.getInputLanguageMeanings().get(0).get(0).getDisplayText();

                if (!first)
                    b.append(",");
                else
                    first = false;
                b.append("{\"ID\":\"" + w.getId() + "\",");
                b.append("\"title\":" + JSONObject.quote(title) + "}");
            }

            b.append("]}");
            lookups = b.toString();
        } catch (Exception e) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
            Log.e("Dictionary Save lookup ", "create json", e);
        }

        return lookups;
    }

    /**
     * Decides what to search from the intent. A non-null saved bundle wins: the current or last
     * stored search is rerun without counting or ad. Otherwise ACTION_SEARCH, shared plain text
     * and viewed links each lead to a search; other actions start none.
     */
    private void handleIntent(Intent intent, Bundle bundle) {
        if (bundle != null) {
            String query = ApplicationData.getInstance().currentDictionrySearch;
            if (query == null)
                query = ApplicationData.getInstance().LastSearches.GetCurrentSearch();
            // If neither stored query exists, the intent is handled as on a fresh start.
            if (query != null) {
                search(query, false, false, false);
                return;
            }
        }

        String action = intent.getAction();
        String type = intent.getType();

        // Launches from a notification start with an empty search history.
        fromNotification = intent.getBooleanExtra("fromNotification", false);
        if (fromNotification) {
            ApplicationData.getInstance().LastSearches.DeleteAll();
        }

        // Defaults to showing an ad when the extra is absent; only the ACTION_SEARCH branch uses
        // it.
        boolean showAd = intent.getBooleanExtra("WITH_INTERSTITAL_AD_INTENT_EXTRA", true);
        caller = intent.getStringExtra("caller");
        Log.d(logTag, "action: " + action + " type: " + type);

        isWordOfTheDay = intent.getSerializableExtra("wotd") != null && AppConfig.localLanguage == Language.Hebrew;
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            // A search intent without a query reruns the stored search; if that is null too,
            // SearchTask does nothing with it.
            if (query == null) {
                query = ApplicationData.getInstance().currentDictionrySearch;
                if (query == null)
                    query = ApplicationData.getInstance().LastSearches.GetCurrentSearch();
            }

            search(query, false, true, showAd);
            if (fromNotification)
                AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.notifications, "NotificationClicked", query);
        } else if (Intent.ACTION_SEND.equals(action) && type.equals("text/plain")) {
            // Shared text clears history, hides the tutorial and counts as a search, but never
            // shows an ad.
            ApplicationData.getInstance().LastSearches.DeleteAll();
            ApplicationData.getInstance().appIsOpenedByLink = true;
            String query = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (query == null)
                return;
            SharedPrefsHelper.putBoolean(TutorialHelper.SHOULD_HIDE_TUTORIAL, true);
            AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.dictionary, AnalyticsTracker.EventNames.shareTextToDictionary, AnalyticsTracker.ActionNames.SEND_TEXT + query);
            search(query, false, true, false);
        } else if (Intent.ACTION_VIEW.equals(action)) {
            ApplicationData.getInstance().LastSearches.DeleteAll();
            ApplicationData.getInstance().appIsOpenedByLink = true;
            Uri data = intent.getData();
            String path = data.getPath();
            // After removing "pages/EnglishWordOfTheDay/", a path with two or more segments, or
            // one ending in "htm" or "html", opens in the web view and this screen closes.
            // Example: "/pages/EnglishWordOfTheDay/cat" becomes "/cat" and stays here as a search
            // for "cat".
            if (path.replace("pages/EnglishWordOfTheDay/", "").matches(".*\\/.+\\/.+") || path.matches(".*html?")) {
                Intent webIntent = new Intent();
                webIntent.setData(data);
                webIntent.setClass(this, WebViewActivity.class);
                startActivity(webIntent);
                finish();

                return;
            }

            // Only the presence of the dl parameter matters: it picks the SEO analytics event.
            String dl = data.getQueryParameter("dl");
            String query = data.getLastPathSegment();

            // A link without a path segment goes to the home screen, closing this one without
            // animation.
            if (query == null) {
                IntentNavigator.navigateWithCallback(NavigationTarget.HomeActivity, this, new IntentNavigator.OnIntentReadyListener() {
                    @Override
                    public void onIntentReady(Intent intent) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    }
                });

                finish();
                overridePendingTransition(0, 0);
                return;
            }

            query = query.replace("?dl=1", "");

            try {
                // URLDecoder also turns each "+" into a space and decodes percent escapes left in
                // the segment.
                query = URLDecoder.decode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Link analytics run only when no caller is set; in that case an empty query is
            // replaced by "application", which is then the word searched.
            if (caller == null || caller.equals("")) {
                String eventType;
                if (dl != null)
                    eventType = AnalyticsTracker.EventNames.openUrlWithDictionarySeo;
                else
                    eventType = AnalyticsTracker.EventNames.openUrlWithDictionary;
                if (Utilities.isNullOrEmpty(query))
                    query = "application";

                AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.dictionary, eventType, AnalyticsTracker.ActionNames.LINK + query);
            }

            search(query, false, true, false);
        }
    }

    /**
     * Read by SearchTask, which shows the tutorial when this equals 3.
     */
    static synchronized int getTutorialCounter() {
        return SharedPrefsHelper.getInt(AppConfig.numOfTranslationsPrefKey);
    }

    /**
     * Read by SearchTask; defaulting to 1, it lets a free user see an interstitial when it is a
     * multiple of the configured interval.
     */
    static synchronized int getAdCounter() { return SharedPrefsHelper.getIntOrDefault(AppConfig.numOfTranslationsForAdPrefKey, 1);   }

    /**
     * Read by SearchTask, which shows the premium prompt when this equals 8; defaults to 1.
     */
    static synchronized int getRatingCounter() {
        return SharedPrefsHelper.getIntOrDefault(AppConfig.numOfTranslationsForPremiumPrefKey, 1);
    }

    /**
     * Increments all three counters by one; SearchTask calls it after its checks, so each check
     * sees the value before the current search is counted.
     */
    static synchronized void resetCounters() {
        SharedPrefsHelper.incrementIntBy(AppConfig.numOfTranslationsPrefKey, 1);
        SharedPrefsHelper.incrementIntBy(AppConfig.numOfTranslationsForAdPrefKey, 1);
        SharedPrefsHelper.incrementIntBy(AppConfig.numOfTranslationsForPremiumPrefKey, 1);
    }

    /**
     * Reruns lastQuery without counting or ad and returns true when it started that rerun.
     */
    private boolean searchLastQuery() {
        boolean result = false;

        if (lastQuery != "") {
            search(lastQuery, false, false, false);
            result = true;
        }

        return result;
    }

    /**
     * Search with no extra parameter.
     */
    private void search(String query, boolean fromCaller, boolean countSearch, boolean showAd) {
        searchInternal(query, fromCaller, countSearch, showAd, null);
    }

    /**
     * Every search goes through here: it records the query and clears the old results first, so
     * the list stays empty until the new one is shown. Online, SearchTask runs through
     * PersonalQuizTeaserCreator, the interstitial is preloaded and adManager.loadAd is called;
     * offline, a retry is queued and the connection message shown. Any exception is logged with
     * the query.
     */
    final void searchInternal(final String query, final boolean fromCaller, final boolean countSearch, boolean showAd, final String extra) {
        currentQuery = query;
        clearResults();
        try {
            Utilities.hideKeyboard(this);
            // Final copy so the retry runnable can capture it.
            final boolean shouldShowAd = showAd;
            if (Utilities.isConnected()) {
                PersonalQuizTeaserCreator.getInstance().runAsync(
                        new SearchTask(this, query, shouldShowAd, fromCaller, countSearch, extra));

                InterstitialAdManager.getInstance(this).preloadAd();
                adManager.loadAd();
            } else {
                // Retry the search once the connection is back
                if (pendingRunnable2 != null)
                    Utilities.removePendingRunnable(pendingRunnable2);
                Utilities.addPendingRunnable(pendingRunnable2 = new Runnable() {
                    @Override
                    public void run() {
                        searchInternal(query, fromCaller, countSearch, shouldShowAd, extra);
                    }
                });
                showMessage(getString(R.string.translationCheckConnection), R.string.translationNoNetworkSuggestions);
            }

        } catch (Exception e) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
            Log.e(logTag, "Error on search function. input json='" + query + "'. Exception='" + e.toString() + "'");
        }
    }

    /**
     * Creates the Facebook logger on first use if none exists, then logs a search event.
     */
    final void logSearchEvent(String query) {
        if (facebookLogger == null)
            facebookLogger = AppEventsLogger.newLogger(this);
        facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_SEARCHED);
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_SEARCH_STRING, query);
    }

    /**
     * Paid users get the adapter at once. Free users first request a native ad with the loading
     * overlay up; the list has no adapter until one of the two callbacks builds it, with the ad if
     * loaded or without it on failure. The scroll listener closes any open word overlay on each
     * scroll-state change.
     */
    private void showResults(List<Object> answers, int index, boolean flag) {
        wasLoggedIn = ApplicationData.getInstance().getUserDetails().isLoggedInUser();
        currentList = answers;
        adapter = new TranslationsAdapter(this, index, answers, currentQuery);
        final ListView listView = ((ListView) findViewById(R.id.translationList));

        if (adapter != null) {
            if (!Utilities.isFreeUser()) {
                listView.setAdapter(adapter);
            } else {
                setLoading(true);

                AdLoader adLoader = new AdLoader.Builder(this, BritannicaAppliction.getInstance().serverSettings.config_google_native_ad_20222)
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd ad) {
                                setLoading(false);

                                // The ad is used only while the activity is alive and not being
                                // recreated; isDestroyed exists from API 17, so older devices skip
                                // that check. Otherwise the new ad is destroyed.
                                if ((Build.VERSION.SDK_INT < 17 || !isDestroyed()) && !isFinishing() && !isChangingConfigurations()) {
                                    // Destroys the previous ad so only one is held.
                                    if (nativeAd != null) {
                                        nativeAd.destroy();
                                    }
                                    nativeAd = ad;

                                    ListView listView = (ListView) findViewById(R.id.translationList);
                                    adapter = new TranslationsAdapter(DictionaryActivity.this, 0, currentList, currentQuery, nativeAd);
                                    listView.setAdapter(adapter);
                                    listView.requestFocus();
                                } else {
                                    ad.destroy();
                                }
                            }
                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError errorCode) {
                                setLoading(false);
                                adapter = new TranslationsAdapter(DictionaryActivity.this, 0, currentList, currentQuery);
                                listView.setAdapter(adapter);
                                Log.e("GOOGLE NATIVE ADS", errorCode.getMessage());
                                listView.requestFocus();
                            }
                        })
                        .withNativeAdOptions(new NativeAdOptions.Builder()
                                .build())
                        .build();

                AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder()
                        .build();
                adLoader.loadAd(adRequest);
            }

            listView.requestFocus();
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Scrolling dismisses the span overlay or dialog; only a dialog dismissal is
                    // logged.
                    if (SpanHelper.dialogShown || SpanHelper.overlayShown) {
                        if (SpanHelper.dialogShown)
                            AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.dictionary, AnalyticsTracker.AnalyticsEventType.SCROLL, AnalyticsTracker.ActionNames.scrolled);
                        SpanHelper.removeOverlay(DictionaryActivity.this);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        } else {
            showMessage(getString(R.string.translationNoResultsMessage), R.string.translationNoResultsSuggestions);
        }
    }

    /**
     * Records the entry ids as previous translations for every user; for logged-in users it also
     * sends the JSON from buildLookupsJson under "lookups".
     */
    private void saveLookups(List<WordEntry> words) {
        ArrayList<Integer> previousTranslations = new ArrayList<Integer>();
        for (WordEntry w : words) {
            previousTranslations.add(Integer.valueOf(w.getId()));
        }

        ApplicationData.getInstance().addPreviousTranslations(previousTranslations);

        if (!ApplicationData.getInstance().getUserDetails().isLoggedInUser())
            return;

        (new SaveMultiChoiceResultTask2(true, "lookups", buildLookupsJson(words), null, 0L))
                .start();
    }

    /**
     * Adds the favorite prompt while "favorite_click_counter" is below 2, returning true only if
     * an item was added. Example: query "run" adds one item and returns true; "run away" adds
     * nothing and returns false, so addTeaserCard moves to the next slot.
     */
    private boolean showFavoritePrompt(List<Object> answers, TranslationResult result) {
        boolean listed = false;
        int count = SharedPrefsHelper.getInt("favorite_click_counter");

        if (count < 2) {
            SharedPrefsHelper.putInt("favorite_click_counter", count);
            List<ListItem> items = buildFavoriteList(result, Utilities.styleSpecialChars(getString(R.string.favorite_prompt)), getString(R.string.favorite_subtitle));

            if (items.size() > 0)
                listed = true;
            answers.addAll(items);
        }

        return listed;
    }

    /**
     * Hides the list and shows the message panel, with message as the title and subtitle as a
     * string resource id. Subtitle size and vertical panel padding come from 37 and 22 dp
     * converted to pixels.
     */
    private void showMessage(String message, int subtitle) {
        hideMessage();
        final ListView listView = (ListView) findViewById(R.id.translationList);
        listView.setVisibility(View.GONE);
        final TextView translationNoResultsMessage = (TextView) messageView
                .findViewById(R.id.messageTitle);
        TextView translationNoResultsSuggestions = (TextView) messageView
                .findViewById(R.id.messageSubtitle);

        messageView.setVisibility(View.VISIBLE);
        translationNoResultsMessage.setVisibility(View.VISIBLE);
        translationNoResultsMessage.setLineSpacing(2.0f, 1.0f);
        translationNoResultsMessage.setText(message);
        translationNoResultsMessage.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        translationNoResultsMessage.setTextAppearance(this,
                android.R.style.TextAppearance_Medium);
        translationNoResultsMessage.setTextColor(getResources().getColor(R.color.defaultText));
        translationNoResultsMessage.setTextColor(getResources().getColor(R.color.messageText));

        translationNoResultsSuggestions.setText(getResources().getString(
                subtitle));

        translationNoResultsSuggestions.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utilities.dpToPx(this, 37));
        translationNoResultsSuggestions.setTextColor(getResources().getColor(R.color.messageText));
        float multiplier = Utilities.dpToPx(this, 22);
        messageView.setPadding(messageView.getPaddingLeft(), (int) multiplier, messageView.getPaddingRight(), (int) multiplier);
        // When the settings version is 5, the title's left padding takes the panel's right
        // padding; otherwise the title's right padding takes the panel's left padding, so the two
        // layouts mirror each other.
        boolean rightToLeft = AppConfig.getSettingsVersion() == 5;
        int paddingReference = rightToLeft ? translationNoResultsMessage.getPaddingRight() : messageView.getPaddingLeft();
        translationNoResultsMessage.setPadding(rightToLeft ? messageView.getPaddingRight() : translationNoResultsMessage.getPaddingLeft(), translationNoResultsMessage.getPaddingTop(), paddingReference, translationNoResultsMessage.getPaddingBottom());
    }

    @Override
    protected String getAnalyticsCategory() {
        return AnalyticsTracker.ScreenNames.dictionary;
    }

    @Override
    protected void initBottomPanel() {
        LayoutInflater inflater = getLayoutInflater();
        bottomPanelManager = new BottomSectionManager(this, mainLayout, inflater);
    }

    @Override
    public BaseFacebookActivity.ResultResolver createResultProvider() {
        return translationCallback;
    }

    /**
     * The casts to RetainedState in this class rely on this type.
     */
    @Override
    protected Class<? extends TaskFragment> getTaskFragmentClass() {
        return RetainedState.class;
    }

    /**
     * Launches from a notification never get the base class's interstitial.
     */
    @Override
    protected boolean shouldShowInterstitial() {
        return !fromNotification && super.shouldShowInterstitial();
    }

    @Override
    protected ArrayList<Runnable> getUnloadRunnables() {
        ArrayList<Runnable> runnables = super.getUnloadRunnables();
        // Adds the queued offline retry to the base class's list of runnables.
        if (pendingRunnable2 != null)
            runnables.add(pendingRunnable2);

        return runnables;
    }

    /**
     * Rebinds the last result; with none yet, bindTranslationResult catches and logs the failure.
     */
    @Override
    protected void onLoadComplete() {
        bindTranslationResult(lastResult);
    }

    /**
     * The bitmap is recycled at the next clearResults or when the fragment is destroyed, so
     * callers must not use it after that.
     */
    public void pushBitmap(Bitmap bmp) {
        RetainedState fragment = (RetainedState) getTaskFragment();
        fragment.bitmapStack.push(bmp);
    }

    @Override
    protected void onSplashStart() {
        super.onSplashStart();
        // Makes the next SearchTask skip its interstitial.
        adShown = true;
    }

    /**
     * Resets the screen for a new search: releases cached lists and bitmaps, detaches the adapter,
     * hides the message, shows the list and removes any overlay. Errors are logged instead of
     * thrown.
     */
    public void clearResults() {
        try {
            RetainedState fragment = (RetainedState) getTaskFragment();
            fragment.releaseResources();
            ((ListView) findViewById(R.id.translationList)).setAdapter(null);
            messageView.setVisibility(View.GONE);
            ((ListView) findViewById(R.id.translationList)).setVisibility(View.VISIBLE);
            SpanHelper.removeOverlay(this);
        } catch (Exception e) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
            Log.e(logTag, "Error on clearAllButMachineTranslate. Exception='" + e.toString() + "'");
        }
    }

    @Override
    protected void onDialogsDismissed() {
        // Reruns the last query once dialogs close.
        searchLastQuery();
    }

    public void hideMessage() {
        try {
            messageView.setVisibility(View.GONE);
            ((ListView) findViewById(R.id.translationList)).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
            Log.e(logTag, "Error on clearAllButTraslationList. Exception='" + e.toString() + "'");
        }
    }

    /**
     * Entry for searches started from elsewhere in the app: fromCaller is true, the term card goes
     * at the end, and caller tags the analytics label.
     */
    public void searchFromCaller(String query, boolean countSearch, boolean showAd, String extra, String caller) {
        isWordOfTheDay = false;
        this.caller = caller;
        searchInternal(query, true, countSearch, showAd, extra);
    }

    public void setLoading(Boolean v) {
        setLoadingMessage(v, null);
    }

    /**
     * true always shows the overlay and raises the count; false lowers it and hides only at zero.
     * Example: true, true, false leaves the count at 1 and the overlay visible; a second false
     * hides it. A null message hides the text line.
     */
    public void setLoadingMessage(Boolean v, String message) {
        LinearLayout loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
        if (v) {
            TextView txtView = ((TextView) loadingLayout.findViewById(R.id.loadingText));

            if (message != null) {
                txtView.setText(message);
                txtView.setVisibility(View.VISIBLE);

            } else
                txtView.setVisibility(View.GONE);

            loadingCount++;

            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            loadingCount--;

            if (loadingCount <= 0)
                loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Redraws rows after returning from another activity.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        Log.d(logTag, "onBackPressed Called");
        // After a notification launch, Back opens the home screen without animation instead of the
        // default behavior.
        if (fromNotification) {
            IntentNavigator.navigateWithCallback(NavigationTarget.HomeActivity, this, new IntentNavigator.OnIntentReadyListener() {
                @Override
                public void onIntentReady(Intent intent) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
            });

            finish();
            overridePendingTransition(0, 0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is in place while the base class initializes.
        setBottomPanelEnabled(BritannicaAppliction.getInstance().serverSettings.Config_banner_in_dictionary);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dictionary);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

        // Empty rather than null so onResume's equals check cannot fail.
        lastQuery = "";
        facebookLogger = AppEventsLogger.newLogger(this);
        messageView = findViewById(R.id.messageLayout);

        // Held until onCreateOptionsMenu, where the intent is handled.
        savedState = savedInstanceState;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        // A fragment still holding a built list is shown as is; otherwise the intent, with the
        // saved bundle, is handled.
        RetainedState fragment = (RetainedState) getTaskFragment();
        if (fragment.cachedResults != null)
            showResults(fragment.cachedResults, fragment.cachedCount, fragment.cachedFlag);
        else {
            handleIntent(getIntent(), savedState);
            savedState = null;
        }

        return result;
    }

    @Override
    public void onDestroy() {
        // History and the current search are cleared only when the screen is really closing, so a
        // recreation can restore them in handleIntent.
        if (isFinishing()) {
            ApplicationData.getInstance().LastSearches.DeleteAll();
            ApplicationData.getInstance().currentDictionrySearch = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Forgets the previous query and handles the new intent with no bundle, so the
        // stored-search branch is skipped; setIntent makes later getIntent calls see it.
        lastQuery = "";
        handleIntent(intent, null);
        setIntent(intent);
        AnalyticsTracker.sendScreenView(this.getClass().getName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            Log.d(logTag, "Performing on pause action");

        } catch (Exception e) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
            Log.d(logTag, "Exception on onPause. exception='" + e.toString() + "'");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean loggedIn = ApplicationData.getInstance().getUserDetails().isLoggedInUser();

        // A login change since the results were shown reruns the last query; this needs shown
        // results and a non-empty lastQuery.
        if (wasLoggedIn != loggedIn && adapter != null && !lastQuery.equals("")) {
            wasLoggedIn = loggedIn;
            searchLastQuery();
        }

        Log.d(logTag, "Performing on resume action");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(logTag, "Performing on stop action");
    }

    @Override
    protected String getSubtitle() {
        return "";
    }

    @Override
    protected String getTitleText() {
        return "";
    }

    /**
     * Turns a result into the ordered card list: machine translation, word or correction lists,
     * Wikipedia results, one extra card, related phrases, the Spanish reverse list and the term of
     * the day, with the game buttons inserted at the top last. index counts groups of entries.
     * Example: a regular English result without wotd gives [game buttons, words, L2 words,
     * Wikipedia, extra card, related, term], each only if present.
     */
    public void bindTranslationResult(TranslationResult result) {
        try {
            List<Object> answers = new ArrayList<>(0);
            int index = 0;

            String translationType = result.getResultType();
            MachineTranslation machineTranslateObj = result.getMachineTranslateObject();
            if (result.shouldUseMachineTranslate() && machineTranslateObj != null) {
                answers.add(0, new ProfessionalTranslationView(machineTranslateObj, result.getQuery()));
                index = 0;
                // Regular results get their word lists in the branch below, so they are added here
                // only for other result types.
                if (!translationType.equalsIgnoreCase(getString(R.string.regular_translation_result)))
                    index = appendWordLists(result, index, answers);
                AnalyticsTracker.sendEvent(BaseActivity.getStoredScreenName(), AnalyticsTracker.EventNames.dictionaryMachineTranslate, AnalyticsTracker.ActionNames.query + result.getQuery(), result.getQuery().length());
            }

            boolean reverseTranslation = result.getTranslationType().equals(getString(R.string.L2_TO_EN));
            MeaningList supportList = null;

            boolean singleWord = false;
            if (translationType.equalsIgnoreCase(getString(R.string.regular_translation_result))) {
                singleWord = true;
                AnalyticsHelper.setTranslateTopic(true, !reverseTranslation);
                AnalyticsTracker.sendEvent(BaseActivity.getStoredScreenName(), AnalyticsTracker.ActionNames.dictionaryTranslate + (!reverseTranslation ? "FromEn" : "ToEn"), result.getQuery() + (caller != null ? "{" + caller + "}" : ""));

                index = appendWordLists(result, index, answers);
                // A regular result counts as single-word only when exactly one word entry came
                // back.
                singleWord = result.getWords().size() == 1;

                if (AppConfig.localLanguage == Language.Spanish)
                    supportList = new MeaningList(result.getReverseTranslationList());
            } else if (translationType.equalsIgnoreCase(getString(R.string.correction_translation_result))) {
                AnalyticsTracker.sendEvent(BaseActivity.getStoredScreenName(), AnalyticsTracker.ActionNames.dictionaryTranslate + (!reverseTranslation ? "FromEn" : "ToEn"), result.getQuery() + (caller != null ? "{" + caller + "}" : ""));

                index = appendCorrectionLists(result, index, answers);
            } else if (translationType.equalsIgnoreCase(getString(R.string.not_found_translation_result)) && !result.shouldUseMachineTranslate()) {
                AnalyticsTracker.sendEvent(BaseActivity.getStoredScreenName(), AnalyticsTracker.EventNames.dictionaryNoResultTranslate, result.getQuery());
                showMessage(getString(R.string.translationNoResultsMessage), R.string.translationNoResultsSuggestions);
            }
            BaseActivity.storeScreenName(this);

            List<ContentTranslationResult> wikipediaResults = result.getWikipediaResultsList();

            // Wikipedia results form one group unless hidden by config.
            if (wikipediaResults.size() > 0 && !AppConfig.hideWikipedia) {
                answers.addAll(wikipediaResults);
                index++;
            }

            addTeaserCard(result, answers, singleWord, translationType);

            RelatedPhrases relatedPhrases = result.RelatedPharsesList;
            if (relatedPhrases != null && relatedPhrases.RelatedPharses.size() > 0)
                answers.add(result.RelatedPharsesList);

            if (supportList != null && !supportList.list.isEmpty())
                answers.add(supportList);

            if (termOfTheDay != null) {
                // The term card goes first for word-of-the-day launches and last otherwise; the
                // game buttons inserted next still end up ahead of it.
                int index2 = isWordOfTheDay ? 0 : (answers.size());
                answers.add(index2, termOfTheDay);
            }

            answers.add(0, new GameButtonsBinder(this, AnalyticsTracker.ScreenNames.dictionary));

            AdLayout layout = reverseTranslation ? AdLayout.WITHOUT_MAIN_IMAGE : AdLayout.WITH_MAIN_IMAGE_WITH_SIDE_PADDING;
            RetainedState fragment = (RetainedState) getTaskFragment();
            // Cached so onCreateOptionsMenu can show the list again without another request.
            fragment.cachedResults = answers;
            fragment.cachedCount = index;
            fragment.cachedFlag = reverseTranslation;
            showResults(answers, index, reverseTranslation);
        } catch (Exception e) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
            Log.e(logTag, "Error on BindTranslationResult function. Exception='" + e.toString() + "'");
        }
    }

    /**
     * Returns one favorite row for single-word queries (no space) and an empty list otherwise.
     */
    public List<ListItem> buildFavoriteList(TranslationResult result, Spannable prompt, String favoriteSubTitle) {
        List<ListItem> favorites = new ArrayList<>();
        if (!result.getQuery().contains(" "))
            favorites.add(new ListItem(R.layout.favorite_item, null, prompt, favoriteSubTitle, null, null));
        return favorites;
    }

    @Override
    protected void initMenu(Menu menu) {
        super.initMenu(menu);
    }

    /**
     * Handles a search outcome. An error on networkMonitor shows the server-error message and ends
     * loading before anything else. A TranslationResult is bound only after WordOfTheDayTask
     * reports; its callback also adds the query to history, increments
     * "SEARCHES_WITHOUT_NATIVE_ADS" and hides the loading level. A String is shown as a message;
     * other non-null types only end loading.
     */
    public void handleTranslationResult(Object result) {
        try {
            if (networkMonitor.hasError()) {
                AnalyticsTracker.logFatal(BritannicaAppliction.getInstance(), "query:" + currentQuery + "  ex:" + result);
                AnalyticsTracker.sendEvent("searchCrash" + currentQuery, "searchCrash" + currentQuery, "" + result);
                showMessage(getString(R.string.translatonServerError), R.string.translationNoResultsSuggestions);
                hideProgress();
                return;
            }

            // A null result returns without hideProgress, so the loading level from SearchTask
            // stays open.
            if (result == null) {
                return;
            }

            if (result instanceof TranslationResult) {
                (new WordOfTheDayTask(new Observer2() {
                    @Override
                    public void onUpdate(Observable2 observable) {
                        DictionaryActivity.this.termOfTheDay = ((WordOfTheDayTask) observable).term;
                        lastResult = (TranslationResult) result;
                        bindTranslationResult(lastResult);
                        TranslationResult r = (TranslationResult) result;
                        ApplicationData.getInstance().LastSearches.AddNewSearch(r.getQuery());

                        int ls = SharedPrefsHelper.getIntOrDefault("SEARCHES_WITHOUT_NATIVE_ADS", 0);

                        SharedPrefsHelper.putInt("SEARCHES_WITHOUT_NATIVE_ADS", ls + 1);

                        hideProgress();
                    }
                }, 37412L)).start();
                // hideProgress is left to the callback.
                return;
            }

            if (result instanceof String) {
                String resString = (String) result;
                showMessage(resString, R.string.translationNoResultsSuggestions);
            }
            hideProgress();
        } catch (Exception e) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
            Log.e(logTag, "Error on PostTranslationService function. Exception='" + e.toString() + "'");
        }
    }
}
