package com.elmerel.common.modules;

import app.config.AppConfig;
import app.config.HttpMethod;
import app.contracts.Observable2;
import app.contracts.Observer2;

import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;

public class WordListQuizTask extends BaseFetchTask implements Observable2
{
	protected WordListsMetaDataModel wordListMetaData;
	public QuizListItemsModel quizListItems;
	protected boolean forceRefresh;
	
	/**
	 * The URL ends with the list ID, for example ID 42 gives ".../restws/wordlist-new/42".
	 */
	public WordListQuizTask(WordListsMetaDataModel wordListMetaData, Observer2 callback, long cacheExpiration , boolean forceRefresh) {
		super(HttpMethod.GET, cacheExpiration, callback);
		this.wordListMetaData = wordListMetaData;
		this.forceRefresh = forceRefresh;
		url = AppConfig.drupalServiceBaseUrl + "/restws/wordlist-new/" + String.valueOf(this.wordListMetaData.ID);
	}

	/**
	 * Reports an error when no quiz items were stored, even if the base task saw none.
	 */
	@Override
	public boolean hasError(){
		boolean errorFlag = super.hasError();
		if (quizListItems == null ){
			errorFlag = true;
		}
		return errorFlag;
	}

	@Override
	public Object getResult() {
		return quizListItems;
	}
	
	@Override
	public void save(Object result)
	{
		handleResult(result);
		// The callback is optional here, unlike in the other tasks.
		if(callback != null)
			callback.onUpdate(this);
	}
}
