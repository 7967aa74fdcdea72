/*
 * Wraps four ChooseGameBtn views already present in a container view and sets them up in one call.
 * configure gives each button its navigation target, an analytics event name and the shared log
 * parameter. The fourth button is set up only when the app language is Hebrew, and is hidden
 * otherwise.
 */
package com.weltevex.views;

import app.R;

import android.content.Context;
import android.view.View;

import app.config.AppConfig;
import app.config.NavigationTarget;

import com.elmerel.common.models.Language;
import com.elmerel.common.modules.AnalyticsTracker;

public class GameButtonsPanel {
    private final ChooseGameBtn imageGameBtn;
    private final ChooseGameBtn quickQuizBtn;
    private final ChooseGameBtn wordListBtn;
    private final ChooseGameBtn hebrewQuizBtn;

    /**
     * Each lookup is cast to ChooseGameBtn, so these ids must belong to that view type in the
     * container's layout.
     */
    public GameButtonsPanel(Context context, View containerView) {
    	imageGameBtn = (ChooseGameBtn)containerView.findViewById(R.id.image_game_btn);
    	quickQuizBtn= (ChooseGameBtn)containerView.findViewById(R.id.quick_quiz_btn);
    	wordListBtn = (ChooseGameBtn)containerView.findViewById(R.id.word_list_btn);
		hebrewQuizBtn = (ChooseGameBtn)containerView.findViewById(R.id.quiz_game_btn);
    }

    public void configure(String logParam) {
    	imageGameBtn.setup(NavigationTarget.ImageGameActivity, "ImageGameClick", logParam);
    	quickQuizBtn.setup(NavigationTarget.QuickQuizesMetaActivity, AnalyticsTracker.EventNames.quickQuizzesClick, logParam);
    	wordListBtn.setup(NavigationTarget.WordListMetaDataActivity, "VocabBuilderClick", logParam);

		// For any other language the fourth button is removed from layout with GONE and is never
		// given a target.
		if(AppConfig.localLanguage == Language.Hebrew) {
			hebrewQuizBtn.setup(NavigationTarget.QuizGameActivtiy, "VocabBuilderClick", logParam);
		}
		else {
            hebrewQuizBtn.setVisibility(View.GONE);
		}
    }
}
