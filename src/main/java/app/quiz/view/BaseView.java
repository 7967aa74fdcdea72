package app.quiz.view;

/**
 * Marker interface.
 */
public interface BaseView {
}
