/*
 * Posts a password change with the current and new passwords as JSON and turns the plain-text
 * reply into a PasswordChangeResult. load classifies the response. save then rebuilds the stored
 * authorization and encrypted password only on success, and always notifies the Observer2
 * callback.
 */
package com.elmerel.common.modules;

import android.util.Log;

import app.config.AppConfig;
import app.config.HttpMethod;
import app.contracts.Observer2;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.UserDetails;
import com.elmerel.common.utilities.DesCipher;
import com.elmerel.common.utilities.Utilities;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PasswordChangeTask extends BaseFetchTask {

	public enum PasswordChangeResult {
		Success, WrongPassword, Failure
	}

	/**
	 * Starts as Failure and is overwritten by load. If load never runs, save sees Failure and
	 * leaves the user details alone.
	 */
	public PasswordChangeResult result = PasswordChangeResult.Failure;
	private String currentPassword;
	private String newPassword;

	public PasswordChangeTask(String currentPassword, String newPassword, Observer2 callback, long cacheExpiration) {
		super(HttpMethod.POST, cacheExpiration, callback);
		this.currentPassword = currentPassword;
		this.newPassword = newPassword;		
		url = AppConfig.drupalServiceBaseUrl + "/user/password-change";
	}

	@Override
	public Object load(String response) {
		// Exact, case-sensitive matches: "success" gives Success, "old_password_not_correct" gives
		// WrongPassword, and anything else, such as "Success", gives Failure.
		result = response.equals("success") ? PasswordChangeResult.Success : 
					response.equals("old_password_not_correct") ? PasswordChangeResult.WrongPassword : 
						PasswordChangeResult.Failure;
		return null;
	}
	
	@Override
	public void save(Object result) {
		// On success the authorization is rebuilt from the user name and the new password, and the
		// stored password is replaced.
		// Otherwise the user details are left untouched.
		if (this.result == PasswordChangeResult.Success) {
			UserDetails userObject = ApplicationData.getInstance().getUserDetails();
			userObject.setAuthorization(LoginHelper.encodeCredentials(userObject.getUserName(), newPassword));
			SharedPrefsHelper.putString("pass", DesCipher.encrypt(newPassword));
		}
		// Called for every outcome, so the observer reads result to tell them apart.
		callback.onUpdate(this);
	}

	@Override
	protected void buildRequest(){
		super.buildRequest();
		
		try {
			authHeaders.add(new BasicNameValuePair("Content-type", "application/json"));

			JSONObject passwordsJsonObject = new JSONObject();
			passwordsJsonObject.put("password_current", currentPassword);
			passwordsJsonObject.put("password_new", newPassword);

			StringEntity requestEntity = new StringEntity(passwordsJsonObject.toString());

			request = new RequestData(url, super.headers,authHeaders, requestEntity);
		} catch (Exception e) {
			// Failures while building are reported, logged and kept in error rather than thrown.
			AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
			Log.e(PasswordChangeTask.class.getSimpleName(), Utilities.stackTraceString(e));
			error = e;
		}
	}

}
