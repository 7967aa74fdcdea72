/*
 * Fetches quiz items for a private list's words by posting their IDs to the private learn
 * endpoint, reusing PublicWordListTask's flow with the method switched to POST and the URL
 * replaced. buildRequest adds JSON headers and a body from buildRequestBody. load parses the
 * response into the QuizListItemsModel passed to the constructor instead of creating a new one,
 * storing both the items and an ID-to-index map.
 */
package com.elmerel.common.modules;

import android.util.Log;
import android.util.SparseIntArray;

import app.config.AppConfig;
import app.config.HttpMethod;
import app.contracts.Observer2;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.utilities.Utilities;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class GetPrivateWordsTask extends PublicWordListTask {

    private List<Integer> wordIds;

    public GetPrivateWordsTask(WordListsMetaDataModel pModel, Observer2 pCallback, long pTimeout, boolean pIsPrivate, List<Integer> wordIds,
                               QuizListItemsModel quizList) {
        super(pModel, pCallback, pTimeout, pIsPrivate);
        method = HttpMethod.POST;
        url = AppConfig.mwGameServiceBaseUrl + "/GetLearnPrivate";

        this.wordIds = wordIds;
        this.quizList = quizList;
    }

    /**
     * Gson serializes the ID list, and the wrapper object is built by string concatenation: IDs
     * [12, 34] give {"ListMelingIds":[12,34]}.
     */
    protected StringEntity buildRequestBody() throws UnsupportedEncodingException {
        String melingoIds = new Gson().toJson(wordIds);
        Log.d("getMelingoIdsPostParam",melingoIds);
        String json = "{\"ListMelingIds\":"+melingoIds+"}";

        return new StringEntity(json);
    }

    @Override
    public Object load(String pBody) {
        // The SparseIntArray is handed to the parser and then kept on quizList as
        // MelingoIdToIndexMap.
        SparseIntArray array = new SparseIntArray();
        List<QuizItemModel> quizItemModels = QuizItemModel.parseMWJsonToListOfQuizItems(pBody, model.type, error, array, model.ID);
        quizList.MelingoIdToIndexMap = array;
        quizList.ListDictionaryItem = quizItemModels;
        return quizList;
    }

    @Override
    protected void buildRequest() {
        super.buildRequest();
        try {
            authHeaders.add(new BasicNameValuePair("Accept", "application/json"));
            authHeaders.add(new BasicNameValuePair("Content-type", "application/json"));
            body = this.buildRequestBody();
            // The trailing slash is added here, not in the URL set by the constructor.
            request = new RequestData(url + "/", headers, authHeaders, body);
        } catch (Exception e) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
            Log.e("[GetPrivateWordsDetailsTask][setServiceParams]", Utilities.stackTraceString(e));
            // A failure while building the body is stored in error instead of being thrown.
            error = e;
        }
    }
}
