/*
 * Registers a new account by POSTing JSON built from the stored registration details, and keeps
 * whatever the request returns. register builds the request and an HttpPostTask but does not send
 * them; reload sends them. save stores the result and notifies the callback, and load turns a
 * response string into a login result. The two static validators check password length and
 * confirmation separately.
 */
package com.elmerel.common.modules;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.elmerel.common.application.BritannicaAppliction;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.config.AppConfig;
import app.config.ValidationResult;
import app.contracts.NamedValue;
import app.contracts.Observable2;
import app.contracts.Observer2;
import app.contracts.Storage;

public class RegistrationTask implements Storage,Observable2 {
	Context context;
	NamedValue registrationDetails;
	Observer2 callback;
	HttpPostTask task;
	RequestData request;
	Object result;
	static String logTag = "RegistrationHelper";
	
	public RegistrationTask(Context context, Observer2 callback,NamedValue registrationDetails)
	{
		this.context = context;
		this.registrationDetails = registrationDetails;
		this.callback = callback;

	}
	
	public static ValidationResult validatePassword(String pass)
	{
		// The minimum is six characters: "12345" is too short and "123456" passes. pass must be
		// non-null.
		if (pass.length() < 6)
			return ValidationResult.PasswordTooShort;
		return ValidationResult.Valid;
	}
	
	public static ValidationResult validatePasswordConfirm(String pass, String passConfirm)
	{
		
		// Exact, case-sensitive comparison; pass must be non-null.
		if (!pass.equals(passConfirm))
		{
			return ValidationResult.PassDifferentThanConfirm;
		}	
		return ValidationResult.Valid;

	}
	
	@Override
	public void reload(){
		// reload() does nothing unless register() built a task, which needs registrationDetails.
		AsyncTask postTask = task;
		// AsyncTask runs only once per instance, so a second reload on the same task throws
		// IllegalStateException.
		if (postTask != null)
			postTask.execute(new RequestData[]{request});
	}
	
	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public void addObserver(Observer2 callback){
		this.callback = callback;
	}

	@Override
	public boolean isEmpty(){
		return false;
	}
	
	@Override
	public LoginHelper.LoginResult2 load(String result){
		// Parsing is delegated to LoginHelper with the context stored at construction.
		return LoginHelper.toLoginResult(result,context);
	}

	@Override
	public long getLastUpdated() {
		return 333;
	}

	@Override
	public Object getData() {
		return result;
	}

	@Override
	public void save(Object result){
		this.result = result;
		// callback is called without a null check, so it must be set through the constructor or
		// addObserver before the request finishes.
		callback.onUpdate(this);

	}

	@Override
	public boolean isReady(){
		return false;
	}

	@Override
	public boolean removeObserver(Observer2 callback){
		return true;
	}
	
	
	/**
	 * The JSON and URL come only from registrationDetails: label becomes name, value becomes mail,
	 * and key becomes the pass query parameter. Of the arguments, user and regURL are written only
	 * to the error log.
	 */
	public void register(String name, String user, String pass , String regURL,Context context, Storage listener)
	{
		try
		{
			List<NameValuePair> headers = new ArrayList<NameValuePair>(1);
			headers.add(new BasicNameValuePair("Content-type", "application/json"));
			headers.add(new BasicNameValuePair("Authorization", "Basic <BASIC_AUTH_CREDENTIALS>"));
			// With null details, neither request nor task is set, so a later reload sends nothing.
			if (registrationDetails != null)
			{
				// quote escapes and wraps the two values; status and language are fixed.
				String json = "{\"name\": " + JSONObject.quote(registrationDetails.label) + "," +

		        "\"mail\": " + JSONObject.quote(registrationDetails.value) + "," +

		        "\"status\": \"1\"," +

		        "\"language\": \"en\"}";
				
				StringEntity input = null;				
				try {
					// If encoding fails, input stays null and the request is built without a body.
					input = new StringEntity(json);
			      } catch (UnsupportedEncodingException e1) {
			    	  Log.d(logTag,"failed to create input entity for input='" + json + "'. Exception=" + e1.toString());
			      }
				
				// The JSON and auth pairs go in the third slot, and the plain header list is
				// empty.
				request = new RequestData(AppConfig.userUrl + "?pass=" + registrationDetails.key,new ArrayList<NameValuePair>(0),headers,input);
				// The task is created with this class as its storage, but it is only started by
				// reload.
				task = new HttpPostTask(this);
			}
		}
		catch (Exception e)
		{
			AnalyticsTracker.logException(BritannicaAppliction.getInstance(),e);
			// The password is masked in the log.
			Log.e(logTag,"error on Register function. params={user='" + user +  "', pass='***', regURL='" + regURL +"'}. exception=" + e.toString());
		}
	}
	
	
}
