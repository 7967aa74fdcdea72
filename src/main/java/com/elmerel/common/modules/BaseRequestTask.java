/*
 * Runs one HTTP request on an AsyncTask and hands the outcome to a Storage listener. start()
 * records the start time and executes the task with the stored RequestData, and doInBackground
 * then calls executeRequest. executeRequest checks connectivity, builds the request from the
 * subclass's createRequest plus entity, headers and params, and sends it with a 10-second socket
 * timeout. It maps the status code to a parsed body from listener.load, to a bare status code, or
 * to an Exception kept in the error field. onPostExecute passes the error or the result to the
 * listener, and isNoInternetError and isServerError recognize error kinds by comparing exception
 * messages with fixed marker strings.
 */
package com.elmerel.common.modules;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import app.config.AppConfig;
import app.contracts.Storage;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.utilities.Utilities;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Base network request
 */
public abstract class BaseRequestTask extends AsyncTask<RequestData, Void, Object> {

    private Storage listener;
    protected Exception error;
    private RequestData request;
    public boolean running = false;

    public BaseRequestTask(Storage pListener) {
        listener = pListener;
    }

    public BaseRequestTask(final Storage pListener, final RequestData pRequest) {
        this.listener = pListener;
        this.request = pRequest;
    }

    /**
     * Returns true only when the message equals the marker that executeRequest sets when no
     * connection is found; a null exception, a null message or any other text gives false.
     */
    public static boolean isNoInternetError(Exception e) {
        return e != null && e.getMessage() != null && e.getMessage().equals("NO_INTERNET_CONNECTION_MSG");
    }

    public static boolean isServerError(Exception e) {
        return e != null && e.getMessage() != null && e.getMessage().equals("SERVER_ERROR_MSG");
    }

