/*
 * Builds eight bundled quiz words, each holding a stale answer, marks words 4 to 8 as already
 * answered right in a vocabulary game result, and checks that OfflineQuiz.getSessionQuestions
 * returns all eight with the three unanswered ids leading and every userAnswer cleared.
 */
package com.elmerel.common.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elmerel.common.models.MultiChoiceGameResult;
import com.elmerel.common.models.MultiChoiceItemResult;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.QuizItemResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.config.GameType;

/** A quiz session on a bundled list: unanswered words first, then the ones already answered right. */
@RunWith(RobolectricTestRunner.class)
public class OfflineQuizTest {

    @Test
    public void aShortListReplaysEveryWordWithItsLastAnswerCleared() {
        List<QuizItemModel> words = new ArrayList<>();
        MultiChoiceGameResult result = new MultiChoiceGameResult(1, GameType.Vocabulary);
        for (int id = 1; id <= 8; id++) {
            QuizItemModel word = new QuizItemModel();
            word.MelingoID = id;
            word.ItemResult = new QuizItemResult();
            word.ItemResult.userAnswer = "old answer";
            words.add(word);
            // Ids 1, 2 and 3 get no result entry, so they are the unanswered words that must lead
            // the session; the other five are recorded as correct.
            if (id > 3) result.getDicItemResults().put(id, new MultiChoiceItemResult(id, true));
        }
        List<QuizItemModel> session = OfflineQuiz.getSessionQuestions(words, result, true);
        assertEquals(8, session.size());
        assertEquals(List.of(1, 2, 3), List.of(session.get(0).MelingoID, session.get(1).MelingoID, session.get(2).MelingoID));
        for (QuizItemModel word : session) assertNull(word.ItemResult.userAnswer);
    }
}
