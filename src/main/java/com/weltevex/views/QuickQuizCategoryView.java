/*
 * Category selection screen for the grammar quick quiz. startLoader sets the quiz type and starts
 * a GrammarWordListsLoader, and category names come from the "grammar" list type's set categories,
 * indexed by position. A click plays the panel animation, then logs the choice, saves its position
 * and asks the hosting WordListMetaDataActivity to load the word list.
 */
package com.weltevex.views;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import app.config.NavigationTarget;
import app.quiz2.GrammarWordListsLoader;
import com.elmerel.common.models.ListTypeModel;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.LevelNames;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.weltevex.activities.WordListMetaDataActivity;

/**
 * Class to populate a level-selection screen
 */
public class QuickQuizCategoryView extends WordListsViewBinder {

    public QuickQuizCategoryView(final Context context, ViewGroup layout, final ProgressBar progressBar, Intent intent) {
        super(context, layout, progressBar, false, true, true, intent);
    }

    @Override
    public void startLoader(boolean cacheOnly) {
        // The quiz type is set again on every call, before the loader starts.
        quizType = NavigationTarget.MultiChoiceActivity;

        // The loader's flag is the inverse of cacheOnly.
        loader = new GrammarWordListsLoader(this, context, !cacheOnly);
        loader.refresh();
    }

    @Override
    protected boolean showsTitle() {
        return false;
    }

    @Override
    protected boolean shouldShowPanel(boolean cacheOnly) {
        return true;
    }

    @Override
    protected String getLevelName(int position) {
        // position must fall within the set category array, or the indexing throws.
        return ((ListTypeModel) LevelNames.loadListTypes().get("grammar")).getSetCategory()[position];
    }

    @Override
    protected int getSelectedLevel() {
        // Returns -1 when no category has been saved yet.
        return SharedPrefsHelper.getIntOrDefault("PREF_QUICK_QUIZ_CATEGORY_NEW_VERSION", -1);
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                animatePanel(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // These steps wait for the panel animation to end. The position is saved
                        // before loadWordList, so getSelectedLevel already returns the new choice,
                        // and the context must be a WordListMetaDataActivity.
                        AnalyticsTracker.sendEvent("QuickQuiz", "SelectCategory",
                                ((ListTypeModel) LevelNames.loadListTypes().get("grammar")).getSetCategory()[position]);
                        SharedPrefsHelper.putInt("PREF_QUICK_QUIZ_CATEGORY_NEW_VERSION", position);
                        ((WordListMetaDataActivity) context).loadWordList();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                }, 0);
            }
        };
    }

    @Override
    protected String getCategory() {
        return "grammar";
    }
}
