/*
 * Callbacks a quiz list screen implements to show items, errors and paging state.
 */
package app.quiz.view;

import com.elmerel.common.models.QuizListItemsModel;

public interface QuizListView {

    void showContent();

    void showItems(QuizListItemsModel aDataSet);

    void showLoadError();

    void refreshList();

    boolean hasMoreItems();

}
