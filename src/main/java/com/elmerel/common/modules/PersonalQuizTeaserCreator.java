/*
 * Keeps one cached quiz word per personal teaser type ("user", "problem", "lookups") and builds
 * controllers that show that word as a four-option question before opening the full quiz. Loads go
 * through runAsync: a queued job waits on cacheReady, runs on the main thread, and loadTeaser
 * closes the gate until its fetch callback reopens it. Only anonymous users' teasers are read back
 * from shared preferences as JSON at construction, and types that can no longer be shown are
 * pruned. TeaserViewController fetches the full quiz in the background behind its own
 * loadedCondition, and onAnswerSelected waits on that gate before navigating.
 */
package com.elmerel.common.modules;

import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.R;
import app.config.AppConfig;
import app.config.NavigationTarget;
import app.contracts.Observable2;
import app.contracts.Observer2;
import app.dialogs.SingleMessageDialog;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.utilities.GsonAdapterRegistry;
import com.elmerel.common.utilities.Utilities;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PersonalQuizTeaserCreator
{
    /**
     * Teaser per type. restoreCache and clearCache replace the whole map, so code reads this field
     * each time instead of keeping a reference to the map.
     */
    private ConcurrentHashMap<String, QuizItemModel> cachedTeasers;
    /**
     * ID of the word that changeTeaser just removed, per type. loadFromIds removes the entry, so
     * the next load can avoid picking that word again.
     */
    private ConcurrentHashMap<String, Integer> replacedIds = new ConcurrentHashMap<>();
    /**
     * Queue for runAsync jobs. Each job holds its worker until cacheReady opens and its action has
     * finished on the main thread.
     */
    private TaskExecutor taskQueue = new TaskExecutor(false);
    /**
     * Starts open. A teaser load closes it, and each path of that load below reopens it: a stored
     * result, an empty response, or missing metadata.
     */
    private ConditionVariable cacheReady = new ConditionVariable(true);

    /**
     * The identifier is only checked for null; it is not stored.
     */
    public PersonalQuizTeaserCreator(TeaserManager.TeaserHelper identifier)
    {
        if (identifier == null)
            throw new RuntimeException("PersonalQuizzesTeaserCreator with null identifier");

        restoreCache();
    }

    /**
     * "lookups" is valid for everyone, while "user" and "problem" are valid only for logged-in
     * users. Any other type throws in dev mode and otherwise returns false.
     */
    private boolean isValidTeaserType(String type)
    {
        if (type.equals("user") || type.equals("problem") || type.equals("lookups"))
            return ApplicationData.getInstance().getUserDetails().isLoggedInUser() ||
                    type.equals("lookups");
        else if (AppConfig.devMode)
            throw new RuntimeException("Create personal teaser with wrong type");

        return false;
    }

    private void restoreCache()
    {
        // Logged-in users start with an empty cache; only anonymous users' teasers are restored.
        String json=ApplicationData.getInstance().getUserDetails().isLoggedInUser()?
                null:
                SharedPrefsHelper.getStringOrDefault("PREF_PERSONAL_QUIZZES_TEASERS", "");

        if (json == null || json.equals(""))
            cachedTeasers = new ConcurrentHashMap<>();
        else {
            cachedTeasers = GsonAdapterRegistry.getGson().fromJson(
                    json,
                    new TypeToken<ConcurrentHashMap<String, QuizItemModel>>() {
                    }.getType());

            // Removing while iterating a ConcurrentHashMap is allowed, because its iterators are
            // weakly consistent and never throw ConcurrentModificationException.
            for (Map.Entry<String, QuizItemModel> qi : cachedTeasers.entrySet())
                if (!canShowTeaser(qi.getKey()))
                    cachedTeasers.remove(qi.getKey());

            // Writes the pruned map back so that dropped types stay dropped.
            saveCache();
        }
    }

    public static PersonalQuizTeaserCreator getInstance()
    {
        return TeaserManager.getInstance().getWordTeaserLoader();
    }

    private QuizItemModel getCachedItem(String type)
    {
        return cachedTeasers.get(type);
    }

    /**
     * Returns true once a load is queued for a valid type. It does not mean that a teaser was
     * fetched, because the work runs later on the main thread, after earlier loads finish.
     */
    private boolean loadTeaser(Context context, final String type, final boolean force)
    {
        if (!isValidTeaserType(type))
            return false;

        runAsync(new Runnable() {
            @Override
            public void run() {
                // Without force, an existing teaser is kept. changeTeaser removes the teaser and
                // forces the load.
                if (cachedTeasers.get(type) != null && !force)
                    return;

                if (!canShowTeaser(type))
                    return;

                // Closing here makes later runAsync jobs wait until this load reopens the gate.
                cacheReady.close();

                if (type.equals("lookups")) {
                    // Lookups draw candidates from the previous translations instead of a server
                    // list.
                    ArrayList<Integer> ids = (ArrayList<Integer>) ApplicationData.getInstance().getPreviousTranslations();
                    loadFromIds(ids);
                } else {
                    (new WordListCreateTask(
                            ApplicationData.getInstance().getListMetaDataByType(type),
                            new Observer2() {
                                @Override
                                public void onUpdate(Observable2 v) {
                                    // An empty response or a response with no word IDs ends the
                                    // load without touching the cache.
                                    if (v.isEmpty() || ((WordListCreateTask) v).wordIds.size() == 0) {
                                        cacheReady.open();
                                        return;
                                    }

                                    WordListCreateTask response = (WordListCreateTask)v;
                                    loadFromIds(response.wordIds);
                                }
                            },
                            0,
                            true, true, null)).start();
                }
            }

            // Picks one random word (other than the current teaser's when possible) and caches it as the teaser
            private void loadFromIds(List<Integer> ids)
            {
                WordListsMetaDataModel wordListMetaData;

                // Anonymous lookups have no server list metadata, so it is built locally.
                if (type.equals("lookups") && !ApplicationData.getInstance().getUserDetails().isLoggedInUser())
                {
                    wordListMetaData=new WordListsMetaDataModel();
                    wordListMetaData.icon = AppConfig.myLookupsFontName;
                    wordListMetaData.type="lookups";
                    wordListMetaData.description=AppConfig.myLookupsListDescription;
                    wordListMetaData.category_name=wordListMetaData.description;
                    wordListMetaData.setName(context, R.string.myLookupsListName);
                }
                else
                    wordListMetaData=ApplicationData.getInstance().getListMetaDataByType(type);

                if (wordListMetaData==null)
                {
                    cacheReady.open();
                    return;
                }

                // Uses the ID that changeTeaser just replaced, or else the current cached teaser's
                // ID. That word is dropped only when another candidate remains. Example: ids [5,
                // 8] with current 5 become [8]; ids [5] stay [5].
                Integer current = replacedIds.remove(type);
                if (current == null && hasTeaser(type))
                    current = getCachedItem(type).MelingoID;
                if (current != null && ids.size() > 1) {
                    // Works on a copy so the caller's list is not changed. remove(Integer) removes
                    // by value, not by position.
                    ids = new ArrayList<>(ids);
                    ids.remove(current);
                }

                // subList(idx, idx + 1) is a one-element view, so exactly one word is requested.
                int idx = Utilities.randomInt(0, ids.size() - 1);
                final List<Integer> filteredIds = ids.subList(idx, idx + 1);

                new GetAnonymousQuizTask(0L, new Observer2() {
                    @Override
                    public void onUpdate(Observable2 v) {
                        // The first returned item becomes the teaser. An empty or failed response
                        // removes the type so that hasTeaser reports false.
                        if (!v.isEmpty()) {
                            QuizListItemsModel items = (QuizListItemsModel) v.getData();
                            if (items.ListDictionaryItem.size() != 0)
                                cachedTeasers.put(type, (QuizItemModel) items.ListDictionaryItem.get(0));
                            else
                                cachedTeasers.remove(type);
                        } else
                            cachedTeasers.remove(type);

                        // Saves before reopening the gate, so waiting jobs see the persisted
                        // state.
                        saveCache();
                        cacheReady.open();
                    }
                },
                filteredIds,
                wordListMetaData).start();
            }
        });

        return true;
    }

    /**
     * Persists for anonymous users, or for logged-in users only when the map is empty. In that
     * case Gson writes "{}", which replaces stale stored teasers.
     */
    private void saveCache() {
        if (!ApplicationData.getInstance().getUserDetails().isLoggedInUser() || cachedTeasers.isEmpty())
            SharedPrefsHelper.putString("PREF_PERSONAL_QUIZZES_TEASERS", cachedTeasers!=null ? GsonAdapterRegistry.getGson().toJson(cachedTeasers) : "");
    }

    /**
     * Lookups are hidden if the user has fewer than 10 previous translations, or is logged in and
     * the lookups list is missing or has under 10 words. Example: an anonymous user with 9
     * translations gets false, and with 12 gets true. Other types need a logged-in user and a list
     * of at least one word.
     */
    private boolean canShowTeaser(String type)
    {
        ArrayList<Integer> previousTranslations = (ArrayList<Integer>) ApplicationData.getInstance().getPreviousTranslations();
        if (type.equals("lookups"))
            return !((ApplicationData.getInstance().getUserDetails().isLoggedInUser() &&
                    (ApplicationData.getInstance().getListMetaDataByType("lookups") == null ||
                            ApplicationData.getInstance().getListMetaDataByType("lookups").size<10)) ||
                    previousTranslations.size() < 10);
        else
            return ApplicationData.getInstance().getUserDetails().isLoggedInUser() &&
                    ApplicationData.getInstance().getListMetaDataByType(type) != null &&
                    ApplicationData.getInstance().getListMetaDataByType(type).size > 0;
    }

    /**
     * The teaser is removed and its ID recorded right away. A forced reload is then queued, so
     * hasTeaser is false until that reload finishes.
     */
    public void changeTeaser(Context context, String type) {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new RuntimeException("changeTeaser must called from main thread");
        QuizItemModel current = cachedTeasers.remove(type);
        if (current != null)
            replacedIds.put(type, current.MelingoID);
        saveCache();
        loadTeaser(context, type, true);
    }

    /**
     * Queued in the order lookups, problem, user. Types that are invalid for the current user are
     * skipped without queuing.
     */
    public void preloadTeasers(Context context) {
        tryLoadTeaser(context, "lookups");
        tryLoadTeaser(context, "problem");
        tryLoadTeaser(context, "user");
    }

    /**
     * Non-forced, so a teaser already cached for the type is kept.
     */
    public boolean tryLoadTeaser(Context context, String type) {
        return loadTeaser(context, type, false);
    }

    /**
     * Returns null when no teaser is cached, or when the type is not valid for the current user,
     * so callers must check the result.
     */
    public TeaserViewController createViewController(Context cntx, String type, String source, String variant, boolean autoLoadQuiz)
    {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new RuntimeException("createTraserViewController must called from main thread");

        if (!hasTeaser(type))
            return null;

        return new TeaserViewController(cntx, type, source, variant, autoLoadQuiz);
    }

    /**
     * Replaces the map instead of clearing it. saveCache then stores the empty map for every user,
     * because the map is empty.
     */
    public void clearCache() {
        cachedTeasers = new ConcurrentHashMap<>();
        saveCache();
    }

    /**
     * False for "user" and "problem" when logged out, even if an entry is cached.
     */
    public boolean hasTeaser(String type) {
        return isValidTeaserType(type) && getCachedItem(type) != null;
    }

    /**
     * Replaces the teaser only when its word is among the removed IDs. A null list or a missing
     * teaser does nothing.
     */
    public void onItemsRemoved(Context context, String type, List<Integer> removedIds) {
            QuizItemModel cached = getCachedItem(type);
            if (removedIds != null &&
                cached!=null &&
                removedIds.contains(cached.MelingoID))
                changeTeaser(context, type);
    }

    // Waits in the background until no teaser is loading, then runs the action on the main thread
    public void runAsync(Runnable action) {
        taskQueue.post(new Runnable() {
            @Override public void run() {
                cacheReady.block();
                // Holding the worker until the action has run means that the next queued job
                // checks cacheReady only after this action has had the chance to close it.
                final ConditionVariable ran = new ConditionVariable(false);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        try {
                            action.run();
                        } finally {
                            // Opened in finally so that an exception in the action cannot leave
                            // the worker blocked forever.
                            ran.open();
                        }
                    }
                });
                ran.block();
            }
        });
    }

    /**
     * Built by createViewController around the teaser cached at that moment. attach binds a
     * TeaserView and wires the options, loadQuiz fetches the full quiz, and actions queued by
     * runAsync wait until the quiz is loaded or has failed.
     */
    public class TeaserViewController {
        private String teaserType;
        public QuizItemModel quizItem;
        /**
         * Position of the correct answer among the four options, set in bindView.
         */
        int selectedIndex;
        Context context;
        private boolean autoLoad;
        TeaserView view;
        String source;
        String variant;
        /**
         * Quiz items from the second loader in loadQuiz. listItems holds the first loader's
         * result. Both are set together, only when the second load succeeds.
         */
        private QuizListItemsModel quizItems;
        private QuizListItemsModel listItems;
        private TaskExecutor taskQueue = new TaskExecutor(false);
        /**
         * Starts closed. It opens on a successful load or in dismissOnError, so queued actions
         * always get released.
         */
        private ConditionVariable loadedCondition = new ConditionVariable(false);

        private TeaserViewController(Context context, String type, String source, String variant, boolean autoLoadQuiz)
        {
            this.context = context;
            teaserType = type;
            quizItem = getCachedItem(type);
            this.source = source;
            this.variant = variant;
            autoLoad = autoLoadQuiz;
            // With autoLoad, fetching starts now. Otherwise onAnswerSelected starts it on the
            // first answer.
            if (autoLoadQuiz)
                loadQuiz();
        }

        /**
         * index is the chosen option. The retry listener passes -1, which records no answer.
         */
        final void onAnswerSelected(final int index) {
            trackClick();
            view.resetState();
            // loadQuiz closes loadedCondition before the action below is queued, so the action
            // waits for this fresh load.
            if (!autoLoad)
                loadQuiz();

            runAsync(new Runnable() {
                @Override
                public void run() {
                    // Also reached after dismissOnError, which opens the gate with no quiz loaded,
                    // so a missing or empty quiz just dismisses the view.
                    if (quizItems == null || quizItems.ListDictionaryItem.size() == 0)
                    {
                        view.dismiss();
                        return;
                    }

                    // Records the chosen answer on the teaser word so that the quiz opens with it
                    // already answered.
                    quizItem.resetGameParams();
                    if (index!=-1) {
                        quizItem.ItemResult.userAnswer = quizItem.DistractionsList.get(index);
                        quizItem.ItemResult.IsStarted = true;
                    }

                    // Put the teaser's word first in the quiz
                    Utilities.shuffleList(quizItems.ListDictionaryItem);
                    // If the teaser word is not in the list, the last item is dropped instead,
                    // which keeps the length unchanged. Example: 10 items without the teaser, drop
                    // one to get 9, insert the teaser to get 10.
                    if (!quizItems.ListDictionaryItem.remove(quizItem))
                        quizItems.ListDictionaryItem.remove(quizItems.ListDictionaryItem.size() - 1);
                    quizItems.ListDictionaryItem.add(0, quizItem);

                    Intent settings = new Intent();
                    // The intent carries only the list's ID; the list itself is stored in the
                    // shared map under that ID.
                    ApplicationData.getInstance().CurrentQuizListItemsModel.put(listItems.ID, listItems);
                    settings.putExtra("EXTRA_WORDS_LIST", listItems.ID);
                    Utilities.ParcelHelper.putInIntent(settings, "EXTRA_QUIZ_ITEMS", quizItems);

                    settings.putExtra("EXTREA_CALLED_FROM_MY_TRANSLATION_TEASER", true);
                    settings.putExtra("EXTREA_CALLED_FROM_TEASER", true);
                    settings.putExtra("EXTREA_MY_TRANSLATION_TEASER_TITLE", quizItem.Title);
                    IntentNavigator.navigateWithListener(NavigationTarget.QuizTabActivity, context, settings, null, listItems.ListsMetaData.ID, false, null);

                    // Handler() binds to the current looper, which is the main one because the
                    // action runs there. The view is dismissed 2 seconds after navigation starts.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.dismiss();
                        }
                    }, 2000);
                }
            });
        }

        /**
         * Opening the gate releases queued actions, which then find no quiz and dismiss. Clearing
         * autoLoad makes the next answer or retry load again.
         */
        private void dismissOnError() {
            if (view != null)
                view.dismiss();

            autoLoad = false;
            loadedCondition.open();
        }

        /**
         * Sends one analytics event per click. Lookups use the dictionary event for the
         * "Dictionary" variant, or else a custom event whose value is 1 for logged-in users and 0
         * otherwise.
         */
        private void trackClick()
        {
            if (teaserType.equals("lookups"))
        {
            if (variant.equals("Dictionary"))
                AnalyticsTracker.sendEvent(
                        source,
                        AnalyticsTracker.EventNames.LOOKUPS_TEASER_DICTIONARY_CLICK,
                        quizItem.Title);
            else {
                int isLoggedInUser = ApplicationData.getInstance().getUserDetails().isLoggedInUser() ? 1 : 0;
                AnalyticsTracker.EventBuilder event = new AnalyticsTracker.EventBuilder();
                event.setCategory(source);
                event.setAction("MyTranslationsTeaserClick" + variant);
                event.setLabel(quizItem.Title);
                event.setValue(isLoggedInUser);
                AnalyticsTracker.send(event);
            }
        }
        else if (teaserType.equals("user")) {
            AnalyticsTracker.EventBuilder event = new AnalyticsTracker.EventBuilder();
            event.setCategory(source);
            event.setAction("MyWordsTeaserClick" + variant);
            event.setLabel(quizItem.Title);
            AnalyticsTracker.send(event);
        }
        else {
            AnalyticsTracker.EventBuilder event = new AnalyticsTracker.EventBuilder();
            event.setCategory(source);
            event.setAction("MyMistakesTeaserClick" + variant);
            event.setLabel(quizItem.Title);
            AnalyticsTracker.send(event);
        }
        }

        /**
         * Shows the hint popup anchored to the view's answer area.
         */
        private void showHint() {
            View anchor = view.getAnswerAnchor();
            Utilities.showHintPopup(context, anchor, context.getString(R.string.teaserHintTitle), context.getString(R.string.teaserHintMessage));
        }

        // Waits in the background until the quiz is loaded, then runs the action on the main thread
        private void runAsync(Runnable action) {
            taskQueue.post(new Runnable() {
                @Override public void run() {
                    // Unlike the outer runAsync, this one does not wait for the action to finish,
                    // and once the gate is open every queued action passes at once.
                    loadedCondition.block();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            action.run();
                        }
                    });
                }
            });
        }

        public View getView2() {
            return view.getView();
        }

        /**
         * Needs view to be set by attach and DistractionsList to hold at least four entries.
         * selectedIndex ends on the last option that equals the correct answer.
         */
        void bindView() {
            view.setOnTeaserClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    AnalyticsTracker.sendEvent(
                            source,
                            AnalyticsTracker.EventNames.TEASER_HINT_CLICK,
                            quizItem.Title);
                    showHint();
                }
            });
            view.setOnRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Utilities.isConnected()) {
                        SingleMessageDialog.showMessage(context, context.getString(R.string.noInternetConnection), false);
                        return;
                    }

                    onAnswerSelected(-1);
                }
            });

            for (int i=0; i<4; i++) {
                if (quizItem.DistractionsList.get(i).equals(quizItem.CorrecttAnswer))
                    selectedIndex = i;
                final int idx = i;
                view.addOption(i, quizItem.DistractionsList.get(i), new View.OnClickListener() {
                    @Override public void onClick(View vv)
                    {
                        // Reveals the result first. After 300 ms it opens the quiz if connected,
                        // or else shows the no-connection message.
                        view.showAnswer(idx, selectedIndex, new Runnable() {
                            @Override
                            public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (Utilities.isConnected())
                                        onAnswerSelected(idx);
                                    else
                                        SingleMessageDialog.showMessage(context, context.getString(R.string.noInternetConnection), false);
                                }
                            }, 300);
                            }
                        });
                    }
                });
            }

            view.setWord(quizItem.Title);
            view.setTeaserType(teaserType);
        }

        /**
         * Loads in two stages: the first loader yields the list items, then the quiz items come
         * from GetAnonymousQuizTask for anonymous users or from a second list loader for logged-in
         * users.
         */
        void loadQuiz() {
            loadedCondition.close();
            WordListsMetaDataModel wordListMetaData;
            List<Integer> wordIds;
            boolean userLoggedIn = ApplicationData.getInstance().getUserDetails().isLoggedInUser();

            // Anonymous lookups use locally built metadata flagged as a teaser, with the previous
            // translations as word IDs. Every other case uses the server list's metadata and no ID
            // list.
            if (!userLoggedIn && teaserType.equals("lookups")) {
                wordListMetaData=new WordListsMetaDataModel();
                wordListMetaData.icon = AppConfig.myLookupsFontName;
                wordListMetaData.type="lookups";
                wordListMetaData.description=AppConfig.myLookupsListDescription;
                wordListMetaData.category_name=wordListMetaData.description;
                wordListMetaData.isTeaser = true;
                wordListMetaData.setName(context, R.string.myLookupsListName);
                wordIds= ApplicationData.getInstance().getPreviousTranslations();
            }
            else {
                wordListMetaData = ApplicationData.getInstance().getListMetaDataByType(teaserType);
                wordIds = null;
            }

            WordListFactory.createWordListLoaderWithIds(
                    wordListMetaData,
                    new Observer2() {
                        @Override
                        public void onUpdate(Observable2 v) {
                            if (v.isEmpty()) {
                                dismissOnError();
                                return;
                            }

                            final QuizListItemsModel firstItems = (QuizListItemsModel) v.getData();
                            Observer2 itemsLoaded = new Observer2() {
                                @Override
                                public void onUpdate(Observable2 v) {
                                    if (v.isEmpty()) {
                                        dismissOnError();
                                        return;
                                    }

                                    QuizListItemsModel items = (QuizListItemsModel) v.getData();
                                    quizItems = items;
                                    listItems = firstItems;
                                    loadedCondition.open();
                                }
                            };

                            if (!userLoggedIn)
                                (new GetAnonymousQuizTask(0L, itemsLoaded, wordIds, wordListMetaData)).start();
                            else
                                WordListFactory.createWordListLoader(
                                        wordListMetaData,
                                        itemsLoaded,
                                        0,
                                        true,
                                        context).start();
                        }
                    },
                    0,
                    userLoggedIn, context, wordIds).start();
        }

        /**
         * Binds right away, so quizItem must be non-null. It also replaces the context that was
         * given at construction.
         */
        public void attach(Context context, TeaserView vv) {
            this.context = context;
            this.view = vv;
            bindView();
        }

        /**
         * The root of the view last passed to attach().
         */
        public View getContentView() {
            return view.getView();
        }
    }

    /**
     * Implemented by the UI. Option positions run from 0 to 3, and showAnswer calls onDone after
     * revealing idx against correctIdx.
     */
    public interface TeaserView
    {
        View getView();
        void setTeaserType(String type);
        void setWord(String word);
        void setOnTeaserClickListener(View.OnClickListener listener);
        void setOnRetryListener(View.OnClickListener listener);
        void addOption(int idx, String title, View.OnClickListener listener);
        void showAnswer(int idx, int correctIdx, Runnable onDone);
        View getAnswerAnchor();
        void resetState();
        void dismiss();
    }
}
