/*
 * Sends a POST through BaseFetchTask that adds several word ids to the private list named by
 * list_id. buildRequest serializes the ids with Gson as an "ids" array and adds JSON headers. load
 * treats any response as success, and save passes the result to handleResult and then notifies the
 * callback when one is set.
 */
package com.elmerel.common.modules;

import com.elmerel.common.application.BritannicaAppliction;

import app.config.HttpMethod;
import app.config.AppConfig;
import app.contracts.Observer2;
import com.google.gson.Gson;

import java.util.List;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class AddIdsToPrivateListRequest extends BaseFetchTask {
    private List<Integer> ids;

    public AddIdsToPrivateListRequest(String list_id, List<Integer> ids, Observer2 actionsObserver, long timeout) {
        super(HttpMethod.POST, timeout, actionsObserver);
        url = AppConfig.drupalServiceBaseUrl + "/restws/add-multiple-ids-to-private/" + list_id;
        this.ids = ids;
    }

    @Override
    public Object load(String jsonResponse) {
        return true;
    }


    @Override
    public void save(Object resjo)
    {
        handleResult(resjo);
        if( callback == null )
            return;

        callback.onUpdate(this);
    }


    @Override
    protected void buildRequest() {
        super.buildRequest();

        try {
            // Example: ids [4, 9] give the body {"ids":[4,9]}.
            String body = "{\"ids\":"+ (new Gson()).toJson(ids)+"}";
            authHeaders.add(new BasicNameValuePair("Accept","application/json"));
            authHeaders.add(new BasicNameValuePair("Content-type","application/json"));

            this.body = new StringEntity(body);
            request =  new RequestData(url, headers, authHeaders, (StringEntity) this.body);

        } catch (Exception e) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
            this.error = e;
        }
    }
}
