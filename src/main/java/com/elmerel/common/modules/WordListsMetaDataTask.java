/*
 * Fetches word-list metadata with a GET and parses the JSON array into models, one element at a
 * time. Each element is read with Gson and its initData is run. User, lookups and problem lists
 * are collected when the user is logged in, and stored in ApplicationData if any were found.
 * getResult returns models, and save records the result and notifies the callback.
 */
package com.elmerel.common.modules;

import android.util.Log;

import app.config.HttpMethod;
import app.contracts.Observable2;
import app.contracts.Observer2;

import com.elmerel.common.models.WordListsMetaDataModel;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import org.json.JSONArray;

public class WordListsMetaDataTask extends BaseFetchTask implements Observable2 {


    public WordListsMetaDataTask(String url, Observer2 callback, long cacheTime) {
        super(HttpMethod.GET, cacheTime, callback);
        this.url = url;

    }

    public List<WordListsMetaDataModel> models;

    /**
     * Parses the word lists metadata and stores the logged-in user's own lists.
     */
    @Override
    public Object load(String json) {
        models = new ArrayList<WordListsMetaDataModel>();
        List<WordListsMetaDataModel> myLists = new ArrayList<>();
        boolean shouldSetMyZone = false;

        Gson mapper = new Gson();
        WordListsMetaDataModel modelData;
        // Login state is read once, before the loop, and applied to every item.
        boolean isUserLogedIn = ApplicationData.getInstance().getUserDetails().isLoggedInUser();

        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // Each element is read back as a JSON string so Gson can map it into one model.
                String item = array.getString(i);
                modelData = mapper.fromJson(item, WordListsMetaDataModel.class);
                modelData.initData();
                models.add(modelData);


                //fill any My Zone data here
                if (((modelData.type.equals("user")) || (modelData.type.equals("lookups")) || (modelData.type.equals("problem"))) && isUserLogedIn) {
                    shouldSetMyZone = true;
                    myLists.add(modelData);

                }


            }


            // Stored only when at least one list matched; otherwise any lists stored earlier are
            // left as they were.
            if (shouldSetMyZone) {
                ApplicationData.getInstance().setListsMetaData(myLists);
            }
        } catch (final Exception e) {
            // After a mid-array failure, models keeps the items parsed so far, but the collected
            // lists are not stored.
            Log.e("JSON Parser", "Error parsing data " + e.toString());
            error = e;
        }
        return models;
    }

    @Override
    public Object getResult() {
        return models;
    }

    @Override
    public void save(Object result) {
        handleResult(result);
        // callback is used without a null check, so this task needs an observer before it
        // completes.
        callback.onUpdate(this);
    }

}
