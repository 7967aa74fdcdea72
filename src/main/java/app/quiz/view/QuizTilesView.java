package app.quiz.view;

/**
 * Home quiz tiles: loading state and the loaded word lists, as WordListsView gives them.
 */
public interface QuizTilesView {
}
