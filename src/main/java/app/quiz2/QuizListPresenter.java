/*
 * Drives a word-list quiz: it holds the current QuizListItemsModel, the question position and the
 * running score, and hands items to a MultiChoiceController. Lists arrive through loaders built by
 * WordListFactory, and their results reach ListLoadCallback. Request tag 111 reloads the current
 * list and shows the current item, while tag 222 installs a fresh list through setQuizList and
 * opens the quiz fragment. loadLists picks the next list of the same kind, then either sends the
 * user to that kind's list screen when the list is locked or feeds it to the same callback. On
 * teaser lists an unregistered user gets a placeholder at the third item until a login observer,
 * kept on the activity's task holder, reports a sign-in. onCreate writes the state into a Bundle
 * and onSaveState reads it back.
 */
package app.quiz2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import app.account.ui.RegistrationFragment;
import app.config.AppConfig;
import app.config.GameType;
import app.config.NavigationTarget;
import app.contracts.Observable2;
import app.contracts.Observer2;
import app.dialogs.SingleMessageDialog;
import app.purchase.PremiumController;
import app.R;
import app.quiz.QuizSizes;
import app.quiz.view.QuizListView;
import app.quiz.view.QuizQuestionView;
import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.InAppPurchaseHelper;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.modules.LoginHelper;
import com.elmerel.common.modules.QuizListLoader;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.modules.WordListFactory;
import com.elmerel.common.utilities.Utilities;
import com.weltevex.activities.QuizTabActivity;
import com.weltevex.views.MultiChoiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class QuizListPresenter extends QuizStateBase implements QuizQuestionView, RegistrationFragment.RegistrationCallback {

    /**
     * Repeats the last load (loadItems or reload); it is queued as a pending runnable after a load
     * error and is also returned by getRunnables.
     */
    private Runnable retryAction;
    private int totalScore = 0;
    private List<WordListsMetaDataModel> wordLists;
    public QuizListItemsModel quizList2;
    public int perQuestionScore;
    public boolean inRetake;
    public boolean inLoadNextQuiz;
    private MultiChoiceController view;
    private boolean showRegistration;
    private Observable2 loadTask;
    private WordListsMetaDataModel wordList;
    /**
     * Set when state is read back from a Bundle; reload then replays the held list instead of
     * fetching it, and clears the flag.
     */
    private boolean restoredState = false;
    private boolean fromZone;

    /**
     * A null quiz leaves loaded false, so the next reload fetches the list for category.
     */
    public QuizListPresenter(MultiChoiceController view, QuizListItemsModel quiz, WordListsMetaDataModel category, int order, Context context) {
        super(quiz, order, context, view);
        this.view = view;
        loaded = quiz != null;
        wordList = category;
    }

    public QuizListPresenter (MultiChoiceController view, int questionIndex,
                              Context context, QuizListItemsModel list, boolean inRetake, boolean fromZone) {
        super(list, questionIndex, context, view);
        this.view = view;

        // Questions are shuffled only for a first play outside the zone of a list that is not a
        // quick quiz; retakes keep their order.
        if (!fromZone && !inRetake && !quizList2.ListsMetaData.isQuickQuizList()) {
            Utilities.shuffleList(quizList2.ListDictionaryItem);
        }

        // The registration gate is armed only on a first play of a teaser list by a user who is
        // not logged in.
        if (!inRetake && quizList2.ListsMetaData.isTeaser && !ApplicationData.getInstance().getUserDetails().isLoggedInUser()) {
            showRegistration = true;
        }

        this.fromZone = fromZone;

        loaded = true;
        itemCount = getQuestionCount();
        perQuestionScore = getPointsPerQuestion();

        // Coming from the zone, the first item's stored answer is graded and scored at once.
        if (this.fromZone && !inRetake) {
            // Simulate selection of the first item
            QuizItemModel questionItem = quizList2.ListDictionaryItem.get(0);
            questionItem.ItemResult.IsExpected = questionItem.CorrecttAnswer.equals(
                    questionItem.ItemResult.userAnswer);
            onQuestionSelected(questionItem);
        }
    }

    /**
     * Steps position back by one so that nextQuestion, which increments before reading, lands on
     * the gated index again: a gate at 2 gives position 1, and the next call returns item 2. The
     * login observer is then unregistered.
     */
    private void onLoginStateChanged() {
        showRegistration = false;

        if (position != 0) {
            --position;
        }
        view.showItem(null);

        QuizTabActivity.QuizTabHolder holder = (QuizTabActivity.QuizTabHolder) ((QuizTabActivity) context).getTaskFragment();
        if (holder.cleaner != null) {
            holder.cleaner.unregister();
        }
    }


    /**
     * finished = true makes the next nextQuestion call return the item at position 0 without
     * advancing.
     */
    private void resetQuizState() {
        finished = true;
        position = 0;
        totalScore = 0;
    }

    private void savePlayedList(QuizListItemsModel quiz) {
        // The key carries the list type, so each kind of list keeps its own last-played entry,
        // stored as categoryOrder minus one.
        SharedPrefsHelper.putInt("PREF_LAST_PLAYED_LIST" + quiz.ListsMetaData.type, quiz.ListsMetaData.categoryOrder - 1);
    }

    private int scoreForAnswer(QuizItemModel answer) {
        if (answer == null || !answer.ItemResult.IsExpected)
            return 0;

        return getPointsPerQuestion();
    }

    // On the third item of a teaser list an unregistered user gets a placeholder instead of the question
    private Object getCurrentItemOrGate() {
        if (position == 2 && showRegistration && !ApplicationData.getInstance().getUserDetails().isLoggedInUser()) {
            // The registrar sits on the activity's task holder, so it is registered once per
            // holder and can outlive this presenter; owner is repointed on every call so a login
            // reaches the presenter now in use.
            QuizTabActivity.QuizTabHolder holder = (QuizTabActivity.QuizTabHolder) ((QuizTabActivity) context).getTaskFragment();
            if (holder.cleaner == null) {
                holder.cleaner = new LoginObserverRegistrar();
                holder.cleaner.register();
            }
            holder.cleaner.loginObserver.owner = this;
            // A bare Object, not a QuizItemModel, tells the caller to show the gate.
            return new Object();
        }

        return quizList2.ListDictionaryItem.get(position);
    }

    public Object nextQuestion() {
        // After resetQuizState the first call returns the item at the current position without
        // advancing: position 0 yields item 0, and the following call moves to 1.
        if (finished && position < itemCount) {
            finished = false;
            return getCurrentItemOrGate();
        }

        ++position;
        // Past the last index currentItem is returned and position stays at or beyond itemCount.
        return position >= itemCount
                ? currentItem
                : getCurrentItemOrGate();
    }

    public void exitQuiz() {
        // Quizzes opened from the zone go back to it before this activity finishes.
        if (fromZone)
            IntentNavigator.startActivityWithIntent(NavigationTarget.MyZoneActivity, context, null);
        ((Activity)context).finish();
    }

    public void loadLists() {
        QuizListLoader.openNextList(context, wordLists, quizList2.ListsMetaData, new QuizListLoader.QuizFilterCallback() {
            @Override
            public boolean matches(WordListsMetaDataModel category) {
                // Only lists of the same kind as the current one qualify: quick quiz, learn-words,
                // otherwise game lists.
                if (quizList2.ListsMetaData.isQuickQuizList()) {
                    return category.isQuickQuizList();
                } else if (quizList2.ListsMetaData.isLearnWordsList()) {
                    return category.isLearnWordsList();
                } else {
                    return category.isGameList();
                }
            }

            @Override
            public String getTypeName() {
                return quizList2.ListsMetaData.isQuickQuizList() ? "grammar"
                        : quizList2.ListsMetaData.isLearnWordsList() ? "system"
                        : "quiz";
            }

            @Override
            public void onItemSelected(final List<WordListsMetaDataModel> lists, final QuizListItemsModel quizList) {
                wordLists = lists;

                // finishing = true is passed on to showQuizFragment once the list is shown.
                ListLoadCallback callback = new ListLoadCallback(true);

                InAppPurchaseHelper.SkuMatcher skuMatcher = new InAppPurchaseHelper.SkuMatcher() {
                    @Override
                    public boolean matches(String input) {
                        // A list counts as owned when either its own SKU (the package prefix plus
                        // the list ID) or the premium SKU is owned.
                        return input.equals(AppConfig.listPackagePrefix + String.valueOf(quizList.ID)) ||
                                input.equals(PremiumController.premiumSku);
                    }
                };

                quizList.ListsMetaData.isLocked = quizList.ListsMetaData.isPaidList
                        && !InAppPurchaseHelper.getInstance().hasOwnedSku(skuMatcher, true);
                WordListsMetaDataModel category = quizList.ListsMetaData;

                // A locked list sends the user to the list screen of its kind, with the list's
                // categoryOrder as an extra, and closes the quiz.
                if (category.isLocked) {
                    NavigationTarget target;
                    if (category.isQuickQuizList()) {
                        target = NavigationTarget.QuickQuizesMetaActivity;
                    } else if (category.isLearnWordsList()) {
                        target = NavigationTarget.WordListMetaDataActivity;
                    } else if (category.isGameList()) {
                        target = NavigationTarget.QuizGameActivtiy;
                    } else {
                        target = NavigationTarget.MyZoneActivity;
                    }

                    IntentNavigator.navigateWithCallback(target, context, new IntentNavigator.OnIntentReadyListener() {
                        @Override
                        public void onIntentReady(Intent intent) {
                            intent.putExtra("EXTRA_WORDS_LISTS_META_DATA_CURRENT_LIST", quizList.ListsMetaData.categoryOrder);
                        }
                    });
                    ((Activity)context).finish();
                } else {
                    ((BaseActivity) context).trackEventWithLabel(AnalyticsTracker.EventNames.listSelected, category.getName(false));
                    // Unlocked lists skip the loader and go straight to the callback with doCheck
                    // false and tag 222, which installs the list and opens the quiz fragment.
                    callback.onListLoaded(false, 222L, quizList);
                    savePlayedList(quizList);
                }
            }
        });
    }

    public boolean canReturnToList() {
        return false;
    }

    public void loadItems() {
        retryAction = new Runnable() {
            @Override
            public void run() {
                loadItems();
            }
        };
        boolean isPrivate = quizList2.ListsMetaData.isPrivateList();
        WordListsMetaDataModel category = quizList2.ListsMetaData;
        // Nothing is fetched until a list is loaded; the loader uses tag 222 with finishing false.
        if (loaded) {
            loadTask = WordListFactory.createWordListLoader(category, new ListLoadCallback(false), 222, isPrivate, context);
            loadTask.reload();
        }
    }


    private class ListLoadCallback implements Observer2 {

        boolean finishing;

        ListLoadCallback(boolean finishing) {
            this.finishing = finishing;
        }

        /**
         * When doCheck is true no new data arrived, so quizList2 is kept and only counts are
         * refreshed; otherwise list replaces quizList2, is shuffled unless it is a quick-quiz
         * list, and is pushed to the activity, which must implement QuizListView and extend
         * BaseActivity.
         */
        private void onListLoaded(boolean doCheck, long tag, QuizListItemsModel list) {
            if (!doCheck) {
                quizList2 = list;

                if (!list.ListsMetaData.isQuickQuizList()) {
                    Utilities.shuffleList(quizList2.ListDictionaryItem);
                }
                ((QuizListView) context).showItems(quizList2);
                ((BaseActivity) context).updateTitles();
            }

            // A missing list or item list counts as zero items, which leads to
            // invokeActivityAction below.
            itemCount = quizList2 != null && quizList2.ListDictionaryItem != null
                    ? quizList2.ListDictionaryItem.size()
                    : 0;

            perQuestionScore = getPointsPerQuestion();

            // Tag 111, or a check with no new data, shows the current item of the list already
            // held.
            if (doCheck || tag == 111L) {
                if (itemCount != 0) {
                    view.loadCurrentItem();
                    loaded = true;
                } else {
                    invokeActivityAction(context);
                }
            } else if (tag == 222L) {
                if (itemCount != 0) {
                    if (setQuizList(list)) {
                        // The fragment switch is posted to a Handler so it runs after this
                        // callback returns; view.closed is checked again because the screen may
                        // have closed in between.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (view.closed) {
                                    return;
                                }
                                inRetake = false;
                                inLoadNextQuiz = false;
                                // The current item's time is reset to its full default before the
                                // quiz fragment appears.
                                resetItemTime();
                                view.showQuizFragment(finishing, true);
                            }
                        });
                    }
                } else {
                    view.showQuizFragment(finishing, false);
                    invokeActivityAction(context);
                }
            }
        }

        @Override
        public void onUpdate(Observable2 input) {
            if (view.closed) {
                return;
            }
            // A null input comes from reload replaying restored state: doCheck stays true, so the
            // -999 tag is never compared.
            if (input == null || !input.isEmpty()) {
                long requestCode = -999L;
                boolean doCheck = true;
                QuizListItemsModel list = null;
                if (input != null) {
                    // The request code comes from getLastUpdated and is compared with 111 and 222
                    // in onListLoaded.
                    requestCode = input.getLastUpdated();
                    doCheck = false;
                    list = (QuizListItemsModel) input.getData();
                }

                onListLoaded(doCheck, requestCode, list);
            } else {
                // An empty result while still loading queues retryAction and shows the load error
                // message; an empty finished load goes to invokeActivityAction.
                if (input.isLoading()) {
                    Utilities.addPendingRunnable(retryAction);
                    SingleMessageDialog.showMessage(context,
                            context.getString(R.string.loadErrorMessage), true);
                } else {
                    invokeActivityAction(context);
                }
            }
        }
    }

    public void reload() {
        // Retakes and next-quiz loads keep the current list: loaded is set, and the view shows
        // content for a retake or the load error otherwise.
        if (inRetake || inLoadNextQuiz) {
            loaded = true;
            if (inRetake)
                view.showContent();
            else {
                view.showLoadError();
            }
            return;
        }

        retryAction = new Runnable() {
            @Override
            public void run() {
                reload();
            }
        };
        // A presenter with nothing loaded fetches the word list with tag 111; a restored one
        // replays the held list through onUpdate(null) without fetching, then clears restoredState
        // so later calls take the last branch.
        if (!loaded || restoredState) {
            ListLoadCallback loadCallback = new ListLoadCallback(true);
            loadTask = WordListFactory.createWordListLoader(wordList, loadCallback, 111, wordList.isPrivateList(), context);

            if (!loaded)
                loadTask.reload();
            else {
                loadCallback.onUpdate(null);
                restoredState = false;
            }
        } else {
            // When the list is already loaded, the item count is refreshed and the current item is
            // shown directly.
            itemCount = quizList2 != null && quizList2.ListDictionaryItem != null
                    ? quizList2.ListDictionaryItem.size()
                    : 0;

            if (view != null)
                view.loadCurrentItem();
        }
    }

    public void resetItemTime() {
        QuizItemModel currentItem = quizList2.ListDictionaryItem.get(position);
        // Overwrites the stored time with the type's default, so QuestionTimerPresenter starts
        // this item from the full count rather than a leftover value.
        currentItem.ItemResult.TimeLeft = QuizSizes.getQuestionCount(currentItem.Type);
    }

    @Override
    public void showAnswer(boolean toResult, QuizItemModel item) {
        if (view != null) {
            view.showItem(item);
        }
    }

    @Override
    public void onRegistrationResult(boolean isLoggedIn) {
        // Only a successful login steps position back to show the gated item; a failed one keeps
        // the gate armed.
        showRegistration = !isLoggedIn;
        if (isLoggedIn && position != 0) {
            --position;
        }

        view.showItem(null);
    }

    @Override
    public WordListsMetaDataModel getWordList() {
        return quizList2.ListsMetaData;
    }

    @Override
    public void setLoading(boolean loading) {
        // QuestionTimerPresenter passes true while its timer runs and false on pause; the value
        // becomes view.canShowExitDialog.
        view.canShowExitDialog = loading;
    }

    @Override
    public int getCurrentIndex() {
        return totalScore;
    }

    @Override
    public void onRegisterStarted() {
        showRegistration = false;
    }

    @Override
    public int getQuestionCount() {
        return quizList2.ListDictionaryItem == null ? 0 : quizList2.ListDictionaryItem.size();
    }

    @Override
    public int getCorrectCount() {
        return position;
    }

    @Override
    public List<QuizItemModel> getItems() {
        return quizList2.ListDictionaryItem;
    }

    @Override
    public void onQuestionSelected(QuizItemModel question) {
        int score = scoreForAnswer(question);

        // perQuestionScore is 0 only before it has been computed, because getPointsPerQuestion
        // never returns 0; before the last question each correct answer just adds its points.
        if (perQuestionScore == 0
                || position < itemCount - 1) {
            totalScore += score;
            return;
        }

        // last question: a fully correct quiz scores 100
        boolean isPerfect = true;
        // The loop stops at the first item that is not correct.
        for (QuizItemModel item : quizList2.ListDictionaryItem) {
            isPerfect &= item.ItemResult.IsExpected;
            if (!isPerfect)
                break;
        }

        // With 7 questions each is worth 14, so 7 correct answers would total 98; the perfect
        // check raises that to 100.
        totalScore = isPerfect
                ? 100
                : totalScore + score;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // These keys must match the ones read in onSaveState exactly, spelling included.
        bundle.putInt("CurrentQusestionIndex", position);
        bundle.putInt("TotalScore", totalScore);
        bundle.putBoolean("InRetake", inRetake);
        bundle.putBoolean("InLoadNextQuiz", inLoadNextQuiz);
        bundle.putBoolean("ShouldShowRegisteration", showRegistration);
        bundle.putBoolean("isLoadComplete", loaded);
    }

    @Override
    public ArrayList<Runnable> getRunnables() {
        ArrayList<Runnable> pool = super.getRunnables();
        if (retryAction != null) {
            pool.add(retryAction);
        }

        return pool;
    }

    @Override
    public boolean setQuizList(QuizListItemsModel quiz) {
        // A null quiz is stored and reported as failure, and the quiz state is not reset.
        if (null == quiz) {
            quizList2 = quiz;
            return false;
        }

        resetQuizState();

        try {
            quizList2 = quiz;
            wordList = quiz.ListsMetaData;
            WordListsMetaDataModel category = quizList2.ListsMetaData;
            // Records the list size as the game's total items; any failure here is sent to
            // analytics and swallowed, so the list is still installed and saved.
            ApplicationData.getInstance().GamesResults.getGameResult(
                    category.ID, GameType.getGameType(category), true).TotalGameItems = quizList2.ListsMetaData.size;
        } catch (Exception ex) {
            AnalyticsTracker.sendEvent("Exception",
                    "setMultchoiceItemsModelError",
                    ex.getMessage());
        }

        savePlayedList(quiz);

        return quizList2 != null;
    }

    @Override
    public void onSaveState(Bundle bundle) {
        super.onSaveState(bundle);

        // restoredState makes the next reload replay this state instead of fetching; missing
        // booleans default to false and the missing ints to 0.
        restoredState = true;

        position = bundle.getInt("CurrentQusestionIndex");
        totalScore = bundle.getInt("TotalScore");
        inRetake = bundle.getBoolean("InRetake", false);
        inLoadNextQuiz = bundle.getBoolean("InLoadNextQuiz", false);
        showRegistration = bundle.getBoolean("ShouldShowRegisteration", false);
        loaded = bundle.getBoolean("isLoadComplete", false);
    }

    public int getPointsPerQuestion() {
        // Under ten items the 100 points are split by integer division (3 items give 33 each);
        // zero items give Integer.MAX_VALUE; ten or more give 10 each.
        return (itemCount < 10)
                ? itemCount == 0
                ? Integer.MAX_VALUE
                : 100 / itemCount
                : 10;
    }


    /**
     * Holds at most one LoginStateObserver and adds it to LoginHelper only when none is held.
     */
    public static class LoginObserverRegistrar {
        LoginStateObserver loginObserver;

        public void register() {
            if (loginObserver == null) {
                loginObserver = new LoginStateObserver();
                LoginHelper.addLoginObserver(loginObserver);
            }
        }

        public void unregister() {
            if (loginObserver != null)
                LoginHelper.removeLoginObserver(loginObserver);

            // Clearing the reference lets a later register add a fresh observer.
            loginObserver = null;
        }
    }

    public static class LoginStateObserver implements Observer {
        QuizListPresenter owner;

        @Override
        public void update(Observable observable, Object data) {
            // Acts only when a user is logged in and an owner presenter has been set.
            if (ApplicationData.getInstance().getUserDetails().isLoggedInUser()
                    && owner != null) {
                owner.onLoginStateChanged();
            }
        }
    }
}
