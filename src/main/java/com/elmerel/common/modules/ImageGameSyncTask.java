/*
 * Keeps image-game progress in sync with the game service. buildRequest reads the current
 * question, category, question id, category time and reset flag from SharedPrefsHelper and posts
 * them as JSON. save copies the values from the reply back under the same keys and clears the
 * reset flag. The callback is optional, and the no-argument constructor leaves it null.
 */
package com.elmerel.common.modules;

import android.util.Log;

import app.config.AppConfig;
import app.config.HttpMethod;
import app.contracts.Observer2;

import com.elmerel.common.application.BritannicaAppliction;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class ImageGameSyncTask extends BaseFetchTask {
	public ImageGameSyncTask() {
		this(null);
	}

	public ImageGameSyncTask(Observer2 callback) {
		super(HttpMethod.POST, 1, callback);

		url = AppConfig.mwGameServiceBaseUrl + "/FetchAndUploadImageGameResult";
		forceAuth = true;
	}

	/**
	 * Gson maps these field names straight to JSON keys for both the request and the reply, so
	 * renaming them changes the wire format.
	 */
	public class ImageGameResult {
		int QuestionID, QuestionOrder, CategoryOrder;
		boolean ShouldForceWrite;
		long TimeElapsedOnCategory;

		public ImageGameResult(int questionID, int questionOrder, int categoryOrder, boolean shouldForceWrite, long timeElapsedOnCategory) {
			QuestionID = questionID;
			QuestionOrder = questionOrder;
			CategoryOrder = categoryOrder;
			ShouldForceWrite = shouldForceWrite;
			TimeElapsedOnCategory = timeElapsedOnCategory;
		}
	}

	@Override
	public Object load(String input) {
		Log.i("ImageGameSyncTask", "ret: " + input);

		ImageGameResult result = null;
		try {
			com.google.gson.Gson mapper = new com.google.gson.Gson();
			result = (ImageGameResult)mapper.fromJson(input, ImageGameResult.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public void save(Object obj) {
		// A true return means the task failed, so no stored progress is changed.
		if(handleResult(obj)) {
			error.printStackTrace();
		} else if(obj instanceof ImageGameResult){
			ImageGameResult data = (ImageGameResult)obj;
			SharedPrefsHelper.putInt("IMAGE_GAME_CURRENT_QUESTION", data.QuestionOrder);
			SharedPrefsHelper.putInt("IMAGE_GAME_CURRENT_CATEGORY", data.CategoryOrder);
			SharedPrefsHelper.putInt("IMAGE_GAME_CURRENT_QUESTION_ID", data.QuestionID);
			SharedPrefsHelper.putLong("IMAGE_GAME_CATEGORY_EXTRA_TIME", data.TimeElapsedOnCategory);
			// Clearing the flag after a good reply means the next sync sends ShouldForceWrite
			// false unless something sets IMAGE_GAME_RESET again.
			SharedPrefsHelper.putBoolean("IMAGE_GAME_RESET", false);

		}

		// Only this task checks for a null callback, since the no-argument constructor passes
		// null.
		if(callback != null) {
			callback.onUpdate(this);
		}
	}

	@Override
	protected void buildRequest() {
		super.buildRequest();

		try {
			authHeaders.add(new BasicNameValuePair("Accept", "application/json"));
			authHeaders.add(new BasicNameValuePair("Content-type", "application/json"));

			// Missing keys default to 0, or false for the reset flag, so a fresh install sends
			// zeros.
			int currentQuestion = SharedPrefsHelper.getIntOrDefault("IMAGE_GAME_CURRENT_QUESTION", 0);
			int currentCategory = SharedPrefsHelper.getIntOrDefault("IMAGE_GAME_CURRENT_CATEGORY", 0);
			int currentQuestionId = SharedPrefsHelper.getIntOrDefault("IMAGE_GAME_CURRENT_QUESTION_ID", 0);
			long categoryExtraTime = SharedPrefsHelper.getLong("IMAGE_GAME_CATEGORY_EXTRA_TIME", 0L);
			boolean shouldForceWrite = SharedPrefsHelper.getBooleanOrDefault("IMAGE_GAME_RESET", false);

			ImageGameResult data = new ImageGameResult(currentQuestionId, currentQuestion, currentCategory, shouldForceWrite, categoryExtraTime);
			
			String jsonLevels = new com.google.gson.Gson().toJson(data);
			body = new StringEntity(jsonLevels);

			request = new RequestData(url, headers, authHeaders, (StringEntity)body);

		} catch (Exception e) {
			error = e;
			AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
		}
	}
}
