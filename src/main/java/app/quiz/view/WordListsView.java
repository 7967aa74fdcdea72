/*
 * Callbacks a word-list screen implements for loaded lists, data changes and load completion.
 */
package app.quiz.view;

import com.elmerel.common.models.WordListsMetaDataModel;

import java.util.List;

public interface WordListsView extends BaseView {

    void showContent();

    void onListsLoaded(List<WordListsMetaDataModel> aDataSet);

    void onDataChanged();

    String getLevelPreferenceKey();

    void onLoadFinished();


}
