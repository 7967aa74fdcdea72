/*
 * Finishes the teaser path of QuizListCallback. Once the list filtered to one word loads, the
 * first item is marked started, EXTREA_CALLED_FROM_TEASER is set, the items are parceled into the
 * intent and the result goes to the router's callback.
 */
package com.elmerel.common.modules;

import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.utilities.Utilities;

class TeaserCallback implements QuizListLoader.QuizListItemsCallback {

    final QuizListCallback outer;
    final IntentNavigator.NavigationResult result;

    TeaserCallback(QuizListCallback outer, IntentNavigator.NavigationResult result) {
        this.outer = outer;
        this.result = result;
    }

    @Override
    public void onQuizLoaded(QuizListItemsModel quizListModel) {
        // get(0) throws IndexOutOfBoundsException if the filtered list is empty.
        quizListModel.ListDictionaryItem.get(0).ItemResult.IsStarted = true;
        result.intent.putExtra("EXTREA_CALLED_FROM_TEASER", true);
        Utilities.ParcelHelper.putInIntent(result.intent, "EXTRA_QUIZ_ITEMS", quizListModel);
        // outer.outer is the WordListCallback that holds the router's HandlerCallback.
        outer.outer.callback.onResult(result);
    }
}
