/*
 * Runs one search for DictionaryActivity: it updates the search view, then either shows an
 * interstitial and leaves the search to AdClosedListener, or starts a SearchRequest with the
 * loading overlay up. For counted searches it checks the premium and tutorial counters before
 * incrementing them.
 */
package com.elmerel.dictionary.activities;

import android.view.View;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.InterstitialAdManager;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;

import app.dialogs.PremiumPromptDialog;
import app.dialogs.TutorialDialogFragment;
import app.R;
import app.model.TutorialHelper;
import dictionary.search.SearchRequest;

class SearchTask implements Runnable
{
    /**
     * Copies of searchInternal's arguments; AdClosedListener reads them to rerun the same search.
     */
    final DictionaryActivity activity;
    final String query, extra;
    final boolean withInterstitial;
    final boolean fromCaller;
    final boolean countSearch;

    SearchTask(DictionaryActivity activity, String query, boolean withInterstitial, boolean fromCaller, boolean countSearch, String extra)
    {
        this.activity = activity;
        this.query = query;
        this.withInterstitial = withInterstitial;
        this.fromCaller = fromCaller;
        this.countSearch = countSearch;
        this.extra = extra;
    }

    @Override
    public void run()
    {
        // A paused activity drops the search; nothing retries it.
        if (activity.isPaused)
            return;

        // Null or empty queries do nothing.
        if (query != null && query.length() > 0)
        {
            activity.setAnalyticsAction(AnalyticsTracker.EventNames.dictionaryAction);
            activity.logSearchEvent(query);

            if (activity.searchView != null)
            {
                activity.searchView.setQuery(query, false);
                activity.lastQuery = query;

                Utilities.hideKeyboard(activity);
                activity.searchView.setMenuItemId(R.id.searchMenuItem);
                activity.searchView.setIconified(false);
            }

            if (withInterstitial)
            {
                // -1 or 0 disables interstitials. With an interval of 3, counter values 3, 6 and 9 show
                // the ad; adShown skips it right after the splash. AdClosedListener then runs the
                // search.
                int adInterval = BritannicaAppliction.getInstance().serverSettings.Config_Ads_Interstital_AfterXTranslations_ShowAfterXTranslations;

                if (Utilities.isFreeUser() && activity.adManager != null && adInterval > 0 && DictionaryActivity.getAdCounter() % adInterval == 0 && !activity.adShown)
                {
                    // The search runs again once the interstitial is closed
                    InterstitialAdManager.InterstitialListener listener = new AdClosedListener(this);

                    InterstitialAdManager.getInstance(activity).showAd(listener);
                    activity.setLoading(true);
                    return;
                }
            }

            // Hidden until hideProgress shows it again; the loading level opened here is closed
            // there.
            activity.findViewById(R.id.resultsContainer).setVisibility(View.INVISIBLE);
            activity.setLoading(true);
            activity.networkMonitor = new SearchRequest(activity, query, extra);
            activity.networkMonitor.start();
            // Clears the post-splash skip so later searches can show ads.
            activity.adShown = false;

            if (countSearch)
            {
                // Counters are read before resetCounters raises them, so the prompt shows on the
                // search that finds the counter at exactly 8, and the tutorial at exactly 3.
                if (Utilities.isFreeUser() && DictionaryActivity.getRatingCounter() == 8)
                    new PremiumPromptDialog(activity).show();

                if (!SharedPrefsHelper.getBooleanOrDefault(TutorialHelper.SHOULD_HIDE_TUTORIAL, false) && DictionaryActivity.getTutorialCounter() == 3)
                    (new TutorialDialogFragment()).showInActivity(activity);

                DictionaryActivity.resetCounters();
            }
        }
    }
}
