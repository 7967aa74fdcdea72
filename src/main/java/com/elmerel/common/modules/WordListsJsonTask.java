/*
 * Parses word-list metadata with WordListsMetaDataModel's own JSON converter, replacing the
 * parent's item-by-item Gson loop. It does not store any My Zone lists. models is reset first, so
 * a parse error leaves an empty list and records the error.
 */
package com.elmerel.common.modules;

import android.util.Log;

import app.contracts.Observer2;

import com.elmerel.common.models.WordListsMetaDataModel;

import java.util.ArrayList;

public class WordListsJsonTask extends WordListsMetaDataTask  {

        public WordListsJsonTask(String url, Observer2 callback, long cacheTime) {
            super(url, callback,cacheTime);
        }

        @Override
        public Object load(String json) {
            models = new ArrayList<WordListsMetaDataModel> ();
            try {
                models = WordListsMetaDataModel.convertJsonListToListOfMetaDatas(json);
            } catch (final Exception e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
                error = e;
            }
            return models;
        }

}
