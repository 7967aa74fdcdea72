package app.vocab.views;

import app.quiz.view.QuizCallback;

/**
 * Marker interface; the pager controller is passed to QuizStateBase as its QuizCallback.
 */
public interface QuizPagerView extends QuizCallback {
}
