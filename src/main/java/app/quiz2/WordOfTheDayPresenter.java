/*
 * Feeds the home screen's term of the day and its two quiz tiles, and opens the dictionary or a
 * quiz from them. Unless AppConfig.skipInitialLoad is set, the constructor starts a
 * WordOfTheDayTask, whose result wordListListener binds as the term, and a ServerSettingsTask
 * reported to quizListListener. loadLists picks a random non-empty list from lists (multi-choice
 * tile) or wordLists (how-to-say tile) and starts its loader; quizListListener matches each update
 * to the list ID to bind the right tile. Loads that are still running are queued as pending
 * runnables to run again later.
 */
package app.quiz2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.config.AppConfig;
import app.config.NavigationTarget;
import app.contracts.Observable2;
import app.contracts.Observer2;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.InterstitialAdManager;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.modules.ServerSettingsTask;
import com.elmerel.common.modules.WordListFactory;
import com.elmerel.common.modules.WordOfTheDayTask;
import com.elmerel.common.utilities.Utilities;
import com.weltevex.views.HomeView;

import java.util.ArrayList;
import java.util.List;

public class WordOfTheDayPresenter extends WordListsLoader {
    /**
     * Lists chosen by loadLists for the multi-choice tile and the how-to-say tile; their IDs tag
     * the matching loader updates.
     */
    public WordListsMetaDataModel multiChoiceWordList;
    public WordListsMetaDataModel quizWordList;

    protected ServerSettingsTask wordListLoader;
    protected WordOfTheDayTask quizListLoader;

    /**
     * While the term task is still loading, it resets the tile and queues refreshAction, which
     * starts a new term task; otherwise it binds the loaded term.
     */
    protected Observer2 wordListListener = new Observer2() {
        @Override
        public void onUpdate(Observable2 observable) {
            if (quizListLoader.isLoading()) {
                Utilities.addPendingRunnable(refreshAction);
                ((HomeView) host).resetTermOfTheDay();
                return;
            }
            ((HomeView) host).bindTermOfTheDay(quizListLoader.term);

        }
    };


    public WordOfTheDayPresenter(HomeView aLayout, boolean isLoginRequired, boolean aIsFab, Context aContext) {
        super(aLayout, isLoginRequired, aIsFab, aContext, false);
        if (!AppConfig.skipInitialLoad) {
            startWordListLoader();
            startQuizLoader();
        }

    }

    /**
     * Returns the first list with size above zero, or null when every list is empty or there are
     * none.
     */
    private WordListsMetaDataModel findFirstNonEmptyList(List<WordListsMetaDataModel> lists) {
        WordListsMetaDataModel list = null;
        boolean found = false;
        for (int i = 0; i < lists.size() && !found; i++) {
            if (lists.get(i).size > 0) {
                list = lists.get(i);
                found = true;
            }
        }
        return list;
    }

    /**
     * Adds the pending loadLists rerun, if any, and a restart of the term task to the inherited
     * retry tasks.
     */
    @Override
    public ArrayList<Runnable> getRetryTasks() {
        ArrayList<Runnable> tasks = super.getRetryTasks();
        if (pendingRefresh != null)
            tasks.add(pendingRefresh);
        tasks.add(refreshAction);
        return tasks;
    }


    protected void startQuizLoader() {
        // A new task is created on every call, so refreshAction always starts a fresh load.
        quizListLoader = new WordOfTheDayTask(wordListListener, -999L);
        quizListLoader.start();
    }

    @Override
    protected String getErrorMessage() {
        return null;
    }

    protected void startWordListLoader() {
        wordListLoader = new ServerSettingsTask(AppConfig.appSettingsUrl, quizListListener, -993L);
        wordListLoader.start();
    }


    private int retryCount2 = 0;

    /**
     * Counts tile loads that found no source list; on the second such call, with both lists and
     * wordLists still null, the count goes back to zero.
     */
    private void incrementRetry() {
        retryCount2++;
        if (retryCount2 == 2 && lists == null && wordLists == null) {
            retryCount2 = 0;
        }
    }

    private Runnable pendingRefresh;
    /**
     * Restarts the term-of-the-day task; queued while the task is busy and offered as a retry
     * task.
     */
    private Runnable refreshAction = new Runnable() {
        @Override
        public void run() {
            startQuizLoader();
        }
    };

    /**
     * Loaders started by loadLists; quizListListener and performQuizAction read their data and
     * state.
     */
    protected Observable2 multiChoiceResult;
    protected Observable2 quizResult;

