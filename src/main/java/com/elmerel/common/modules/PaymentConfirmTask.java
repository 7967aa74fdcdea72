/*
 * Posts a caller-supplied payload string as the JSON body to the payment confirmation endpoint.
 * load passes the reply text through unchanged. save runs handleResult on it and then notifies the
 * callback.
 */
package com.elmerel.common.modules;

import android.util.Log;

import app.config.AppConfig;
import app.config.HttpMethod;
import app.contracts.Observer2;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.utilities.Utilities;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class PaymentConfirmTask extends BaseFetchTask {
	/**
	 * Sent as is, so the caller must supply the full JSON body.
	 */
	String payload;
	public PaymentConfirmTask(Observer2 callback, String payload) {
		super(HttpMethod.POST, 1, callback);

		this.url = AppConfig.mwGameServiceBaseUrl + "/PaymentConfrim";

		this.payload = payload;
	}

	@Override
	public Object load(String input) {
		return input;
	}

	@Override
	public void save(Object obj) {
		handleResult(obj);
		// The callback has no null check here, so the constructor must be given one.
		callback.onUpdate(this);
	}

	@Override
	protected void buildRequest() {
		super.buildRequest();

		try {
			authHeaders.add(new BasicNameValuePair("Accept",
					"application/json"));
			authHeaders.add(new BasicNameValuePair("Content-type",
					"application/json"));

			StringEntity paramsEntity = null;

			try {
				// If UnsupportedEncodingException is thrown, paramsEntity stays null and
				// RequestData is still built with it.
				paramsEntity = new StringEntity(payload);
			} catch (UnsupportedEncodingException e1) {
			}

			request = new RequestData(url, headers, authHeaders, paramsEntity);
		} catch (Exception e) {
			AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
			Log.e("SendPayPalPurchaseConfirmationTask", Utilities.stackTraceString(e));
			error = e;
		}
	}
}
