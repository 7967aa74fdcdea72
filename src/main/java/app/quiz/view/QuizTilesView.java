package app.quiz.view;

import com.elmerel.common.models.WordListsMetaDataModel;

import java.util.List;

/**
 * Home quiz tiles: loading state and the loaded word lists.
 */
public interface QuizTilesView {

    void showContent();

    void onListsLoaded(List<WordListsMetaDataModel> wordListsMetaDataModelList);

    void onLoadFinished();

    void onDataChanged();

    String getLevelPreferenceKey();
}
