/*
 * Static helpers that load word lists and open one list as a quiz, reporting back through the
 * callback interfaces declared here. Loading passes through FilteredListCallback, which keeps
 * lists the caller's filter accepts, drops excluded ids, orders them by the type order for the
 * caller's type name and can refresh each list's correct-answer count. Opening a list first writes
 * the total correct answers and item count into the stored game result, then starts a loader and
 * hands its QuizListItemsModel to the caller. openNextList chains the two: with no list in hand it
 * loads one first, then opens the entry after the current one.
 */
package com.elmerel.common.modules;

import android.content.Context;

import app.config.GameType;
import app.contracts.Observable2;
import app.contracts.Observer2;

import com.elmerel.common.models.ListTypeModel;
import com.elmerel.common.models.MultiChoiceGameResult;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class QuizListLoader {
    public interface ListLoadCallback {
        boolean matches(WordListsMetaDataModel item);
        void onListsLoaded(List<WordListsMetaDataModel> items);
        String getTypeName();
    }

    public interface QuizFilterCallback {
        boolean matches(WordListsMetaDataModel item);
        void onItemSelected(List<WordListsMetaDataModel> items, QuizListItemsModel filteredQuiz);
        String getTypeName();
    }

    public interface QuizListItemsCallback {
        void onQuizLoaded(QuizListItemsModel quizItems);
    }

    /**
     * Observer for the list loader that turns the raw list of all word lists into the filtered,
     * sorted list the caller asked for.
     */
    static class FilteredListCallback implements Observer2 {
        ListLoadCallback filter;
        List<Integer> excludedIds;
        boolean updateScores;

        FilteredListCallback(ListLoadCallback filter, List<Integer> excludedMelingoIds, boolean updateScores) {
            this.filter = filter;
            this.excludedIds = excludedMelingoIds;
            this.updateScores = updateScores;
        }

        @Override
        public void onUpdate(Observable2 data) {
            List<WordListsMetaDataModel> wordLists = (List<WordListsMetaDataModel>) data.getResult();
            List<WordListsMetaDataModel> filteredLists = new ArrayList<>();
            for(WordListsMetaDataModel item : wordLists) {
                if(this.filter.matches(item)) {
                    // A null exclusion list keeps every list the filter accepts; otherwise any
                    // list whose ID appears in it is dropped.
                    if(this.excludedIds == null || !excludedIds.contains(item.ID)) {
                        filteredLists.add(item);
                    }
                }
            }

            // The type order comes from the list-type table looked up by the callback's type name;
            // a missing name there would throw here.
            List<String> typeOrder = Arrays.asList(((ListTypeModel) LevelNames.loadListTypes().get(filter.getTypeName())).ListType);
            Collections.sort(filteredLists, new Comparator<WordListsMetaDataModel>() {
                @Override
                public int compare(WordListsMetaDataModel lhs, WordListsMetaDataModel rhs) {
                    // A type absent from the order gives indexOf -1, so such lists sort before
                    // every listed type; for order [A, B], a list of type C gets -1 and comes
                    // first. Lists of the same type fall back to their own compareTo.
                    int result = (typeOrder.indexOf(lhs.type) - typeOrder.indexOf(rhs.type));
                    if(result != 0) {
                        return result;
                    }
                    return lhs.compareTo(rhs);
                }
            });
            // Scores are refreshed after sorting, just before the caller sees the lists.
            if(updateScores) {
                QuizListLoader.updateTotalCorrectAnswers(filteredLists);
            }
            this.filter.onListsLoaded(filteredLists);
        }
    }

    public static void loadLists(final Context context, final ListLoadCallback listCallback, boolean updateScores) {
        loadFilteredLists(context, listCallback, null, updateScores);
    }

    public static void loadFilteredLists(final Context context, final ListLoadCallback listCallback, final List<Integer> excludedMelingoIds, boolean updateScores) {
        // The 0L and empty string are passed as the loader's extra arguments unchanged; the
        // observer receives the full list set.
        WordListFactory.createListLoader(
                new FilteredListCallback(listCallback, excludedMelingoIds, updateScores),
                0L,
                "",
                context).start();
    }

    public static void openList(final Context context, WordListsMetaDataModel item, final QuizListItemsCallback callback) {
        openListWithFilter(context, item, null, callback);
    }

    public static void openListWithFilter(final Context context, WordListsMetaDataModel item, WordListFactory.ListOptions filter, final QuizListItemsCallback callback) {
        // The item's correct-answer total and game item count are written before the quiz loader
        // starts, so the stored result is up to date when questions are chosen.
        updateTotalCorrectAnswers(Arrays.asList(item));
        updateTotalGameItems(item);
        WordListFactory.createWordListLoaderWithOptions(item, new Observer2() {
            @Override
            public void onUpdate(Observable2 observable) {
                QuizListItemsModel model = (QuizListItemsModel) observable.getResult();
                callback.onQuizLoaded(model);
            }
        }, 0, false, context, filter).start();
    }

    /**
     * Opens the list that follows currentModel in currentList, wrapping from the last entry back
     * to the first.
     */
    public static void openNextList(final Context context, final List<WordListsMetaDataModel> currentList, final WordListsMetaDataModel currentModel, final QuizFilterCallback callback) {
        // With no list yet, all lists are loaded with scores updated, and this method calls itself
        // again with them, which then takes the other branch.
        if(currentList == null) {
            loadLists(context, new ListLoadCallback() {
                @Override
                public void onListsLoaded(List<WordListsMetaDataModel> items) {
                    openNextList(context, items, currentModel, callback);
                }

                @Override
                public boolean matches(WordListsMetaDataModel item) {
                    return callback.matches(item);
                }

                @Override
                public String getTypeName() {
                    return callback.getTypeName();
                }
            }, true);
        } else {
            int index = 0;
            for (WordListsMetaDataModel m : currentList) {
                if (m.ID == currentModel.ID) {
                    break;
                }
                ++index;
            }
            // For a list of 3 with the current one at index 2, nextIndex is (2 + 1) % 3 = 0, the
            // first list. An empty list makes this modulo throw ArithmeticException.
            int nextIndex = (index + 1) % currentList.size();
            WordListsMetaDataModel item = currentList.get(nextIndex);
            openList(context, item, new QuizListItemsCallback() {
                @Override
                public void onQuizLoaded(QuizListItemsModel quiz) {
                    // The caller receives the list it walked along with the newly opened quiz, so
                    // it can keep stepping through the same list.
                    callback.onItemSelected(currentList, quiz);
                }
            });
        }
    }

    /**
     * For each list with a stored result, rebuilds that result's dictionary view, copies its total
     * correct answers onto the list model, then empties its item result list; lists without a
     * result keep their current total.
     */
    private static void updateTotalCorrectAnswers(List<WordListsMetaDataModel> lists) {
        for(WordListsMetaDataModel md : lists) {
            MultiChoiceGameResult gameResult = ApplicationData.getInstance().GamesResults.getGameResult(md.ID, GameType.getGameType(md), true);
            if(gameResult != null) {
                gameResult.initDictionaryResult();
                md.TotalCorrectAnswer = gameResult.GetTotalCorrectAnswers();
                gameResult.lstItemsResult.clear();
            }
        }
    }

    /**
     * Copies the list's size into the stored game result as its total item count.
     */
    private static void updateTotalGameItems(WordListsMetaDataModel model) {
        int wordListId = model.ID;
        int totGameItems = model.size;
        MultiChoiceGameResult gameResult = ApplicationData.getInstance().GamesResults.getGameResult(model.ID, GameType.getGameType(model), true);
        gameResult.TotalGameItems = totGameItems;
    }

}
