/*
 * Requests a quiz for a word list from the content service by POSTing the user's earlier correct
 * answers as JSON. buildRequest() runs the parent setup, adds JSON headers and wraps the body from
 * buildRequestEntity() in a RequestData. buildRequestEntity() reads the saved multiple-choice
 * result for the list and calls fillPayload() to copy its correct items, shuffled, into
 * resultPayload. Subclasses override buildRequestEntity() and reuse fillPayload() and
 * resultPayload.
 */
package com.elmerel.common.modules;

import android.util.Log;

import app.config.AppConfig;
import app.config.HttpMethod;
import app.contracts.Observer2;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.MultiChoiceGameResult;
import com.elmerel.common.models.MultiChoiceItemResult;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.utilities.Utilities;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import com.google.gson.Gson;

public class SaveMultiChoiceResultTask extends WordListQuizTask {
	
	/**
	 * Gson writes quizId and correctItems as the JSON body.
	 */
	protected class ResultPayload implements Serializable {
		
		private static final long serialVersionUID = 5555L;
		
		public int quizId;

		public List<MultiChoiceItemResult> correctItems = new ArrayList<MultiChoiceItemResult>();

		public ResultPayload() {
		}

	}
	
    /**
     * One payload per task; fillPayload adds to its list rather than replacing it.
     */
    protected ResultPayload resultPayload = new ResultPayload();		

	
	/**
	 * The list's ID goes into the URL path, and the method is set to POST after the parent
	 * constructor runs.
	 */
	public SaveMultiChoiceResultTask(WordListsMetaDataModel list, Observer2 observer, long duration, boolean authenticated){
		super(list, observer, duration, authenticated);

		this.method = HttpMethod.POST;	
		this.url = AppConfig.drupalServiceBaseUrl + "/restws/getquiz/" + String.valueOf(this.model.ID);
	}	
	
	protected StringEntity buildRequestEntity() throws UnsupportedEncodingException {

		MultiChoiceGameResult lastMCResult = ApplicationData.getInstance().GamesResults.getGameResultForList(model, false);
		if (lastMCResult == null) {
			// With no saved result there is no body: the entity is null and buildRequest passes
			// null into the request.
			return null;
		}
		
		fillPayload(lastMCResult);

		Gson mapper = new Gson();
		String entityString = mapper.toJson(resultPayload);

		Log.d("getLastMultiChoiceResult", entityString);
		
		StringEntity res = new StringEntity(entityString);
		return res;
	}	

	/**
	 * Only item results marked Correct are kept, and their order is shuffled before sending.
	 */
	protected void fillPayload(MultiChoiceGameResult gameResult) {
		resultPayload.quizId = this.model.ID;
		for(MultiChoiceItemResult iR : gameResult.getDicItemResults().values()){	
			if(iR.Correct){
				resultPayload.correctItems.add(iR);
			}
		}
		Utilities.shuffleList(resultPayload.correctItems);
	}
	
	@Override
	protected void buildRequest() {

		// The parent setup runs first so the headers added below extend the header list it
		// prepared.
		super.buildRequest();

		try {
            this.authHeaders.add(new BasicNameValuePair("Accept", "application/json"));
			this.authHeaders.add(new BasicNameValuePair("Content-type", "application/json"));
            StringEntity entity = buildRequestEntity();
            body = entity;
            request = new RequestData(url, headers, authHeaders, entity);
		}
		catch(Exception e) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
			Log.e("SaveMultiChoiceResultTask", Utilities.stackTraceString(e));
			error = e;
		}

	}
	
}