    protected Observer2 quizListListener = new Observer2() {
        // Reports whether a result is empty; an empty result still loading queues the pending
        // loadLists rerun, while an empty finished result triggers invokeActivityAction.
        private boolean handleEmpty(Observable2 result) {
            boolean empty = result.isEmpty();
            if (empty) {
                if (result.isLoading()) {
                    Utilities.addPendingRunnable(pendingRefresh);
                } else {
                    invokeActivityAction(context);
                }
            }
            return empty;
        }

        @Override
        public void onUpdate(Observable2 aObservable) {
            // getLastUpdated is compared with each chosen list's ID, the tag each loader was
            // created with, so an update only binds its own tile.
            if (multiChoiceWordList != null) {
                if (aObservable.getLastUpdated() == multiChoiceWordList.ID
                        && !handleEmpty(multiChoiceResult)) {
                    Object data = multiChoiceResult.getData();
                    if (data instanceof QuizListItemsModel) {
                        ((HomeView) host).bindMultiChoiceTile((QuizListItemsModel) data, multiChoiceResult.isEmpty());
                    }
                }
            }
            if (quizWordList != null) {
                if (aObservable.getLastUpdated() == quizWordList.ID
                        && !handleEmpty(quizResult)) {
                    Object data = quizResult.getData();
                    if (data instanceof QuizListItemsModel) {
                        QuizListItemsModel model = (QuizListItemsModel) data;
                        ((HomeView) host).bindHowToSayTile(model, quizResult.isEmpty());
                    }
                }
            }
            aObservable.getLastUpdated();

        }
    };


    /**
     * Opens the dictionary activity by class name as a search for the term, also passing the
     * current term of the day and storing the term as the current dictionary search.
     */
    public void openDictionary(Context aContext, String term) {
        Intent wordIntent = Utilities.createIntentByName(aContext, "com.elmerel.dictionary.activities.DictionaryActivity", true);
        wordIntent.setAction(Intent.ACTION_SEARCH);
        wordIntent.putExtra("WITH_INTERSTITAL_AD_INTENT_EXTRA", false);
        wordIntent.putExtra("caller", "WOTD-HomePage");
        wordIntent.putExtra("wotd", quizListLoader.term);
        ApplicationData.getInstance().currentDictionrySearch = term;
        wordIntent.putExtra("query", term);
        aContext.startActivity(wordIntent);
    }

    @Override
    protected void loadUserLists() {
    }

    @Override
    protected void loadSystemLists() {
    }

    /**
     * Calls the observer once with a null observable instead of registering it anywhere.
     */
    @Override
    protected void registerCallback(Observer2 observer2) {
        observer2.onUpdate(null);

    }

    /**
     * The flag picks the tile: true fills the multi-choice tile from lists, false the how-to-say
     * tile from wordLists, and it is also passed on to the loader. Both branches shuffle the
     * source first, so a random non-empty list is chosen.
     */
    public void loadLists(boolean shouldShuffle) {
        // Drops the previously queued rerun so only the newest one can be pending.
        Utilities.removePendingRunnable(pendingRefresh);
        pendingRefresh = new Runnable() {
            @Override
            public void run() {
                // Clears itself, then reruns with the same flag.
                pendingRefresh = null;
                loadLists(shouldShuffle);
            }
        };

        if (shouldShuffle) {
            if (lists == null) {
                ((HomeView) host).bindMultiChoiceTile(null, true);
                incrementRetry();
                return;
            }
            Utilities.shuffleList(lists);
            multiChoiceWordList = findFirstNonEmptyList(lists);
            // With no non-empty list the method stops, leaving any earlier loader and tile as they
            // were.
            if (multiChoiceWordList == null) {
                return;
            }
            multiChoiceResult = WordListFactory.createWordListLoader(multiChoiceWordList, quizListListener, multiChoiceWordList.ID, shouldShuffle, context);
            multiChoiceResult.start();
        } else {

            if (wordLists == null) {
                ((HomeView) host).bindHowToSayTile(null, true);
                incrementRetry();
                return;
            }
            Utilities.shuffleList(wordLists);
            quizWordList = findFirstNonEmptyList(wordLists);
            if (quizWordList == null) {
                return;
            }
            quizResult = WordListFactory.createWordListLoaderSimple(quizWordList, quizListListener, quizWordList.ID, shouldShuffle, context);
            quizResult.start();
        }
    }

