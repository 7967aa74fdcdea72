/*
 * Holds the URL, parameters, headers and body entity of one HTTP request. There are no setters,
 * and the lists are stored by reference as given.
 */
package com.elmerel.common.modules;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;

public class RequestData{
	private HttpEntity entity;
	private List<NameValuePair> params, headers;
    private String url;

	public RequestData(String url, List<NameValuePair> params, List<NameValuePair> headers, HttpEntity entity) {
		this.url = url;
		this.params = params;
		this.headers = headers;
		this.entity = entity;
	}
	public List<NameValuePair> getHeaders() {
		return headers;
	}
	public HttpEntity getEntity() {
		return entity;
	}
	public List<NameValuePair> getParams() {
		return params;
	}

	public String getUrl() {
		return url;
	}
	
	public boolean isSecure() {
		return url.toLowerCase().indexOf("https:") > -1;
	}
}
