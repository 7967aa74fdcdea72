/*
 * Asks the game service for a private quiz built for a list, sending the user's earlier correct
 * answers and a set of item ids as a JSON body. It reuses the result-saving task's request setup,
 * only changing the URL, the payload shape and how the reply is read. The reply is parsed into
 * quiz items and stored on the QuizListItemsModel given to the constructor, which is then returned
 * as the task result.
 */
package com.elmerel.common.modules;

import android.util.Log;

import app.config.AppConfig;
import app.contracts.Observer2;

import com.elmerel.common.models.MultiChoiceGameResult;
import com.elmerel.common.models.MultiChoiceItemResult;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;

import com.google.gson.Gson;

public class PrivateQuizTask extends SaveMultiChoiceResultTask {

	/**
	 * Gson serializes these public fields by their exact names, so renaming them changes the JSON
	 * keys the service receives.
	 */
	private class PrivateQuizPayload {
        public PrivateQuizPayload(List<MultiChoiceItemResult> listItemResult, List<Integer> listMelingoIds) {
            this.ListItemResult = listItemResult;
            this.ListMelingoIDs = listMelingoIds;
        }
        public List<MultiChoiceItemResult> ListItemResult;
        public List<Integer> ListMelingoIDs;
    }

	private PrivateQuizPayload payload;

    protected List<Integer> melingoIds;

	/**
	 * The URL set here replaces the one the parent constructor builds, and quizList is the object
	 * load() will fill.
	 */
	public PrivateQuizTask(WordListsMetaDataModel list, Observer2 observer, long duration, List<Integer> melingoIds, boolean authenticated, QuizListItemsModel result){
		super(list, observer, duration, authenticated);
        this.melingoIds = melingoIds;
		this.url = AppConfig.mwGameServiceBaseUrl + "/GetQuizPrivate/";
        this.quizList = result;
	}

    @Override
    protected StringEntity buildRequestEntity() throws UnsupportedEncodingException {

        // The saved result is only used when one exists and the list is not a teaser; in every
        // other case the body still carries the ids, with an empty answer list.
        MultiChoiceGameResult lastMCResult = ApplicationData.getInstance().GamesResults.getGameResultForList(model, false);
        if(lastMCResult != null && !model.isTeaser) {
            fillPayload(lastMCResult);
            // fillPayload fills the inherited resultPayload, and only its correct items are copied
            // here; its quizId is not sent.
            payload = new PrivateQuizTask.PrivateQuizPayload(resultPayload.correctItems, melingoIds);
        } else {
            // no saved result, or this is a teaser
            payload = new PrivateQuizTask.PrivateQuizPayload(new ArrayList<MultiChoiceItemResult>(), melingoIds);
        }

        Gson mapper = new Gson();
        String entityString = mapper.toJson(payload);

        Log.d("getLastMultiChoiceResult", entityString);

        StringEntity res = new StringEntity(entityString);
        return res;
    }

    /**
     * Parses the raw reply into quiz items for this list's type and id, passing the shared error
     * field, and puts them on the model from the constructor so callers get that same object back.
     */
    @Override
    public Object load(String data) {
        List<QuizItemModel> items = QuizItemModel.parseMWJsonToListOfQuizItems(data, model.type, error, null, model.ID);
        quizList.ListDictionaryItem = items;
        return quizList;
    }
}
