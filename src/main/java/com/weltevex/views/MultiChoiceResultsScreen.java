/*
 * Results page for a multi-choice quiz, backed by a MultiChoiceResultsView from the page layout.
 * bindData fills that view with the model and counts and plays its intro. When the intro ends, the
 * list slides in from the bottom, and the caller's callback runs 600 ms later. showLoading and
 * showResults swap the progress bar with the content container, and the button getters read
 * resultsView, so bindData must run before them.
 */
package com.weltevex.views;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.R;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.modules.ViewAnimationBuilder;

public class MultiChoiceResultsScreen extends QuizResultsPage {
    /**
     * Null until bindData finds it in the root view.
     */
    MultiChoiceResultsView resultsView;
    private ViewAnimationBuilder bubbleAnimator;

    public MultiChoiceResultsScreen(Context context, MultiChoiceController controller, LayoutInflater li, ViewGroup container, int correctAnswers, int itemCount, String activityName, QuizListItemsModel model, int wordlistId, boolean isLocked, float percentage, Runnable callback) {
        super(context, controller, li, container, correctAnswers, itemCount, activityName, model, wordlistId, isLocked, percentage, callback);
    }

    @Override
    public View getBackButton() {
        return resultsView.getBackBtn();
    }

    @Override
    public ViewGroup getListView() {
        return (ListView) getRootView().findViewById(R.id.d);
    }

    @Override
    public View getRetakeButton() {
        return resultsView.getRetakeBtn();
    }

    @Override
    public void showResults() {
        // The reverse of showLoading: hides the progress bar and shows the content container.
        ProgressBar progressBar = (ProgressBar) getRootView().findViewById(R.id.m2);
        progressBar.setVisibility(View.GONE);
        getRootView().findViewById(R.id.f2).setVisibility(View.VISIBLE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.t;
    }

    @Override
    public void onResumed() {
    }


    @Override
    protected void bindData(QuizListItemsModel model, int correctAnswers, int itemCount, final String activityName, int wordlistId, boolean isLocked, float percentage, final Runnable callback) {
        resultsView = (MultiChoiceResultsView) getRootView().findViewById(R.id.d2);
        resultsView.setResults(model, itemCount, correctAnswers, activityName);
        // Posting from the intro callback defers the list animation to a later message on the
        // handler's looper. The 600 ms callback delay is counted from when the list animation
        // starts.
        resultsView.playIntro(new Runnable() {
            @Override
            public void run() {
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bubbleAnimator = new ViewAnimationBuilder(50, 500, 100, getRootView());
                        bubbleAnimator.addView(getListView(), ViewAnimationBuilder.AnimationDirection.Bottom);
                        bubbleAnimator.startAnimations();
                        handler.postDelayed(callback, 600);
                    }
                });

            }
        });
        // Requested right after the intro starts, without waiting for its end callback.
        showScoreMessage(correctAnswers);
    }

    @Override
    public void showLoading() {
        ProgressBar progressBar = (ProgressBar) getRootView().findViewById(R.id.m2);
        progressBar.setVisibility(View.VISIBLE);
        getRootView().findViewById(R.id.f2).setVisibility(View.GONE);
    }

    public View getNextButton() {
        return resultsView.getNextBtn();
    }

    public View getShareButton() {
        return resultsView.getShareBtn();
    }
}
