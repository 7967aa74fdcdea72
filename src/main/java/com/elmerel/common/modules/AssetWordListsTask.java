/*
 * Loads word-list metadata from an asset through AssetReadTask, keeps only the lists for one
 * level, and reports back to a single Observer2. The assetCallback object is installed as
 * assetLoader in the constructor. Its lookup parses the raw JSON, filters the lists, links them
 * and stores the result in cachedList. Its onResult then records any error and notifies the
 * observer. getData hands out that same cachedList, so it stays null until a lookup has run.
 */
package com.elmerel.common.modules;

import android.util.Log;

import app.config.AppConfig;
import app.contracts.Observable2;
import app.contracts.Observer2;
import app.contracts.ResultCallback;

import com.elmerel.common.models.AssetTaskParams;
import com.elmerel.common.models.WordListsMetaDataModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AssetWordListsTask extends AssetReadTask<List<WordListsMetaDataModel>>  implements Observable2 {



   /**
    * lookup receives the raw JSON and returns the parsed list; onResult receives the loader's
    * result afterwards and must find callback already set, either by the constructor or by
    * addObserver.
    */
   ResultCallback assetCallback = new ResultCallback() {


       @Override
       public void onResult(Object data) {
           handleResult(data);
           callback.onUpdate(AssetWordListsTask.this);
       }

       @Override
       public Object lookup(String json) {
           // Reset before parsing, so a parse failure leaves an empty list rather than an earlier
           // result.
           cachedList = new ArrayList<WordListsMetaDataModel>();
           try {
               cachedList = WordListsMetaDataModel.convertJsonListToListOfMetaDatas(json);
               filterAndLinkLists(cachedList);

           } catch (final Exception e) {
               Log.e("JSON Parser", "Error parsing data " + e.toString());
               error = e;
           }


           return cachedList;

       }
   };
    private String levelType;
    private List<WordListsMetaDataModel> cachedList = null;

    protected Observer2 callback ;

    public AssetWordListsTask(AssetTaskParams<List<WordListsMetaDataModel>> assetParams, Observer2 callback, long cacheTime, String levelType) {
        assetLoader = assetCallback;
        this.params = assetParams;
        this.callback = callback;
        this.levelType=levelType;


    }
    /**
     * Resolves the level, removes lists of any other type, then links the survivors in order.
     * "quiz" reads QuizLevelChosen and "system" reads levelChosen, falling back to levelType when
     * the stored value is empty. Any other levelType, such as "beginner", is used directly and the
     * preference is ignored.
     */
    private void filterAndLinkLists(List<WordListsMetaDataModel> cachedList)
    {

        String LevelChosen;
        if("quiz".equals(levelType))
        LevelChosen=SharedPrefsHelper.getStringOrDefault("QuizLevelChosen",AppConfig.defaultListType);
        else
            LevelChosen=SharedPrefsHelper.getStringOrDefault("levelChosen",AppConfig.defaultListType);
        if(LevelChosen.isEmpty()|| (!"system".equals(levelType) && !"quiz".equals(levelType)))
            LevelChosen=levelType;
        if(LevelChosen=="")
            return;
        Iterator<WordListsMetaDataModel> iter = cachedList.iterator();

        while (iter.hasNext()) {
            WordListsMetaDataModel str = iter.next();

            if (!str.type.equals(LevelChosen)){
                iter.remove();
            }
        }
        // Each list points to its successor; the last keeps whatever nextId it had. For A, B, C: A
        // gets B's ID and name, and B gets C's.
        for(int i=0;i<cachedList.size()-1;i++){
            cachedList.get(i).nextId=cachedList.get(i+1).ID;
            cachedList.get(i).nextList=cachedList.get(i+1).getName(true);
        }

    }

    @Override
    public void reload() {
        super.start();
    }

    @Override
    public boolean isLoading() {
       return false;
    }

    @Override
    public void addObserver(Observer2 observer) {
        callback = observer;
    }

    @Override
    public boolean isEmpty() {
        // True only once an error has been recorded; an empty but successfully parsed list still
        // reports false.
        return error != null;
    }

    @Override
    public long getLastUpdated() {
        return 0;
    }

    @Override
    public Object getData() {
        return cachedList;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean removeObserver(Observer2 observer) {
        return true;
    }

    /**
     * Stores an Exception result as the error and returns the resulting isEmpty state; other
     * results leave error untouched.
     */
    public boolean handleResult(Object result) {
        if (result instanceof Exception)
            error = (Exception) result;

        return isEmpty();
    }
}
