/*
 * Posts the given word IDs as a JSON array to the anonymous quiz endpoint and turns the response
 * into quiz items. These are stored on a QuizListItemsModel built from the list metadata in the
 * constructor. buildRequest adds the JSON headers and body, load parses the response onto that
 * model, and save hands the result to handleResult before notifying the callback.
 */
package com.elmerel.common.modules;

import app.config.AppConfig;
import app.config.HttpMethod;
import app.contracts.Observer2;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.google.gson.Gson;

import java.util.List;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class GetAnonymousQuizTask extends BaseFetchTask {

    protected List<Integer> wordIds;
    QuizListItemsModel quizList;

    public GetAnonymousQuizTask(long pTimeout, Observer2 pCallback, List<Integer> wordIds, WordListsMetaDataModel metaData) {
        super(HttpMethod.POST, pTimeout, pCallback);
        url = AppConfig.mwGameServiceBaseUrl + "/GetQuizAnonymous/";
        this.wordIds = wordIds;
         // metaData must not be null; its ID and type are read again in load.
         quizList = new QuizListItemsModel(metaData.ID, metaData, null);
    }

    @Override
    public Object load(String pBody) {
        // The parsed items replace ListDictionaryItem on the same model that getResult returns.
        List<QuizItemModel> quizItemModels = QuizItemModel.parseMWJsonToListOfQuizItems(pBody,  quizList.ListsMetaData.type, error,null,quizList.ListsMetaData.ID);
        quizList.ListDictionaryItem = quizItemModels;
        return quizList;
    }

    @Override
    public Object getResult(){
        return quizList;
    }

    @Override
    public void save(Object result) {
        // The callback is notified whatever handleResult returns, whether the result is the model
        // or an error.
        handleResult(result);
        if (callback != null) callback.onUpdate(this);
    }

    @Override
    protected void buildRequest() {
        super.buildRequest();
        try {
            authHeaders.add(new BasicNameValuePair("Accept", "application/json"));
            authHeaders.add(new BasicNameValuePair("Content-type", "application/json"));
            String json = new Gson().toJson(wordIds);
            body  = new StringEntity(json);
            request = new RequestData(url, headers, authHeaders, (StringEntity) body);
        } catch (Exception ex) {
            error = ex;
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), ex);
        }
    }
}
