/*
 * Picks up to 10 questions for a quiz session. Items without a correct result in gameResult come
 * first, and correctly answered items are used only to top the session up to 10. Every chosen item
 * has its game state reset, and on an exception whatever was selected so far is returned.
 */
package com.elmerel.common.modules;

import android.util.Log;

import com.elmerel.common.models.MultiChoiceGameResult;
import com.elmerel.common.models.MultiChoiceItemResult;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class OfflineQuiz {

    public static List<QuizItemModel> getSessionQuestions(List<QuizItemModel> items, MultiChoiceGameResult gameResult, boolean keepOrder) {
        List<QuizItemModel> questions = new ArrayList<QuizItemModel>();

        try {
            List<QuizItemModel> answeredCorrect = new ArrayList<QuizItemModel>();
            List<QuizItemModel> answeredWrong = new ArrayList<QuizItemModel>();

            for (int index = 0; index < items.size(); index++) {
                QuizItemModel item = items.get(index);
                if (item == null)
                    continue;
                int key = item.MelingoID;
                ConcurrentHashMap<Integer, MultiChoiceItemResult> dicItemResults = gameResult != null ? gameResult.getDicItemResults() : null;

                // A null gameResult, or a missing entry, counts the item as not yet answered
                // correctly.
                if(gameResult!=null && dicItemResults !=null && dicItemResults.containsKey(key) && dicItemResults.get(key).Correct) {
                    //answered correct - remove from session
                    answeredCorrect.add(item);
                }
                else {
                    answeredWrong.add(item);
                }

            }
            // If this gives 4 items, rest is cut to at most 10 − 4 = 6, so the session never goes
            // past 10.
            questions = Utilities.takeRandomSubset(answeredWrong,10,keepOrder);
            if (questions.size() < 10) {
                List<QuizItemModel> rest = Utilities.takeRandomSubset(answeredCorrect,10,keepOrder);
                rest = rest.subList(0, Math.min(rest.size(), 10 - questions.size()));
                questions.addAll(rest);
            }

            for (QuizItemModel question : questions){
                question.resetGameParams();
            }
        } catch (Exception ex) {

            Log.e("[OfflineQuiz.java]Exception on GetSessionQuestions", ex.toString());
        }

        return questions;
    }
}
