/*
 * Fetches a public word list by id and parses the response into a quiz list model, which is both
 * stored and returned.
 */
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
        // This URL starts with the MW game service base, so BaseFetchTask.buildRequest adds no
        // account headers unless forceAuth is set.
        url = AppConfig.mwGameServiceBaseUrl + "/GetLearnPublic/" + String.valueOf(model.ID);
    }

    @Override
    public Object load(String result) {


        SparseIntArray offlineUrlsMapping = new SparseIntArray();

        // Any parse exception propagates out of load, because nothing here catches it.
        List<QuizItemModel> quizList = QuizItemModel.parseMWJsonToListOfQuizItems(result, model.type, error, offlineUrlsMapping,model.ID);

        // Also kept in this.quizList, not only returned.
        this.quizList = new QuizListItemsModel(model.ID, quizList, model, offlineUrlsMapping);
        this.quizList.isPrivateList = isPrivate;

        return this.quizList;
    }


}
