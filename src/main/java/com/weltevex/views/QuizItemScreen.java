/*
 * Quiz item view that, after the base refresh, sets the sentence view from QuizStateHelper's
 * answer state: hidden for None, a highlight-coloured wrong label for False and a correct-coloured
 * label for True, logging the debug state first.
 */
package com.weltevex.views;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.elmerel.common.models.QuizItemModel;

import app.R;

public class QuizItemScreen extends QuizItemView {
    public QuizItemScreen(Context context, QuizItemModel item, boolean hideTime) {
        super(context, item, hideTime);
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
        // Made visible before the switch so the False and True cases show it; None hides it again,
        // and a state with no case leaves it visible with its current text.
        sentenceView.setVisibility(View.VISIBLE);
        Log.d("updateScreenViews", String.valueOf(QuizStateHelper.getDebugState()));
        switch (QuizStateHelper.getAnswerState()) {
            case None:
                sentenceView.setVisibility(View.GONE);
                break;
            case False:
                sentenceView.setTextColor(context.getResources().getColor(R.color.highlight));
                sentenceView.setText(context.getResources().getString(R.string.wrongLabel));
                break;
            case True:
                sentenceView.setTextColor(context.getResources().getColor(R.color.correctText));
                sentenceView.setText(context.getResources().getString(R.string.correctLabel));
                break;
        }
    }
}
