/*
 * Supplies HTTP GET requests to the shared request task. BaseFetchTask picks this class for GET
 * and for any method that has no case of its own.
 */
package com.elmerel.common.modules;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

import app.contracts.Storage;

public class GetRequestTask  extends BaseRequestTask {

	public GetRequestTask(Storage listener) {
		super(listener);
	}
	
	public GetRequestTask(Storage listener,RequestData request) {
		super(listener, request);
	}

	@Override
	protected HttpRequestBase createRequest(String url)
	{
		return new HttpGet(url);
	}
}
