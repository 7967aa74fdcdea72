/*
 * Builds a feedback email request and posts it as JSON to AppConfig.sendEmailUrl. The constructor
 * stores the form fields and fills in a default subject. buildRequest lets the base class prepare
 * first, then assembles an HTML body, optionally with device and user details, and wraps it with
 * the sender, subject and optional recipient. The response text is not parsed; save reports the
 * handled outcome to the Switchable callback.
 */
package com.elmerel.common.modules;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.R;
import app.config.AppConfig;
import app.config.HttpMethod;
import app.contracts.Switchable;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.utilities.Utilities;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class FeedbackEmailTask extends BaseFetchTask{
	private Context context;
	private String subject;
	private String message;
	private String mailTo;
	private String from;
	private Switchable callback;
	private boolean includeDetails;
	private String question;
	private String phone;
	private String name;

	public FeedbackEmailTask(Context context, String question, String subject, String body, boolean includeDetails, String from, String mailTo , String phone , String name, Switchable callback) {
		// The base class gets a cache expiration of 0 and no callback; this task keeps its own
		// Switchable callback instead.
		super(HttpMethod.POST, 0, null);
		this.context = context;
		// A null subject falls back to the feedbackSubject string resource; any other value, empty
		// included, is kept as given.
		if(subject == null)
		{
			subject = context.getString(R.string.feedbackSubject); 
		}
		this.subject = subject;
		this.question = question;
		this.message = body;
		this.from = from;
		this.mailTo = mailTo;
		this.phone = phone;
		this.name = name;
		this.callback = callback;
		url = AppConfig.sendEmailUrl;
		this.includeDetails = includeDetails;
	}

	@Override
	public Object load(String response) {
		return null;
	}

	@Override
	public void save(Object result) {
		// Passes the negation of handleResult's return value to the callback's setEnabled2.
		callback.setEnabled2(!handleResult(result));
	}

	@Override
	protected void buildRequest() {
		super.buildRequest();
		try {
			String versionName = Utilities.getVersionName(context);
			// Both headers go in the auth-header list, which RequestData receives alongside the
			// base headers.
			authHeaders.add(new BasicNameValuePair("Accept", "application/json"));
			authHeaders.add(new BasicNameValuePair("Content-type", "application/json"));
			StringBuffer sb = new StringBuffer();
			// The details block is added only when includeDetails is set. User-typed fields go
			// through htmlEncode, and a null phone or name leaves out its line.
			if(includeDetails)
			{
				sb.append("<br/>***************************** Device Details ***********************");
				sb.append(Utilities.getDeviceInfo().replaceAll("\n", "<br/>"));
				sb.append("<br/>Screen Resolution : " + Utilities.getScreenSize(context));
				sb.append("<br/>***************************** User Details***********************");
				sb.append("<br/>From : " + htmlEncode(from));
				if(phone != null){
					sb.append("<br/>Phone number : " + htmlEncode(phone));
				}
				if(name != null){
					sb.append("<br/>Name : " + htmlEncode(name));
				}
				// A null question or from is appended as the text "null", since htmlEncode passes
				// null through.
				sb.append("<br/>Technical question or issues : "+ htmlEncode(question));
							
				sb.append("<br/>isUserLogin : " +String.valueOf(ApplicationData.getInstance().getUserDetails().isLoggedInUser()));
				sb.append("<br/>isFacebook : " +String.valueOf(ApplicationData.getInstance().getUserDetails().isFaceBookUser));
				sb.append("<br/>IPAddress : " +  Utilities.getLocalIp());
				sb.append("<br/>UserDetails : " + ApplicationData.getInstance().getUserDetails().toString().replaceAll("\n", "<br/>"));
				sb.append("<br/>AppVersion : " + versionName);
			}
				sb.append("<br/>***************************** Body***********************<br/>");
			
			// Encodes before converting newlines, so the inserted <br/> tags are not escaped. For
			// example "a<b\n" becomes "a&lt;b<br/>".
			String finalScreenText = TextUtils.htmlEncode(message).replaceAll("\n", "<br/>");
			// message must be non-null, because TextUtils.htmlEncode reads its length. A null
			// message throws here and ends in the catch below with error set.
			sb.append(finalScreenText);

			JSONObject obj = new JSONObject();
			obj.put("IP", Utilities.getLocalIp());
			obj.put("Body", sb.toString());
			obj.put("header", subject);
			obj.put("MailFrom", from);
			// MailTo is sent only when it is non-null and non-empty.
			if(this.mailTo != null && !this.mailTo.equals(""))
				obj.put("MailTo", this.mailTo);
			// Encoded as UTF-8, so non-ASCII feedback text keeps its characters in the request
			// body.
			body = new StringEntity(obj.toString(), HTTP.UTF_8);
			request = new RequestData(url, headers,authHeaders, (StringEntity) body);
		} catch (Exception e) {
			// Any failure while building is reported, logged and stored in error instead of being
			// thrown.
			AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
			Log.e(FeedbackEmailTask.class.getSimpleName(), Utilities.stackTraceString(e));
			error = e;
		}
	}	

	/**
	 * Null-safe HTML encoding for the optional user fields.
	 */
	private static String htmlEncode(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

}
