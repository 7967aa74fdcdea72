/*
 * Extracts melingo_id values from the first inner array of the "list" array in a JSON response.
 * For lists of type "user", it also stores the IDs in the user details. It logs the time the
 * parsing took.
 */
package com.elmerel.common.modules;

import android.util.Log;

import com.elmerel.common.models.WordListsMetaDataModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WordIdParser {

    /**
     * Exceptions inside the parsing are only logged, and the IDs collected so far are returned,
     * possibly none. For example, {"list":[[{"melingo_id":5},{"melingo_id":9}]]} gives [5, 9].
     */
    protected static List<Integer> parseWordIds(String pBody, WordListsMetaDataModel pListsMetaData, Exception error) {
        List<Integer> wordIds = new ArrayList<>();
        Log.d("ParseServiceRespone", String.valueOf(Thread.currentThread().getId()));

        long t1 = System.currentTimeMillis();
        try {
            JSONObject jsonObject = new JSONObject(pBody);
            JSONArray wordlist = jsonObject.getJSONArray("list");
            JSONArray words = wordlist.getJSONArray(0);

            for(int i = 0; i < words.length(); i++) {
                wordIds.add(words.getJSONObject(i).getInt("melingo_id"));
            }
            // Stored only after every ID has parsed, so a failure partway through skips storing.
            if (pListsMetaData.type.equals("user")) {
                ApplicationData.getInstance().getUserDetails().putPersonalWordIds(wordIds);
            }
        } catch (Exception e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }
        long t2 = System.currentTimeMillis();
        long total = t2 - t1;

        // The first value is whole seconds modulo 60; the second is the raw milliseconds.
        Log.d("TotalTime", String.valueOf(((total/1000) % 60)));
        Log.d("TotalTime", String.valueOf(total));
        return wordIds;
    }
}
