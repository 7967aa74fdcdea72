package app.quiz.view;

/**
 * Level selection of a word list screen; the preference key that stores the chosen level comes
 * from WordListsView.
 */
public interface WordListSelector {
}
