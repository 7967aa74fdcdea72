package com.elmerel.common.modules;

import android.util.SparseIntArray;

import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;

import java.util.List;

import app.config.AppConfig;
import app.contracts.Observer2;

public class PublicWordListTask extends WordListQuizTask {


    public PublicWordListTask(WordListsMetaDataModel model, Observer2 callback, long timeoutMillis, boolean isPrivateList) {
        super(model, callback, timeoutMillis, isPrivateList);
        // This URL is under the MW game service, so BaseFetchTask sends no account headers unless
        // forceAuth is set.
        url = AppConfig.mwGameServiceBaseUrl + "/GetLearnPublic/" + String.valueOf(wordList.ID);
    }

    @Override
    public Object load(String result) {


        SparseIntArray offlineUrlsMapping = new SparseIntArray();

        List<QuizItemModel> quizList = QuizItemModel.parseMWJsonToListOfQuizItems(result, wordList.type, error, offlineUrlsMapping,wordList.ID);

        // Also kept in quizListModel, not only returned.
        quizListModel = new QuizListItemsModel(wordList.ID, quizList, wordList, offlineUrlsMapping);
        // The private-list flag is copied onto the model for callers.
        quizListModel.isPrivateList = isPrivateList;

        return quizListModel;
    }


}