    /**
     * Builds context text for exception logging: the URL, plus the body text when an entity is
     * present. If reading the body fails, only the URL is returned.
     */
    private String describeRequest(RequestData request) {
        String err = request.getUrl();
        try {
            if (request.getEntity() != null)
                err += " " + EntityUtils.toString(request.getEntity());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return err;
    }

    /**
     * A BaseFetchTask listener receives the outcome through onRequestFinished, and any other
     * Storage receives it through save. onPostExecute calls this only after checking that listener
     * is non-null.
     */
    private void deliverResult(Object res) {
        if (listener instanceof BaseFetchTask)
            ((BaseFetchTask) listener).onRequestFinished(res);
        else
            listener.save(res);
    }

    /**
     * Set when doInBackground begins and used as the base for the duration sent in the success
     * analytics event.
     */
    private long taskStartMillis;

    protected Object executeRequest(final RequestData pRequest) {
        Object o = null;
        try {
            // When there is no connection, nothing is sent: the result is null and error carries
            // the no-internet marker.
            if (!Utilities.isConnected()) {
                error = new Exception("NO_INTERNET_CONNECTION_MSG");
                return null;
            }

            final HttpParams params = new BasicHttpParams();
            final HttpClient client = HttpClientFactory.createClient(pRequest, params);

            final int TIMEOUT = 10 * 1000; // 10 seconds
            // Only the socket read timeout is set on these params; the same params object is
            // filled with request parameters later in buildRequest.
            HttpConnectionParams.setSoTimeout(params, TIMEOUT);
            final HttpRequestBase requestBase = buildRequest(pRequest, params);
            final HttpResponse response = client.execute(requestBase);

            if (response != null) {
                // In dev mode only, the logged time runs from requestStartMillis, which start()
                // sets, so it includes any time the task waited on the executor.
                if (AppConfig.devMode)
                    try {
                        responseTimeMillis = System.currentTimeMillis();
                        long time = responseTimeMillis - requestStartMillis;

                        if (pRequest != null && pRequest.getUrl().length() > 0)
                            Log.d("service", "service response time (milisec) for " + pRequest.getUrl() + ": " + String.valueOf(time));

                    } catch (Exception e) {
                        AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
                        Log.e("[WebServiceAsyncTaskBase][FetchWebService] Failed to write service time to log", e.toString());
                    }

                // Status mapping: 200 gives the result of listener.load on the UTF-8 body; 500 and
                // above gives the server-error marker; 403 gives "forbidden"; other codes from 400
                // give "Client error"; anything else, such as 204 or 304, returns the Integer
                // status code as the result. The 403 test must stay ahead of the general 400 test,
                // or it would never match.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                    if (listener != null) {
                        o = listener.load(body);
                    }
                } else if (response.getStatusLine().getStatusCode() >= 500) {
                    error = new Exception("SERVER_ERROR_MSG");
                    o = null;
                } else if (response.getStatusLine().getStatusCode() == 403) {
                    error = new Exception("forbidden");
                    o = null;
                } else if (response.getStatusLine().getStatusCode() >= 400) {
                    error = new Exception("Client error");
                    o = null;
                } else {
                    // return status code
                    o = response.getStatusLine().getStatusCode();
                }
            }
        } catch (Exception e) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e, describeRequest(pRequest));
            // After any exception, a missing connection replaces the original error with the
            // no-internet marker, so isNoInternetError still recognizes it.
            if (!Utilities.checkConnected(true)) {
                error = new Exception("NO_INTERNET_CONNECTION_MSG");
            } else {
                error = e;
            }
            Log.e("[WebServiceAsyncTaskBase][FetchWebService]", e.toString());
        }
        return o;
    }

    protected abstract HttpRequestBase createRequest(String pUrl);

    /**
     * Whenever the RequestData carries an entity, createRequest must return a request that can
     * hold a body; otherwise the cast throws ClassCastException. Request parameters go into
     * pParams, the same object the client was created with, and that object is also attached to
     * the request.
     */
    protected HttpRequestBase buildRequest(RequestData pRequest, HttpParams pParams) {
        final HttpRequestBase requestBase = createRequest(pRequest.getUrl());

        //init  http body
        final HttpEntity httpEntity = pRequest.getEntity();
        if (httpEntity != null)
            ((HttpEntityEnclosingRequest) requestBase).setEntity(httpEntity);

        //init headers
        List<NameValuePair> headers = pRequest.getHeaders();
        if (headers != null && headers.size() > 0) {
            for (int i = 0; i < headers.size(); i++)
                requestBase.addHeader(headers.get(i).getName(), headers.get(i).getValue());
        }

        List<NameValuePair> params = pRequest.getParams();
        if (params != null && params.size() > 0) {
            for (int i = 0; i < params.size(); i++)
                pParams.setParameter(params.get(i).getName(), params.get(i).getValue());
        }
        requestBase.setParams(pParams);

        return requestBase;
    }

    @Override
    protected Object doInBackground(RequestData... params) {
        taskStartMillis = System.currentTimeMillis();
        // Only the first RequestData is used.
        return executeRequest(params[0]);
    }

    private long responseTimeMillis;
    private long requestStartMillis;

    /**
     * Passes the RequestData given to the two-argument constructor. From Honeycomb on, the task
     * runs on THREAD_POOL_EXECUTOR, so several requests can run in parallel instead of queueing on
     * the serial executor.
     */
    public void start() {
        running = true;
        requestStartMillis = System.currentTimeMillis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(THREAD_POOL_EXECUTOR, request);
        } else {
            execute(request);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        running = false;
        if (listener != null) {
            // An error takes precedence over any result, and the timing analytics event is sent
            // only on the success path.
            if (error != null) {
                deliverResult(error);
            } else {
                deliverResult(result);
                AnalyticsTracker.sendEvent("Measurments", "TaskAction", "TaskFinished: " + listener.getClass().getSimpleName(), System.currentTimeMillis() - taskStartMillis);
            }
        }
    }
}
