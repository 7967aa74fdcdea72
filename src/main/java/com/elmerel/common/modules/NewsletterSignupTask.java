/*
 * POSTs a JSON newsletter registration with email, name and group id, then reports back through
 * the callback. buildRequest runs the base header setup first and then replaces the base request
 * with one that carries JSON headers and the body. save logs any exception, sends an analytics
 * event and notifies the observer whatever the outcome.
 */
package com.elmerel.common.modules;

import android.util.Log;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.utilities.Utilities;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.config.AppConfig;
import app.config.HttpMethod;
import app.contracts.Observer2;

public class NewsletterSignupTask extends BaseFetchTask {

	private int groupId;
	private String email;
	private String name;


	public NewsletterSignupTask(Observer2 callback, long timeoutMillis, int groupId, String email, String name) {
		super(HttpMethod.POST, timeoutMillis,callback);
		url = AppConfig.dictionaryServiceUrl  + "NewsletterRegistration/?UseAT=true";
		this.groupId = groupId;
		this.email = email;
		this.name = name;

	}


	@Override
	public Object load(String result) {

		// The response body is not parsed, so the callback learns only that the call finished and
		// whether error is set.
		return null;
	}

	@Override
	public void save(Object result)
	{
		if (result instanceof Exception)
		{
			((Exception) result).printStackTrace();

		}

		// The event is sent on failure as well as on success, because nothing before it returns
		// early.
		AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.NEWSLETTER,AnalyticsTracker.ActionNames.newsletterRegistration);

		if (callback != null){
			callback.onUpdate(this);
		}
	}

	@Override
	protected void buildRequest( )
	{
		super.buildRequest();
		try
		{
			List<NameValuePair> headers = new ArrayList<NameValuePair>(1);
			headers.add(new BasicNameValuePair("Accept", "application/json"));
			headers.add(new BasicNameValuePair("Content-type", "application/json"));

			// quote escapes and wraps email and name. groupId is written as a JSON string: for
			// example, 7 becomes "GroupID":"7".
			String body = "{\"Email\":" + JSONObject.quote(email) + ",\"GroupID\":\"" + groupId + "\",\"Name\":" + JSONObject.quote(name) + "}";
			StringEntity input = null;
			try
			{
				input = new StringEntity(body,"UTF-8");
			}
			catch (UnsupportedCharsetException e1)
			{
			}

			// In the base class this third slot carries the auth headers. Here the JSON pairs take
			// that slot, so the auth headers built by super.buildRequest are not sent; the plain
			// base headers stay in the second slot.
			request = new RequestData(url,this.headers,headers,input);
		}
		catch (Exception e)
		{
			AnalyticsTracker.logException(BritannicaAppliction.getInstance(),e);
			Log.e("SaveMultiChoiceResultTask",Utilities.stackTraceString(e));
			this.error = e;
		}
	}
}
