/*
 * Loads the word ids for a word list, from the service unless ids were passed in, then builds the
 * list items through a GetPrivateWordsTask and relays its completion. Errors, connection failures
 * and cancellation combine this task's state with the creator's.
 */
package com.elmerel.common.modules;

import app.config.AppConfig;
import app.contracts.Observable2;
import app.contracts.Observer2;

import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;

import java.util.List;

/**
 * Either fetches the list's word ids from the service, or uses the ids it was given, and then
 * hands them to a GetPrivateWordsTask.
 */
public class WordListCreateTask extends WordListQuizTask implements Observer2 {

  public List<Integer> wordIds;
  private GetPrivateWordsTask creator;
  /**
   * When set, a successful load only notifies the callback instead of starting the list creation.
   */
  boolean forceCreate;

  public WordListCreateTask(WordListsMetaDataModel model, Observer2 cb, int id, boolean privateList, List<Integer> wordIds) {
    this(model, cb, id, privateList, false, wordIds);
  }

  public WordListCreateTask(WordListsMetaDataModel model, Observer2 cb, int id, boolean privateList, boolean force, List<Integer> wordIds) {
    super(model, cb, id, privateList);
    url = AppConfig.drupalServiceBaseUrl + "/restws/wordlist-new/" + String.valueOf(this.model.ID);
    forceCreate = force;
    this.wordIds = wordIds;
  }

  void startCreateTask() {
    quizList = new QuizListItemsModel(model.ID, model, null);
    quizList.isPrivateList = isPrivate;
    creator = new GetPrivateWordsTask(model, this, getTimeoutMillis(), isPrivate, wordIds, quizList);
    creator.start();
  }

  @Override
  public void start() {
    // Ids that were passed in skip the network fetch and go straight to creation.
    if (wordIds == null) {
      super.start();
    } else {
      startCreateTask();
    }
  }

  @Override
  public boolean isNoInternetError() {
    return super.isNoInternetError() || creator != null && creator.isNoInternetError();
  }

  @Override
  public Object load(String resultJson) {
    wordIds = WordIdParser.parseWordIds(resultJson, model, error);
    return wordIds;
  }


  @Override
  public boolean hasError() {
    return error != null || creator != null && creator.hasError();
  }

  @Override
  public void onUpdate(Observable2 task) {
    // Called by the creator; reports this task, not the creator, to the callback.
    callback.onUpdate(this);
  }


  @Override
  public void save(Object data) {
    // When handleResult returns true, the callback is notified without creating. Otherwise private
    // lists take their size from the parsed ids, and creation starts unless forceCreate is set; in
    // that case the callback hears about it later through onUpdate.
    if (handleResult(data)) {
      if (callback == null) {
        return;
      }
    } else {
      if (isPrivate) {
        model.size = wordIds.size();
      }
      if (!forceCreate) {
        startCreateTask();
        return;
      }
      if (callback == null) {
        return;
      }
    }

    callback.onUpdate(this);
  }

  @Override
  public boolean cancel() {
    Boolean result = super.cancel();

    if (creator != null) {
      // The non-short-circuit & means the creator is cancelled even when the base cancel returns
      // false.
      return result & creator.cancel();
    }

    return result;

  }

}
