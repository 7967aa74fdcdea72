/*
 * Requests a password reset for an email address and decodes the server's one-word reply into
 * PasswordResetResult. The constructor fixes the reset URL, and buildRequest sends the address as
 * a one-field JSON object. load stores the decoded reply in resultCode, and save handles the
 * result and then notifies the Observer2 callback.
 */
package com.elmerel.common.modules;

import android.util.Log;

import app.config.AppConfig;
import app.config.HttpMethod;
import app.contracts.Observer2;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.utilities.Utilities;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PasswordResetTask extends BaseFetchTask {

	public enum PasswordResetResult {
		SUCCESS, EMAIL_NOT_FOUND, PASSWORD_NOT_CHANGED, EMAIL_NOT_VALID, FACEBOOK_USER;

		/**
		 * Case-insensitive match on the constant names, so "email_not_found" gives
		 * EMAIL_NOT_FOUND. A null or unmatched reply gives null.
		 */
		public static PasswordResetResult fromString(String s) {
			if (s != null) {
				for (PasswordResetResult r : PasswordResetResult.values()) {
					if (s.equalsIgnoreCase(r.name())) {
						return r;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Null until load runs, and also null for a reply that fromString does not recognize.
	 */
	public PasswordResetResult resultCode;
	private String email;
	
	public PasswordResetTask(Observer2 callback, long cacheExpiration,  String email) {
		super(HttpMethod.POST, cacheExpiration, callback);
		url = AppConfig.drupalServiceBaseUrl + "/user/password-reset";
		
		this.email = email;
	}
	
	/**
	 * The outcome is kept in the resultCode field. The returned object is always null.
	 */
	@Override
	public Object load(String response) {		
		resultCode = PasswordResetResult.fromString(response);		
		return null;
	}
	
	@Override
	public void save(Object result) {
		handleResult(result);	
		// The callback runs after handleResult whatever resultCode holds.
		callback.onUpdate(this);
	}
	
	@Override
	protected void buildRequest()  {
		super.buildRequest();
		
		try {

			// This local list shadows the inherited headers field. The inherited list is passed
			// explicitly as super.headers below, and this one fills the auth-header slot.
			List<NameValuePair> headers = new ArrayList<NameValuePair>(1);
			headers.add(new BasicNameValuePair("Content-type", "application/json"));
			headers.add(new BasicNameValuePair("Authorization", "Basic <BASIC_AUTH_CREDENTIALS>"));

			// JSONObject.quote escapes quotes and backslashes, so an address containing a double
			// quote still produces well-formed JSON.
			String emailJson = "{\"Email\":" + JSONObject.quote(email) + "}";

			StringEntity requestEntity = null;
			try {
				requestEntity = new StringEntity(emailJson);
			} catch (UnsupportedEncodingException e) {

			}

			request = new RequestData(url, super.headers, headers, requestEntity);
		} catch (Exception e) {
			AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
			Log.e("SaveMultiChoiceResultTask", Utilities.stackTraceString(e));
			error = e;
		}
		
	}
}
