/*
 * Reuses BaseRequestTask's request handling but builds an HTTP DELETE for the final URL instead of
 * another method.
 */
package com.elmerel.common.modules;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

import app.contracts.Storage;

public class DeleteRequestTask extends BaseRequestTask {

	public DeleteRequestTask(Storage storage, RequestData requestData) {
		super(storage, requestData);
	}

	@Override
	protected HttpRequestBase createRequest(String finalUrl) {
		return new HttpDelete(finalUrl);
	}
}
