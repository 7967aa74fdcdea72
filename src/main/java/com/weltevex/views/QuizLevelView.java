/*
 * Sets up the word-list binder for the quiz level screen: it supplies the quiz list loader, the
 * empty message, the title, the saved-level preference key and the category "quiz".
 */
package com.weltevex.views;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import app.config.NavigationTarget;
import app.quiz2.QuizListLoader;
import app.R;

public class QuizLevelView extends WordListsViewBinder {

    public QuizLevelView(Context context, ViewGroup parent, ProgressBar loadingIndicator, Intent customIntent) {
        super(context, parent, loadingIndicator, false, true, true, customIntent);
    }

    @Override
    public void startLoader(boolean showLoadingIndicator) {
        quizType = NavigationTarget.MultiChoiceActivity;
        loader = new QuizListLoader(this, context, !showLoadingIndicator);
        loader.refresh();
    }

    @Override
    protected String getEmptyMessage(){
        return context.getString(R.string.quizEmptyMessage);
    }

    @Override
    public String getLevelPreferenceKey() {
        return "QuizLevelChosen";
    }

    @Override
    public String getDefaultTitle() {
        return context.getString(R.string.quizTitle);
    }

    @Override
    protected String getCategory() {
        return "quiz";
    }
}
