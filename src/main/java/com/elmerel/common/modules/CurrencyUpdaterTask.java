/*
 * Sends the player's coin counts to the game service and reads the reply back as a CoinsData. The
 * constructor stores the two counts and marks the call as needing auth. buildRequest turns them
 * into a JSON POST body with JSON headers. load parses reply text into CoinsData, or gives null on
 * bad JSON. save reports failure through handleResult, keeps any parsed CoinsData for getResult
 * and then always notifies the callback.
 */
package com.elmerel.common.modules;

import android.util.Log;

import app.config.AppConfig;
import app.config.HttpMethod;
import app.contracts.Observer2;

import com.elmerel.common.application.BritannicaAppliction;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class CurrencyUpdaterTask extends BaseFetchTask {
	private final int coins, coinsDelta;

	/**
	 * logicCoins becomes the Coins field and payedCoins the CoinsDelta field; callback is used in
	 * save without a null check, so it must not be null.
	 */
	public CurrencyUpdaterTask(Observer2 callback, int logicCoins, int payedCoins) {
		super(HttpMethod.POST, 1, callback);

		url = AppConfig.mwGameServiceBaseUrl + "/FetchAndUploadUserCoins";
		coins = logicCoins;
		coinsDelta = payedCoins;

		forceAuth = true;
	}

	/**
	 * Gson uses the field names CoinsDelta and Coins as JSON keys, both for the request body and
	 * for the parsed reply, so renaming them changes what goes over the wire.
	 */
	public static class CoinsData{
		int CoinsDelta, Coins;

		public CoinsData(int coinsDelta, int coins) {
			CoinsDelta = coinsDelta;
			Coins = coins;
		}
	}

	@Override
	public Object load(String input) {
		Log.i("CurrencyUpdaterTask", "ret: " + input);

		CoinsData result = null;
		try {
			com.google.gson.Gson mapper = new com.google.gson.Gson();
			// Only JsonSyntaxException is caught here; in that case result stays null and handleResult reports
			// "bad response".
			result = (CoinsData)mapper.fromJson(input, CoinsData.class);
		} catch (com.google.gson.JsonSyntaxException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Stays null until save receives a CoinsData, so getResult returns null after a failed or
	 * unparsable reply.
	 */
	public CoinsData result;
	@Override
	public Object getResult() {
		return result;
	}

	@Override
	public void save(Object obj) {
		handleResult(obj);

		if(obj != null && obj instanceof CoinsData) {
			result = (CoinsData)obj;
		}

		// The callback runs on both success and error; it can check the task's error to tell them
		// apart.
		callback.onUpdate(this);
	}
	
	@Override
	public boolean handleResult(Object obj) {
		// A null object here means load could not parse the reply; returning true marks the task
		// as failed.
		if(obj == null) {
			error = new Exception("bad response");
			return true;
		} else {
			return super.handleResult(obj);
		}
	}

	@Override
	protected void buildRequest() {
		super.buildRequest();

		try {
			authHeaders.add(new BasicNameValuePair("Accept", "application/json"));
			authHeaders.add(new BasicNameValuePair("Content-type", "application/json"));

			// The constructor takes the delta first, so the arguments are passed in that order.
			CoinsData ciondsData = new CoinsData(coinsDelta, coins);
			
			String jsonLevels = new com.google.gson.Gson().toJson(ciondsData);
			body = new StringEntity(jsonLevels);

			request = new RequestData(url, headers, authHeaders, (StringEntity)body);

		} catch (Exception e) {
			// On failure the exception is kept in error and request is not assigned here.
			error = e;
			AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
		}
	}
}
