/*
 * Fetches one word list's quiz items with a GET to a URL built from the list model's ID, and
 * parses them into quizList. load does the parsing, and hasError and getResult both depend on
 * quizList. save hands the result on and notifies the optional Observer2 callback.
 */
package com.elmerel.common.modules;

import app.config.AppConfig;
import app.config.HttpMethod;
import app.contracts.Observable2;
import app.contracts.Observer2;

import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;

public class WordListQuizTask extends BaseFetchTask implements Observable2
{
	protected WordListsMetaDataModel model;
	public QuizListItemsModel quizList;
	protected boolean isPrivate;
	
	public WordListQuizTask(WordListsMetaDataModel model, Observer2 callback, long cacheExpiration , boolean isPrivate) {
		super(HttpMethod.GET, cacheExpiration, callback);
		this.model = model;
		this.isPrivate = isPrivate;
		url = AppConfig.drupalServiceBaseUrl + "/restws/wordlist-new/" + String.valueOf(this.model.ID);
	}

	@Override
	public boolean hasError(){
		// Reports an error whenever quizList is null, even if the base task saw none; this happens
		// before load has run or when parsing threw.
		boolean errorFlag = super.hasError();
		if (quizList == null ){
			errorFlag = true;
		}
		return errorFlag;
	}

	@Override
	public Object getResult() {
		return quizList;
	}
	
	/**
	 * Parses the list's full node items into quizList.
	 */
	@Override
	public Object load(String result)
	{
		quizList = new QuizListItemsModel(result, model, isPrivate);
		return quizList;
	}

	@Override
	public void save(Object result)
	{
		handleResult(result);
		// A null callback is allowed; the result is still handled first.
		if(callback != null)
			callback.onUpdate(this);
	}
}
