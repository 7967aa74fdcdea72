/*
 * Posts a JSON body supplied by the caller to a list endpoint chosen when the task is built. The
 * constructor picks the save, remove or transaction URL and may add a suffix. buildRequest wraps
 * the body with JSON headers. load ignores the response and returns true, and save passes the
 * result on to the callback if there is one.
 */
package com.elmerel.common.modules;

import android.util.Log;

import app.config.AppConfig;
import app.config.HttpMethod;
import app.contracts.Observer2;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.Language;
import com.elmerel.common.models.UserDetails;
import com.elmerel.common.utilities.Utilities;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class SaveMultiChoiceResultTask2 extends BaseFetchTask {

    private final String removeUrl = AppConfig.drupalServiceBaseUrl + "/restws/remove-multiple-from-list/";
    private final String saveUrl = AppConfig.drupalServiceBaseUrl + "/restws/save-multiple-to-list/";
    private final  String transactionUrl= AppConfig.drupalServiceBaseUrl +"/restws/transaction-multiple-to-list/";
    private String body2;

    public SaveMultiChoiceResultTask2(Boolean saveToList, String list_id, String body, Observer2 callback, long timeout) {
        // Cache time 0 is passed to the base task for this POST.
        super(HttpMethod.POST, 0L, callback);
        body2=body;
        // Example: saveToList true, list_id "12" gives saveUrl + "12". List id "problem" always
        // uses the transaction URL, whatever saveToList is. Hebrew adds "/1" in both cases.
        this.url =saveToList ? saveUrl:removeUrl;
        this.url +=list_id;
        if(list_id.equals("problem"))
            this.url=transactionUrl+list_id;

        if(AppConfig.localLanguage== Language.Hebrew)
            this.url+="/1";


        // The lookups count is bumped when the task is created, before any request is sent.
        if(list_id.equals("lookups"))
            UserDetails.updateItemsCount(1,"lookups");


    }


    @Override
    public Object load(String url) {

           // The response body is never parsed; every completed request yields true.
           return true;


    }

    @Override
    public void save(Object result) {
        handleResult(result);

        if (null == callback)
            return;

        callback.onUpdate(this);
    }

    @Override
    protected void buildRequest() {

        // The base request is built first; the JSON headers are then added to authHeaders and the
        // request is rebuilt with the body.
        super.buildRequest();

        try

        {
            authHeaders.add(new BasicNameValuePair("Accept", "application/json"));
            authHeaders.add(new BasicNameValuePair("Content-type", "application/json"));
            body = new StringEntity(body2);
            request = new RequestData(url, headers, authHeaders, (StringEntity) body);

        } catch (Exception ex) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), ex);
            Log.e("SaveMultiChoiceResultTask", Utilities.stackTraceString(ex));
            // A body that cannot be encoded is stored as the task error instead of being thrown.
            error = ex;
        }
    }


}
