package app.quiz.view;

import com.elmerel.common.models.WordListsMetaDataModel;

import java.util.List;

/**
 * Screen that shows the loaded word lists; it is the ListHost that lists are opened from.
 */
public interface WordListsHost extends ListHost {

    void onListsLoaded(List<WordListsMetaDataModel> list);

    void onLoadFinished();

    void onDataChanged();

    void showContent();
}
