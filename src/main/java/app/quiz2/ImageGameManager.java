/*
 * Drives the image quiz: it restores the saved category and question position from shared
 * preferences, loads the category metadata list and then the games of the current category, and
 * hands one question at a time to an ImageGameCallback. start must run first, because
 * requestQuestion, nextCategory and the category helpers read metaModels, which only metaListener
 * fills. A teaser question passed in the launch intent replaces the normal flow with a
 * one-question set. Progress is written back to preferences on each step and synced for logged-in
 * users.
 */
package app.quiz2;

import android.content.Context;
import android.content.Intent;

import app.contracts.Observable2;
import app.contracts.Observer2;

import com.elmerel.common.models.ImageGameMetaModel;
import com.elmerel.common.models.ImageGameModel;
import com.elmerel.common.models.ImageGameQuizItem;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.ImageGameLoader;
import com.elmerel.common.modules.ImageGameSyncTask;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.GsonAdapterRegistry;

import java.util.ArrayList;
import java.util.List;

public class ImageGameManager {

    private final Context context;

    /**
     * Position of the current category in metaModels; persisted as IMAGE_GAME_CURRENT_CATEGORY.
     */
    private int categoryIndex;

    /**
     * True while the one-question teaser set is active; cleared once the teaser is answered.
     */
    private boolean fromTeaser;
    /**
     * Zero-based position in quizItems, restored from IMAGE_GAME_CURRENT_QUESTION.
     */
    private int questionIndex;

    private List<ImageGameQuizItem> quizItems;

    private List<ImageGameMetaModel> metaModels;

    /**
     * Receives the next ready question; quizListener clears it after one notification, so each
     * request gets a single answer.
     */
    private ImageGameCallback callback;

    private ImageGameQuizItem teaserItem;

    public ImageGameManager(Context aContext) {
        questionIndex = SharedPrefsHelper.getIntOrDefault("IMAGE_GAME_CURRENT_QUESTION", 0);
        categoryIndex = SharedPrefsHelper.getIntOrDefault("IMAGE_GAME_CURRENT_CATEGORY", 0);
        fromTeaser = false;
        context = aContext;
    }

    /**
     * Wraps to the first category after the last one: with 3 categories, index 1 gives 2 and index
     * 2 gives 0.
     */
    protected int computeNextCategory() {
        int latestCatgoeryIndex;
        if (metaModels.size() > categoryIndex + 1) {
            latestCatgoeryIndex = categoryIndex + 1;
        } else {
            latestCatgoeryIndex = 0;
        }
        return latestCatgoeryIndex;
    }

    /**
     * For a logged-in user, first syncs progress and, when the sync returns data, reloads both
     * indices from preferences before running the action; otherwise the action runs at once.
     */
    private void runAfterLoginCheck(Runnable aRunnable) {
        if (ApplicationData.getInstance().getUserDetails().isLoggedInUser()) {
            new ImageGameSyncTask(new Observer2() {
                @Override
                public void onUpdate(Observable2 aObservable) {
                    if (!aObservable.isEmpty()) {
                        questionIndex = SharedPrefsHelper.getIntOrDefault("IMAGE_GAME_CURRENT_QUESTION", 0);
                        categoryIndex = SharedPrefsHelper.getIntOrDefault("IMAGE_GAME_CURRENT_CATEGORY", 0);
                    }
                    aRunnable.run();
                }
            }).start();

        } else {
            aRunnable.run();
        }

    }

    /**
     * Stores the category list, then either serves the teaser alone or loads the games of the
     * saved category.
     */
    private ImageGameLoader.MetaListCallback metaListener = new ImageGameLoader.MetaListCallback() {
        @Override
        public void onMetaLoaded(List<ImageGameMetaModel> aDataset) {
            metaModels = aDataset;
            ImageGameMetaModel meta = null;
            if (fromTeaser) {
                quizItems = new ArrayList<>();
                quizItems.add(teaserItem);
                questionIndex = 0;
                // Picks the category whose ListId matches the teaser's list; if several match the
                // last one wins, and if none match the callback gets a null meta.
                for (ImageGameMetaModel aMeta :
                        metaModels) {
                    if (aMeta.ListId == teaserItem.getListID()) {
                        meta = aMeta;
                    }
                }
                callback.onQuestionReady(meta, teaserItem);
            } else {
                ImageGameLoader.loadGame(quizListener, metaModels.get(categoryIndex));
            }
        }
    };

    /**
     * Builds the question set for the current category, reconciles it with a teaser that was
     * already shown, notifies the callback and saves the current question ID.
     */
    private ImageGameLoader.GameListCallback quizListener = new ImageGameLoader.GameListCallback() {
        @Override
        public void onGamesLoaded(List<ImageGameModel> aDataset) {
            quizItems = new ArrayList<>();
            for (
                    ImageGameModel aModel : aDataset) {
                quizItems.add(new ImageGameQuizItem(aModel, metaModels.get(categoryIndex)));
            }

            // Clamps a stored position past the end: a saved index of 12 with 10 games becomes 9.
            questionIndex = Math.min(questionIndex, aDataset.size() - 1);
            ImageGameQuizItem item = quizItems.get(questionIndex);
            //If current question is from Teaser
            // case 1-- teaser lies beyond questIndex: drop it from the set.
            // case 2-- questIndex points to teaser
            if (teaserItem != null) {
                // The teaser is located in the fresh set with indexOf; a teaser later than the
                // current position is removed so it is not asked twice, and a teaser at the
                // current position is skipped by advancing.
                int indexInQuestionSet = quizItems.indexOf(teaserItem);
                if (indexInQuestionSet != -1) {
                    if (indexInQuestionSet > questionIndex) {
                        quizItems.remove(indexInQuestionSet);
                    } else if (indexInQuestionSet == questionIndex) {
                        // A null here means the skip ran past the last question, so the next
                        // category is loaded and this pass ends without notifying or saving.
                        item = advanceQuestion();
                        if (item == null) {
                            nextCategory(callback);
                            return;
                        }
                    }
                }
            }

            //If quizItems is ready, and callback is active, invoke the same;
            if (callback != null) {
                callback.onQuestionReady(metaModels.get(categoryIndex), item);
                callback = null;
            }

            SharedPrefsHelper.putInt("IMAGE_GAME_CURRENT_QUESTION_ID", quizItems.get(questionIndex).getImageGameModel().ID);

            if (ApplicationData.getInstance().getUserDetails().isLoggedInUser()) {
                new ImageGameSyncTask().start();
            }
        }
    };

