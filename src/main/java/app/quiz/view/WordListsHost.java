package app.quiz.view;

/**
 * Screen that shows the loaded word lists; it is the ListHost that lists are opened from.
 */
public interface WordListsHost extends ListHost {
}
