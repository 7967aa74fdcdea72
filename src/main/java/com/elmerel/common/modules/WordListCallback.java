/*
 * Observes the loader of word list metadata started by DeepLinkRouter.UserRouteHandler and picks
 * the list named by the link's last path segment. In user scope the segment is compared with the
 * list type, such as lookups; otherwise it is parsed as a list ID, such as 42. The matched list's
 * stored game result is reset before its items load through QuizListCallback, which completes the
 * router callback. With no match or a failed load, the callback receives null.
 */
package com.elmerel.common.modules;

import android.content.Context;
import android.net.Uri;

import com.elmerel.common.models.MultiChoiceGameResult;
import com.elmerel.common.models.WordListsMetaDataModel;

import app.R;
import app.config.GameType;
import app.contracts.Observable2;
import app.contracts.Observer2;
import app.dialogs.SingleMessageDialog;

import java.util.List;

class WordListCallback implements Observer2 {

    final DeepLinkRouter.UserRouteHandler handler;
    final Context context;
    final RoutingNode.UrlHandler.HandlerCallback callback;
    final String url;

    WordListCallback(DeepLinkRouter.UserRouteHandler handler, Context context,
                     RoutingNode.UrlHandler.HandlerCallback callback, String url) {
        this.handler = handler;
        this.context = context;
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void onUpdate(Observable2 observable) {
        // An empty result while loading shows a loading message and returns, leaving the answer to
        // a later update.
        if (observable.isEmpty()) {
            if (observable.isLoading()) {
                SingleMessageDialog.showMessage
                        (context, context.getString(R.string.loading_message), true);
            } else {
                SingleMessageDialog.showMessage
                        (context, context.getString(R.string.load_failed_message), false);
                callback.onResult(null);
            }
            return;
        }
        String lastSegment = Uri.parse(url).getLastPathSegment();
        for (WordListsMetaDataModel list : (List<WordListsMetaDataModel>) observable.getData()) {
            if ((handler.userScope && list.type.equals(lastSegment)) ||
                    (!handler.userScope && list.ID == Integer.valueOf(lastSegment))) {
                MultiChoiceGameResult gameResult = ApplicationData.getInstance().GamesResults.getGameResult
                        (list.ID, GameType.getGameType(list), true);

                gameResult.TotalGameItems = list.size;
                gameResult.initDictionaryResult();
                // The correct-answer total is copied onto the list after initDictionaryResult and
                // before lstItemsResult is cleared.
                list.TotalCorrectAnswer = gameResult.GetTotalCorrectAnswers();
                gameResult.lstItemsResult.clear();
                Observable2 loader = WordListFactory.createWordListLoaderSimple
                        (list, new QuizListCallback(this, list), list.ID, handler.userScope, context);
                loader.start();
                // Only the first match loads, and the callback is then left to QuizListCallback.
                return;
            }
        }
        callback.onResult(null);
    }
}