    public int getQuizCount() {
        return quizItems.size();
    }

    /**
     * Moves to the next question and persists the new position; null tells the caller there is no
     * next question in this set.
     */
    public ImageGameQuizItem advanceQuestion() {
        // Answering the teaser ends teaser mode and removes it from the set instead of advancing.
        if (fromTeaser && quizItems.get(questionIndex) == teaserItem) {
            quizItems.remove(teaserItem);
            fromTeaser = false;
            return null;
        }
        questionIndex++;

        if (quizItems.size() <= questionIndex) {
            // Only preferences move to the next category here; the categoryIndex field changes
            // when nextCategory is called.
            SharedPrefsHelper.putInt("IMAGE_GAME_CURRENT_CATEGORY", computeNextCategory());
            SharedPrefsHelper.putInt("IMAGE_GAME_CURRENT_QUESTION", 0);
            // NOTE: null is returned if index is beyond question count
            return null;
        }

        ImageGameQuizItem item = quizItems.get(questionIndex);
        // Order is stored minus one as the resume position, so an item with Order 5 is restored as
        // index 4.
        SharedPrefsHelper.putInt("IMAGE_GAME_CURRENT_QUESTION", item.getImageGameModel().Order - 1);

        SharedPrefsHelper.putInt("IMAGE_GAME_CURRENT_QUESTION_ID", item.getImageGameModel().ID);

        if (ApplicationData.getInstance().getUserDetails().isLoggedInUser()) {
            new ImageGameSyncTask().start();
        }

        return item;
    }

    public int getQuestionNumber() {
        return questionIndex + 1;
    }

    /**
     * Reloads the question position from preferences (not the category) and, after the login sync,
     * loads the current category's games; needs metaModels from start.
     */
    public void requestQuestion(ImageGameCallback aCallback) {
        callback = aCallback;
        questionIndex = SharedPrefsHelper.getIntOrDefault("IMAGE_GAME_CURRENT_QUESTION", 0);
        runAfterLoginCheck(new Runnable() {
            @Override
            public void run() {
                ImageGameLoader.loadGame(quizListener, metaModels.get(categoryIndex));
            }
        });

    }

    public void start(Intent intent, ImageGameCallback aCallback) {
        // The teaser arrives as JSON in the "teaser" extra; teaser mode skips the login sync and
        // loads the metadata right away.
        if (intent != null && intent.getExtras().containsKey("teaser")) {
            teaserItem = GsonAdapterRegistry.getGson()
                    .fromJson(intent.getExtras().getString("teaser"), ImageGameQuizItem.class);
            fromTeaser = true;
        }
        callback = aCallback;
        if (!fromTeaser) {
            runAfterLoginCheck(new Runnable() {
                @Override
                public void run() {
                    ImageGameLoader.loadMetaList(metaListener);
                }
            });

        } else {
            ImageGameLoader.loadMetaList(metaListener);
        }
    }

    /**
     * Advances with wrap-around; wrapping back to the first category also stores IMAGE_GAME_RESET
     * as true.
     */
    public void nextCategory(ImageGameCallback aCallback) {
        categoryIndex = computeNextCategory();
        if (categoryIndex == 0) {
            SharedPrefsHelper.putBoolean("IMAGE_GAME_RESET", true);
        }
        callback = aCallback;
        questionIndex = 0;
        ImageGameLoader.loadGame(quizListener, metaModels.get(categoryIndex));
    }

    public boolean isTeaserMode() {
        return fromTeaser;
    }

    public boolean isLastCategory() {
        return metaModels.size() == categoryIndex + 1;
    }

    /**
     * Counts questions across categories: the ListSize of every earlier category plus the position
     * in the current one. With sizes 10, 12 and 8, category 2 and questionIndex 3, the result is
     * 22 + 4 = 26. In teaser mode the teaser's own category and Order are used; if its category is
     * not found, indexOf gives -1 and the sum is 0.
     */
    public int getGlobalQuestionNumber() {
        int categoryIndex = this.fromTeaser ?
                metaModels.indexOf(this.teaserItem.getImageGameMetaModel()) :
                this.categoryIndex;

        int score = 0;
        for (int index = 0; index < categoryIndex; index++) {
            score += this.metaModels.get(index).ListSize;
        }

        return score + (this.fromTeaser ?
                this.teaserItem.getImageGameModel().Order :
                this.questionIndex + 1);
    }

    /**
     * Loads the image of the current question for the answer screen, passing whether the answer
     * was correct.
     */
    public void showAnswerFlow(ImageGameLoader.ImageCallback aCallback, boolean isCorrect) {
        ImageGameLoader.loadImage(context, aCallback,
                quizItems.get(questionIndex).getImageGameModel(), isCorrect);

    }

    public interface ImageGameCallback {
        void onQuestionReady(ImageGameMetaModel aMeta, ImageGameQuizItem aQuizItem);

    }
}
