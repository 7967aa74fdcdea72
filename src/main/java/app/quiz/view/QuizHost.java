package app.quiz.view;

/**
 * Marker interface; a quiz host is passed to QuizStateBase as its QuizCallback.
 */
public interface QuizHost extends QuizCallback {
}
