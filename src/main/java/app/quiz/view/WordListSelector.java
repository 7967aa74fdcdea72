package app.quiz.view;

/**
 * Level selection of a word list screen: the preference key that stores the chosen level.
 */
public interface WordListSelector {

    String getLevelPreferenceKey();
}
