/*
 * Posts a new maximum size for the user's word list to the web service as a JSON body and hands
 * the raw reply string to the callback. buildRequest adds the JSON headers and body on top of the
 * base request; failures there are logged and kept in error.
 */
package com.elmerel.common.modules;

import android.util.Log;

import app.config.AppConfig;
import app.config.HttpMethod;
import app.contracts.Observer2;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.utilities.Utilities;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class UpdateWordListMaxSizeTask extends BaseFetchTask {
  int listSize;


  public UpdateWordListMaxSizeTask(Observer2 callback, int listSize, long time) {
    super(HttpMethod.POST, 1, callback);
    url = AppConfig.drupalServiceBaseUrl + "/restws/setlistSize/user";
    this.listSize=listSize;

  }

  @Override
  public  Object load(String resultJson) {
    return  resultJson;
  }
  @Override
  public void save(Object data) {
    handleResult(data);
      callback.onUpdate(this);
  }

  @Override
  protected void buildRequest() {
    super.buildRequest();

    try {
      authHeaders.add(new BasicNameValuePair("Accept", "application/json"));
      authHeaders.add(new BasicNameValuePair("Content-type", "application/json"));
        // For a listSize of 50 the body is {"ListSize":50}.
        String json="{\"ListSize\":"+listSize+"}";
      // If encoding fails, the request is built with a null entity.
      StringEntity entity = null;
      try {
        entity = new StringEntity(json);
      } catch (UnsupportedEncodingException e) {
      }
      request = new RequestData(url, headers, authHeaders, entity);
    } catch (Exception e) {
      AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
      Log.e("UpdateWordListMaxSizeTask", Utilities.stackTraceString(e));
      error = e;
    }


  }
}