    public void openWordOfTheDay(Context aContext, String query) {
        int interstitalAdCounter = SharedPrefsHelper.getIntOrDefault(AppConfig.termOfTheDayClickCounterPrefKey, 0);
        int interstitalAdClickCount = BritannicaAppliction.getInstance().serverSettings.Config_Ads_Interstital_OnWOTD_Click;
        interstitalAdCounter++;
        // Shows an ad on every Nth click for free users; an N of zero shows no ad. With
        // N=3, clicks 1 and 2 open the dictionary and click 3 shows the ad.
        if (interstitalAdClickCount != 0 && interstitalAdCounter % interstitalAdClickCount == 0 && Utilities.isFreeUser()) {
            ((HomeView) host).collapse();
            // In the ad branch the dictionary only opens when the ad fails; a failure caused by a
            // paused activity re-expands the view, and an opened ad marks the search as pending.
            InterstitialAdManager.InterstitialListener listener =
                    new InterstitialAdManager.InterstitialListener() {
                        @Override
                        public boolean isActivityPaused() {
                            return false;
                        }

                        @Override
                        public void onAdResult(InterstitialAdManager.AdStatus aAdStatus) {
                            if (aAdStatus == InterstitialAdManager.AdStatus.FailedDueToActivityPause) {
                                ((HomeView) host).expand();
                            } else if (aAdStatus == InterstitialAdManager.AdStatus.Failed) {
                                openDictionary(context, query);
                            }
                        }

                        @Override
                        public void onAdOpened() {
                            ((HomeView) host).isPendingSearch = true;
                        }
                    };
            InterstitialAdManager.getInstance((Activity)context).showAd(listener);
            // the click counter starts over once an ad is shown
            interstitalAdCounter = 0;
        } else {
            openDictionary(aContext, query);
        }
        // The counter is saved after either branch so the count carries over to later launches.
        SharedPrefsHelper.putInt(AppConfig.termOfTheDayClickCounterPrefKey, interstitalAdCounter);
    }

    /**
     * True only when both tile loaders exist and are ready; each side is null-checked, so the
     * non-short-circuit & is harmless.
     */
    public boolean areResultsLoaded() {
        return (multiChoiceResult != null ? multiChoiceResult.isReady() : false)
                & (quizResult != null ? quizResult.isReady() : false);

    }

    public void performQuizAction(NavigationTarget aTarget, Context context) {
        performQuizAction(aTarget, context, null);
    }

    /**
     * Quiz targets start a game from their loaded list; other targets navigate through
     * IntentNavigator with the optional listener, which the two-argument overload passes as null.
     */
    public void performQuizAction(NavigationTarget aTarget, Context context, IntentNavigator.OnIntentReadyListener listener) {
        Object data = quizResult != null ? quizResult.getData() : null;
        switch (aTarget) {

            // Does nothing while the tile is not loaded and routes an empty result to
            // invokeActivityAction; this case always returns without navigating.
            case QuizTabActivity:
                if (quizResult == null) {
                    // results not loaded yet
                    return;
                }
                if (quizResult.isEmpty()) {
                    invokeActivityAction(context);
                    return;
                }
                if (data instanceof QuizListItemsModel) {
                    QuizListItemsModel qlits = (QuizListItemsModel) data;
                    // Items are not shuffled again when the game starts, and the item count is
                    // refreshed from the chosen list first.
                    qlits.isShuffleAllItems = false;
                    updateGameItemCount(quizWordList.ID, quizWordList.size, quizWordList);
                    startGame(context, quizWordList.ID, quizWordList.getName(true), aTarget, true);
                }
                return;
            // Same checks for the multi-choice tile, but data that is not a QuizListItemsModel
            // falls through to the generic navigation below.
            case MultiChoiceActivity:
                if (multiChoiceResult == null) return;
                data = multiChoiceResult.getData();
                if (multiChoiceResult.isEmpty()) {
                    invokeActivityAction(context);
                    return;
                }
                if (data instanceof QuizListItemsModel) {
                    QuizListItemsModel model = (QuizListItemsModel) data;
                    model.isShuffleAllItems = false;
                    updateGameItemCount(multiChoiceWordList.ID, multiChoiceWordList.size, multiChoiceWordList);
                    startGame(context, multiChoiceWordList.ID, multiChoiceWordList.getName(true), aTarget, true);
                    return;
                }
        }
        IntentNavigator.navigateWithCallback(aTarget, context, listener);

    }
}
