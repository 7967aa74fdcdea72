/*
 * Reads a word list from a bundled asset and parses it into a quiz list model, then hands the
 * model to the callback given to the constructor. The task sets itself as the asset loader, and
 * its lookup parses the text into the model. onResult records any exception before calling the
 * callback, and getData then returns the parsed model.
 */
package com.elmerel.common.modules;

import android.util.Log;
import android.util.SparseIntArray;

import com.elmerel.common.models.AssetTaskParams;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;

import java.util.List;

import app.contracts.Observable2;
import app.contracts.Observer2;
import app.contracts.ResultCallback;

public class OfflineWordListTask extends AssetReadTask<QuizListItemsModel> implements Observable2, ResultCallback{

    protected QuizListItemsModel result;
    protected int duration;

    protected Observer2 callback;
    protected WordListsMetaDataModel metaData;
    protected int wordListId;


    public OfflineWordListTask(AssetTaskParams<QuizListItemsModel> params, Observer2 callback, int downloadTimeout, boolean useMWGameService, WordListsMetaDataModel metaData) {
        super();
        // Setting assetLoader to this makes this class's lookup the parser for the asset text.
        assetLoader = this;
        this.params = params;
        this.callback = callback;
        this.duration= downloadTimeout;
        this.metaData = metaData;
        // metaData must be non-null, since its ID is read here. The same ID is used as the list id
        // in lookup.
        this.wordListId= metaData.ID;
    }

    @Override
    public void reload(){
        // reload reruns the asset read through the inherited start.
        super.start();
    }
    @Override
    public boolean isLoading() {
        return false;
    }

    /**
     * Observers cannot be added or swapped: only the callback from the constructor is notified.
     */
    @Override
    public void addObserver(Observer2 callback) {

    }

    @Override
    public void onResult(Object result) {
        handleResult(result);
        // The callback is not null-checked, so a null callback passed to the constructor throws
        // here.
        callback.onUpdate(this);
    }

    @Override
    public boolean isEmpty() {
        return error != null;
    }

    @Override
    public Object lookup(String str) {
        // An empty model is assigned first, so a parse failure still returns a non-null model,
        // with error set.
        result = new QuizListItemsModel();

        try {

            SparseIntArray offlineUrlsMapping = new SparseIntArray();

            // error is passed in before parsing, so the parser receives whatever value error held
            // before this call.
            List<QuizItemModel> quizList =  QuizItemModel.parseMWJsonToListOfQuizItems(str, metaData.type, error, offlineUrlsMapping, metaData.ID);

            result = new QuizListItemsModel(this.wordListId, quizList, metaData, offlineUrlsMapping);

        } catch (Exception e) {
            Log.e("[GetWordListByIdOfflineTask]JSON Parser", "Error parsing data " + e.toString());
            error = e;
        }

        return result;
    }

    @Override
    public long getLastUpdated() {
        // Returns the download timeout given to the constructor rather than a timestamp.
        return duration;
    }

    @Override
    public Object getData() {
        return result;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean removeObserver(Observer2 callback) {
        return true;
    }

    public boolean handleResult(Object result) {
        if (result instanceof Exception) {
            this.error = (Exception) result;
        }

        return hasError();
    }
}
