/*
 * Drives the answer reveal of a FillBlankQuizView from its LayoutTransition. Once the options
 * finish moving it shows the feedback card, and once the card has appeared it fades in the next
 * button and detaches itself.
 */
package com.weltevex.views;

import android.animation.LayoutTransition;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

class FillBlankTransitionListener implements LayoutTransition.TransitionListener {

    final FillBlankQuizView quizView;
    final LayoutTransition layoutTransition;

    FillBlankTransitionListener(FillBlankQuizView quizView, LayoutTransition layoutTransition) {
        this.quizView = quizView;
        this.layoutTransition = layoutTransition;
    }

    @Override
    public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

    }

    @Override

    public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
        // The card appears 50 ms after the options settle; the view ignores any repeated calls.
        if (transitionType == LayoutTransition.CHANGE_DISAPPEARING) {
            layoutTransition.setStartDelay(LayoutTransition.APPEARING, 50);
            quizView.showFeedbackCard(layoutTransition, true);
        } else if (transitionType == LayoutTransition.APPEARING) {
            // The visibility check stops a second run when the next button's own appearance ends.
            // The removal is posted so that it happens after this callback returns.
            if (quizView.nextButton.getVisibility() != View.VISIBLE) {
                quizView.fadeInHint(layoutTransition, true);
                Handler h = new Handler();
                h.post(new FillBlankListenerRemover(this));
            }
        }
    }
}
