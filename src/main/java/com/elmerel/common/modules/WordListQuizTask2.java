/*
 * Fetches a quiz in one or two steps. When no word IDs are given, start runs this task's own fetch
 * of the list's word IDs, and load parses them. save then either notifies the callback or starts a
 * PrivateQuizTask with the parsed IDs. When IDs are given, start goes straight to the private
 * task, which receives the same callback. cancel and hasError take both tasks into account.
 */
package com.elmerel.common.modules;

import app.config.AppConfig;
import app.contracts.Observer2;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;

import java.util.List;

public class WordListQuizTask2 extends SaveMultiChoiceResultTask {

    protected List<Integer> wordIds;
    private PrivateQuizTask quizListTask;

    public WordListQuizTask2(WordListsMetaDataModel pModel, Observer2 pCallback, int pTimeout, boolean pIsPrivate, List<Integer> wordIds) {
        super(pModel, pCallback, pTimeout, pIsPrivate);
        url = AppConfig.drupalServiceBaseUrl + "/restws/wordlist-new/" + String.valueOf(model.ID);
        this.wordIds = wordIds;
    }

    void startPrivateQuiz() {
        // A fresh QuizListItemsModel is created for each private quiz run and handed to the
        // private task.
        quizList = new QuizListItemsModel(model.ID, model, null);
        quizList.isPrivateList = isPrivate;
        quizListTask = new PrivateQuizTask(model, callback, getTimeoutMillis(), wordIds, isPrivate, quizList);
        quizListTask.start();
    }

    @Override
    public void start() {
        if (wordIds == null) {
            super.start();
        } else {
            startPrivateQuiz();
        }
    }

    @Override
    public boolean cancel() {
        // Succeeds when either this task's own fetch or the delegated private quiz task is cancelled.
        if (!super.cancel()) {
            if (quizListTask != null && quizListTask.cancel())
                return true;

            return false;
        } else {
            return true;
        }
    }

    @Override
    public Object load(String response) {
        List<Integer> list = WordIdParser.parseWordIds(response, model, error);
        wordIds = list;
        // The parsed IDs are kept in wordIds so that startPrivateQuiz can use them after save.
        return list;
    }

    @Override
    public boolean hasError() {
        // Reports an error when this task has one or when a started private task has failed.
        if (error == null&&
                (quizListTask==null||(quizListTask!=null&&!quizListTask.isFailed())))
            return false;
        else
            return true;
    }

    @Override
    public void save(Object result) {
        // When handleResult returns true, the callback is notified with this task; otherwise the
        // private quiz starts with the IDs from load.
        if (handleResult(result)) {
            if (callback != null) callback.onUpdate(this);
        } else {
            startPrivateQuiz();
        }
    }
}
