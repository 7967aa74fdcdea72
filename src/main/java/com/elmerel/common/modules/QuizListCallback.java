/*
 * Observes the loader for one word list's items, started by WordListCallback, and turns the loaded
 * list into a QuizTabActivity result sent through the router's HandlerCallback held by
 * WordListCallback. An empty observable shows a loading message while loading, or otherwise a
 * failure message and a null result. A loaded list is cached in ApplicationData by its ID. When
 * the link carried a valid wordId outside user scope, TeaserCallback finishes the result instead.
 */
package com.elmerel.common.modules;

import android.widget.Toast;

import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;

import app.R;
import app.config.NavigationTarget;
import app.contracts.Observable2;
import app.contracts.Observer2;
import app.dialogs.SingleMessageDialog;

import java.util.List;

class QuizListCallback implements Observer2 {

    final WordListCallback outer;
    final WordListsMetaDataModel model;

    QuizListCallback(WordListCallback outer, WordListsMetaDataModel model) {
        this.outer = outer;
        this.model = model;
    }

    @Override
    public void onUpdate(Observable2 quizObservable) {
        // onUpdate can arrive while the load is still running; the loading dialog is then shown
        // and the method returns without calling back.
        if (quizObservable.isEmpty()) {
            if (quizObservable.isLoading()) {
                SingleMessageDialog.showMessage
                        (outer.context, outer.context.getString(R.string.loading_message), true);
            } else {
                SingleMessageDialog.showMessage
                        (outer.context, outer.context.getString(R.string.load_failed_message), false);
                outer.callback.onResult(null);
            }
            return;
        }
        final int totalItems;
        final QuizListItemsModel quizModel;
        // -999 marks data that is not a QuizListItemsModel. Like an empty list, it fails the
        // totalItems > 0 test, so both show the empty-list toast and report null.
        int temp = -999;
        Object data = quizObservable.getData();
        if (data instanceof QuizListItemsModel) {
            quizModel = (QuizListItemsModel) data;
            List<QuizItemModel> items = quizModel.ListDictionaryItem;
            temp = items != null ? items.size() : 0;
        } else
            quizModel = null;
        totalItems = temp;
        if (totalItems > 0) {
            IntentNavigator.NavigationResult navigationResult = IntentNavigator.buildNavigationResult
                    (NavigationTarget.QuizTabActivity, outer.context, null, null, model.ID, false, null, null);
            // The model itself stays in ApplicationData, and only its ID travels in the intent as
            // EXTRA_WORDS_LIST.
            ApplicationData.getInstance().CurrentQuizListItemsModel.put(quizModel.ID, quizModel);
            navigationResult.intent.putExtra("EXTRA_WORDS_LIST", quizModel.ID);
            // User-scope links never take the teaser path, even with a wordId.
            final WordListFactory.ListOptions limitedSize = outer.handler.userScope ?
                    null : DeepLinkRouter.parseWordIdParams(outer.url);
            if (null != limitedSize)
                QuizListLoader.openListWithFilter(outer.context, model, limitedSize,
                        new TeaserCallback(this, navigationResult));
            else
                outer.callback.onResult(navigationResult);
        } else {
            Toast.makeText(outer.context, outer.context.getString(R.string.empty_list_message),
                    Toast.LENGTH_SHORT).show();
            outer.callback.onResult(null);
        }
    }
}
