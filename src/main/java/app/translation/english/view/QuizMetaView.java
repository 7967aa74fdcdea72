/*
 * Builds, once, a row with two buttons that lead to the quick-quizzes screen and the word-list
 * screen. Each tap sends a dictionary-screen analytics event and then navigates through
 * IntentNavigator with the context given to the first getView call. Both buttons get the ripple
 * style without a background.
 */
package app.translation.english.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.utilities.Utilities;

import app.config.NavigationTarget;
import app.R;

import java.util.Arrays;
import java.util.List;

public class QuizMetaView {
    private View view;

    /**
     * The view is cached after the first call, and later context arguments are ignored.
     */
    public View getView(final Context context) {
        if(view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.quiz_word_list_links, null);

            View BtnQuiz = view.findViewById(R.id.quiz_button);
            View btnWordList = view.findViewById(R.id.word_list_button);

            BtnQuiz.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.dictionary, AnalyticsTracker.EventNames.quickQuizTileClick);
                    // The analytics event is sent before navigation, so a tap is logged even if
                    // the start fails.
                    IntentNavigator.startActivity(NavigationTarget.QuickQuizesMetaActivity,context);
                }
            });

            btnWordList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.dictionary, AnalyticsTracker.EventNames.vocabularyTileClick);
                    IntentNavigator.startActivity(NavigationTarget.WordListMetaDataActivity,context);
                }
            });

            // The two buttons are wrapped in a list only to hand them to the ripple helper in one
            // call.
            List<View> viewsList = Arrays.asList(new View[]{BtnQuiz, btnWordList});

            Utilities.RippleHelper.applyRippleStyleToAll(context, viewsList, Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);
        }
        return view;
    }
}
