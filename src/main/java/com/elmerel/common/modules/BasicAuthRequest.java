/*
 * Requests a session token with an HTTP Basic Authorization header and exposes the outcome through
 * the Storage and Observable2 contracts. The constructor builds the request against
 * AppConfig.sessionTokenUrl and a GetRequestTask bound to this object. reload starts that task.
 * load wraps a raw response as a successful LoginResult2, and save stores a result and notifies
 * the single registered observer.
 */
package com.elmerel.common.modules;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.config.AppConfig;
import app.config.ServiceStatus;
import app.contracts.Observable2;
import app.contracts.Observer2;
import app.contracts.Storage;

import com.elmerel.common.activities.BaseFacebookActivity;

public class BasicAuthRequest implements Storage, Observable2 {
    /**
     * Holds only one observer; addObserver replaces it rather than adding to a list.
     */
    Observer2 callback;
    Object result;
    RequestData request;
    GetRequestTask task;

    BasicAuthRequest(
            String encoding,
            Observer2 callback,
            BaseFacebookActivity activity) {
        this.callback = callback;
        List<NameValuePair> postValues = new ArrayList<>(1);
        postValues.add(new BasicNameValuePair("withCredentials", "true"));
        List<NameValuePair> headers = new ArrayList<>(1);
        // encoding is placed after "Basic " unchanged, so the caller must pass the already
        // Base64-encoded credentials.
        headers.add(new BasicNameValuePair("Authorization", "Basic " + encoding));

        request = new RequestData(
                AppConfig.sessionTokenUrl,
                new ArrayList<>(0),
                headers, null);

        task = new GetRequestTask(this);
    }

    @Override
    public void reload() {
        // Hands the prepared request to the task created in the constructor. Each call reuses that
        // same task instance.
        task.execute(request);
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void addObserver(Observer2 observer) {
        callback = observer;
    }

    /**
     * Any response string counts as success: it is wrapped with ServiceStatus.SUCCESS without
     * inspection and also kept as the current result.
     */
    @Override
    public Object load(String result) {
        this.result = new LoginHelper
                .LoginResult2(ServiceStatus.SUCCESS,result);

        return this.result;

    }

    @Override
    public boolean isEmpty() {
        // Stays true until load or save stores a LoginResult2; a save with any other object leaves
        // it true.
        return !(result instanceof LoginHelper.LoginResult2);
    }

    @Override
    public long getLastUpdated() {
        return 203;
    }

    @Override
    public Object getData() {
        return result;
    }

    @Override
    public void save(Object
                             result) {
        // Replaces the result and then notifies the observer with this object, so the observer can
        // read getData() during onUpdate.
        this.result = (result);
        if (callback != null) {
            callback.onUpdate(this);
        }
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean removeObserver(Observer2 observer) {
        return true;
    }
}
