/*
 * Sends a GET to the facebooklogin endpoint under the configured service base URL and reports back
 * through the observer, keeping the raw response text as the result and flagging a new user when
 * it is "New".
 */
package com.elmerel.common.modules;

import app.config.AppConfig;
import app.config.HttpMethod;
import app.contracts.Observer2;

import com.elmerel.common.models.UserDetails;

public class FacebookLoginRequest extends BaseFetchTask {
	
	public boolean newUser;

	public FacebookLoginRequest(Observer2  callback, UserDetails response) { 
		super(HttpMethod.GET, response, 0, callback);
		
		url = AppConfig.drupalServiceBaseUrl + "/restws/facebooklogin";
	}
	
	@Override
	public long getTimeoutMillis() {
		return 200;
	}
	
	@Override
	public Object load(String text) {
		return text;
	}
	
	@Override
	public void save(Object result) {
		
		this.handleResult(result);
		// Set before onUpdate so the observer can read newUser in its callback.
		this.newUser = result.equals("New");
		callback.onUpdate(this);
	}
	
}
