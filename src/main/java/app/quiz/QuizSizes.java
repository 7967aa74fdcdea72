/*
 * Gives 25 questions for quick-quiz lists and 15 for others; its static block, run once on first
 * use, builds a quiz-list URL and reads the provider's ad placement id with false and true.
 */
package app.quiz;

import app.config.AppConfig;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.utilities.Utilities;

public class QuizSizes {

    static {
        String quizListUrl = AppConfig.drupalServiceBaseUrl + "/restws/getquizlist/";
        Utilities.getProviderInstance().getWORD_LIST_FACEBOOK_NATIVE_AD_PLACEMENT_ID(false);
        Utilities.getProviderInstance().getWORD_LIST_FACEBOOK_NATIVE_AD_PLACEMENT_ID(true);
    }

    public static int getQuestionCount(String quizListName) {
        return WordListsMetaDataModel.isQuickQuizList(quizListName) ? 25 : 15;
    }

}
