/*
 * Subclass of BaseRequestTask whose only change is to build an HTTP POST request for the given
 * URI; everything else is inherited.
 */
package com.elmerel.common.modules;

import app.contracts.Storage;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class HttpPostTask extends BaseRequestTask {

    public HttpPostTask(Storage storage) {
        super(storage);
    }

    public HttpPostTask(Storage storage, RequestData request) {
        super(storage, request);
    }

    /**
     * Hook called by the base class to pick the HTTP verb for the request it sends.
     */
    @Override
    protected HttpRequestBase createRequest(String uri) {
        return new HttpPost(uri);
    }
}
