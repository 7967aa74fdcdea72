/*
 * Requests a public list's quiz by posting to a URL that ends in the list ID. The body comes from
 * the last saved multi-choice result for that list. buildRequestEntity chooses the body, and load
 * builds a fresh QuizListItemsModel from the response, flagged with isPrivate.
 */
package com.elmerel.common.modules;

import android.util.Log;

import app.config.AppConfig;
import app.config.HttpMethod;
import app.contracts.Observer2;
import com.elmerel.common.models.MultiChoiceGameResult;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.StringEntity;

public class GetPublicQuizTask extends SaveMultiChoiceResultTask {

    public GetPublicQuizTask(WordListsMetaDataModel pModel, Observer2 pCallback, long pTimeout, boolean pIsPrivate) {
        super(pModel, pCallback, pTimeout, pIsPrivate);
        method = HttpMethod.POST;
        url = AppConfig.mwGameServiceBaseUrl + "/GetQuizPublic/" + String.valueOf(model.ID);
    }

    @Override
    protected StringEntity buildRequestEntity() throws UnsupportedEncodingException {
        final MultiChoiceGameResult result = ApplicationData.getInstance().GamesResults.getGameResultForList(model, false);
        // Two body shapes are possible. With no saved result, the body is an empty ResultPayload
        // serialized as a JSON object. Otherwise fillPayload runs and only the correctItems field
        // of resultPayload is serialized.
        if (result == null) {
            ResultPayload emptyPayload = new ResultPayload();
            int listId = model.ID;
            String json = new Gson().toJson(emptyPayload);
            return new StringEntity(json);
        }
        fillPayload(result);
        String json = new Gson().toJson(resultPayload.correctItems);
        Log.d("getLastMultiChoiceResult", json);
        return new StringEntity(json);
    }

    @Override
    public Object load(String pBody) {
        List<QuizItemModel> quizTempModel = QuizItemModel.parseMWJsonToListOfQuizItems(pBody, model.type, error, null, model.ID);
        // Each call to load replaces quizList with a new model instead of filling the existing
        // one.
        quizList = new QuizListItemsModel(model.ID, quizTempModel, model, null);
        quizList.isPrivateList = isPrivate;
        return quizList;
    }
}
