/*
 * Fetches the term of the day for today's day of year, and caches every term in the response under
 * consecutive day-of-year keys in a private preferences file. start serves a cached entry if there
 * is one. Otherwise it asks the server only while today's attempt count is below a limit set by
 * the server, and past the limit it reports an error through save. load parses the terms, keeps
 * the first as term and rewrites the cache; save records errors and notifies the callback.
 */
package com.elmerel.common.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.BaseTermOfTheDayModel;
import com.elmerel.common.models.Language;
import com.elmerel.common.models.NewTermOfTheDayModel;
import com.elmerel.common.models.TermOfTheDayModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.config.AppConfig;
import app.config.HttpMethod;
import app.contracts.Observer2;

public class WordOfTheDayTask extends BaseFetchTask {

	public BaseTermOfTheDayModel term = null;

	public WordOfTheDayTask(Observer2 callback, long interval) {
		super(HttpMethod.GET, interval,callback);
		url = AppConfig.wordOfTheDayUrl;
		Calendar cal = Calendar.getInstance();
		// The day is read at construction: for example, February 1 gives DayNum=32. start reads
		// the day again, so a task built before midnight and started after it uses the previous
		// day in the URL.
		url += "?DayNum=" + cal.get(Calendar.DAY_OF_YEAR);
	}

	@Override
	public void start(){

		Calendar cal = Calendar.getInstance();
		String dateStr = String.valueOf(cal.get(Calendar.DAY_OF_YEAR));
		SharedPreferences prefs = BritannicaAppliction.getInstance().getSharedPreferences("WOTD_CACHE", Context.MODE_PRIVATE);


		// A cache hit needs no network, and the callback runs synchronously on the calling thread;
		// the other two branches deliver through posted runnables.
		if (prefs.contains(dateStr)){
			String json = prefs.getString(dateStr,null);
			com.google.gson.Gson mapper=new com.google.gson.Gson();
			try {
				// The Hebrew build stores and reads the older model type, so this choice must
				// match the one in load.
				if (AppConfig.localLanguage== Language.Hebrew){
					term = mapper.fromJson(json, TermOfTheDayModel.class);
				}
				else{
					term =  mapper.fromJson(json, NewTermOfTheDayModel.class);
				}

				// An entry without a search term counts as no term: term is left null and no error
				// is set.
				if (term.getTermToSearch() == null){
					term = null;

				}
			}
			catch(Exception e) {
				AnalyticsTracker.logException(BritannicaAppliction.getInstance(),e,json);
				Log.e("JSON Parser", "Error parsing data " + json);
				error = e;
			}
			callback.onUpdate(this);


		}
		else if (canMakeAttempt()){

			super.start();
		}
		else{ // Daily request limit reached

			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					error = new Exception("Reach word of the day request limit");

					// secondRequestCode makes handleResult replace the limit message with the
					// no-internet message, so isNoInternetError then returns true.
					save(AppConfig.RequestCodes.secondRequestCode);
				}
			});


		}

	}

	/**
	 * Counts the server attempts for each day in the same preferences file. On the first attempt
	 * of a day the file is cleared, which removes cached terms and the counters of other days.
	 * With a limit of 3, calls one to three store 1, 2 and 3 and return true; the fourth call
	 * reads 3 and returns false.
	 */
	private boolean canMakeAttempt(){
		Calendar cal = Calendar.getInstance();
		SharedPreferences prefs = BritannicaAppliction.getInstance().getSharedPreferences("WOTD_CACHE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		String numOfAttemptsStr = "numOfAttempts-" + String.valueOf(cal.get(Calendar.DAY_OF_YEAR));
		int numOfAttempts = prefs.getInt(numOfAttemptsStr,0);
		if (numOfAttempts == 0){
			editor.clear();
		}

		// A limit of zero or less blocks every attempt, since 0 >= 0.
		boolean blocked = numOfAttempts >= BritannicaAppliction.getInstance().serverSettings.Config_word_of_the_day_requests_limit;
		if(blocked){
			return false;
		}

		editor.putInt(numOfAttemptsStr,numOfAttempts +1);
		editor.apply();

		return true;
	}


	@Override
	public Object load(String result){
		// result must be non-null. An empty body gives null and sets no error.
		if( result.isEmpty()){
			return  null;
		}
		if (result.charAt(0) != '['){
			// A single object is wrapped in brackets so that one list type parses both response
			// shapes.
			result = '[' + result + ']';
		}

		com.google.gson.Gson mapper=new com.google.gson.Gson();
		Type termsType;
		if (AppConfig.localLanguage== Language.Hebrew){
			termsType = new com.google.gson.reflect.TypeToken<List<TermOfTheDayModel>>() { }.getType();
		}
		else{
			termsType = new com.google.gson.reflect.TypeToken<List<NewTermOfTheDayModel>>() { }.getType();
		}

		try {

			ArrayList<BaseTermOfTheDayModel> terms = mapper.fromJson(result, termsType);
			if (terms != null && !terms.isEmpty()){
				term = terms.get(0);
				Calendar cal = Calendar.getInstance();
				SharedPreferences prefs = BritannicaAppliction.getInstance().getSharedPreferences("WOTD_CACHE", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Clearing before the writes also drops the attempt counters.
				editor.clear();

				for (BaseTermOfTheDayModel currentTerm : terms){
					String dateStr = mapper.toJson(currentTerm);
					// Each key uses the day before the increment: from day 32, three terms get
					// keys 32, 33 and 34. Calendar rolls past the end of the year, so keys
					// continue at 1.
					String key = String.valueOf(cal.get(Calendar.DAY_OF_YEAR));
					cal.add(Calendar.DAY_OF_YEAR, 1);

					editor.putString(key,dateStr);
				}



				editor.apply();
			}
			else{
				term = null;
			}
		}
		catch(Exception e) {
			AnalyticsTracker.logException(BritannicaAppliction.getInstance(),e,"WordOfDay json: " + result);
			Log.e("JSON Parser", "Error parsing data " + e.toString());
			error = e;
			// Returns the exception object rather than null on a parse failure.
			return error;

		}


		return term;
	}
	
	@Override
	public boolean hasError(){
		return super.hasError();
	}


	
	@Override
	public void save(Object result){
		// Exceptions and request codes set error through the base handleResult; a parsed term
		// leaves error unchanged.
		handleResult(result);
		callback.onUpdate(this);

	}

}
