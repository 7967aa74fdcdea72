/*
 * Subclass of BaseRequestTask that only swaps in an HTTP PUT request for the given URI; the rest
 * of the work is inherited.
 */
package com.elmerel.common.modules;

import app.contracts.Storage;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

public class HttpPutTask extends BaseRequestTask {

    public HttpPutTask(Storage storage, RequestData request) {
        super(storage, request);
    }

    @Override
    protected HttpRequestBase createRequest(String uri) {
        return new HttpPut(uri);
    }
}
