package app.quiz.view;

import com.elmerel.common.models.WordListsMetaDataModel;

import java.util.List;

/**
 * Home quiz tiles: loading state and the loaded word lists.
 */
public interface QuizTilesView {

    void onLoadingStarted();

    void onWordListsLoaded(List<WordListsMetaDataModel> wordListsMetaDataModelList);

    void onLoadingFinished();

    void onListsLoadFailed();

    String getSelectedListId();
}
