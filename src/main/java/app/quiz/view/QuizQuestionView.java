/*
 * Contract between a quiz question screen and its logic: exposes the question set, current
 * position, counts and word list, and receives answer and selection events.
 */
package app.quiz.view;

import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.WordListsMetaDataModel;

import java.util.List;

public interface QuizQuestionView {

    void setLoading(boolean isLoading);

    List<QuizItemModel> getItems();

    int getCurrentIndex();

    int getQuestionCount();

    WordListsMetaDataModel getWordList();

    void showAnswer(boolean wasCorrectAnswer, QuizItemModel answer);

    int getCorrectCount();

    void onQuestionSelected(QuizItemModel selectedItem);
}
