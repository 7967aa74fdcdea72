/*
 * Adds detail navigation to the quiz card when it sits in the quiz tab activity, and exposes the
 * current presenter to callers.
 */
package com.weltevex.views;

import android.content.Context;
import android.view.View;

import app.quiz2.QuizCardItem;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.modules.BaseFragment;
import com.weltevex.activities.QuizTabActivity;

public class QuizItemView extends QuizItemBaseView {

    public QuizItemView(Context context, QuizItemModel entry, boolean myZone) {
        super(context, entry,myZone);
    }
    public QuizItemView(Context context, QuizItemModel entry, boolean myZone, BaseFragment fragment) {
        super(context, entry, myZone,fragment);
    }


    /**
     * Must be assigned before bindModel when the context is a QuizTabActivity.
     */
    public View extraButton;

    @Override
    public void bindModel(QuizItemModel entry) {
        super.bindModel(entry);
        // Detail taps are wired only inside QuizTabActivity; in other hosts the subtitle and extra
        // button keep no detail handler.
        if (context instanceof QuizTabActivity) {
            subtitleView.setOnClickListener(presenter.detailClickListener);
            extraButton.setOnClickListener(presenter.detailClickListener);
        }
    }

    /**
     * Returns the presenter from the most recent bindModel.
     */
    public QuizCardItem getPresenter(){
        return presenter;
    }

}
