/*
 * Presents an image game's word as a quiz item: the constructor maps the ImageGameModel into a
 * QuizItemModel for QuizItemBaseView and keeps the root view. initViews must be called next to
 * bind the base class's view fields from that root, wire the full-translation link and refresh the
 * item, and after 400 ms it shakes the favorite label. The link opens a dictionary search for the
 * game's word.
 */
package com.weltevex.views;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.R;
import com.elmerel.common.models.ImageGameModel;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.SpecialCharsTextView;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.utilities.Utilities;

import java.util.ArrayList;
import java.util.Arrays;

public class SpellingGameView extends QuizItemBaseView {

    private final View rootView;
    private final ImageGameModel imageGame;

    public SpellingGameView(Context context, ImageGameModel imageGame, View rootView) {
        // imageGame is dereferenced inside the super call, so it must be non-null. Its MelingoId
        // fills two slots and its full translation becomes a one-element list.
        super(context, new QuizItemModel(imageGame.MelingoId, imageGame.MelingoId, null, null, imageGame.Pos, null, imageGame.PronunciationFile, imageGame.Word, Arrays.asList(imageGame.TranslationFull), false, null, new ArrayList<String>(),null,null,null,null,null,0),false);
        this.rootView = rootView;
        this.imageGame = imageGame;
        // Assigned here so the subtitle view is available right after construction; initViews
        // assigns it again.
        subtitleView = (TextView)rootView.findViewById(R.id.ID_QUIZ_ITEM_TRANSLATION);
    }

    @Override
    protected String getSourceName() {
        return "SpellingGame";
    }

    public void initViews() {
        favoriteLabel = (SpecialCharsTextView)rootView.findViewById(R.id.ID_FAVORITE_LABEL);
        phoneticView  = (SpecialCharsTextView)rootView.findViewById(R.id.ID_QUIZ_ITEM_TEXT_TRANSLATION);
        wordView      = (TextView)rootView.findViewById(R.id.ID_QUIZ_ITEM_TITLE);
        subtitleView  = (TextView)rootView.findViewById(R.id.ID_QUIZ_ITEM_TRANSLATION);
        textView      = (SpecialCharsTextView)rootView.findViewById(R.id.ID_QUIZ_ITEM_LINK);
        progressBar   = (ProgressBar)rootView.findViewById(R.id.ID_QUIZ_PROGRESS_BAR);

        View fullTranslation  = rootView.findViewById(R.id.ID_EXTENDED_TRANSLATION_LINK);
        fullTranslation.setOnClickListener(new FullTranslationClickListener(imageGame.Word));

        // Both refreshes run only after every view field above has been assigned.
        refresh();
        refreshContent();
        favoriteLabel.postDelayed(new Runnable() {
            @Override
            public void run() {
                favoriteLabel.startAnimation(AnimationUtils.loadAnimation(context, R.anim.appear_shake));
            }
        }, 400);
    }
    private class FullTranslationClickListener implements View.OnClickListener {
        private final String word;

        public FullTranslationClickListener(String word) {
            this.word = word;
        }
        @Override
        public void onClick(View v) {
            // The activity is looked up by its class-name string and started with ACTION_SEARCH,
            // the word as SearchManager.QUERY, and the interstitial-ad extra set to false.
            Intent qtIntent = Utilities.createIntentByName(context,  "com.elmerel.dictionary.activities.DictionaryActivity", true);
            qtIntent.setAction(Intent.ACTION_SEARCH);

            qtIntent.putExtra("WITH_INTERSTITAL_AD_INTENT_EXTRA", false);
            qtIntent.putExtra("caller","image_game");

            // The chained assignment stores the word in the shared ApplicationData and uses the
            // same value as the query.
            String query = ApplicationData.getInstance().currentDictionrySearch = this.word;
            context.startActivity(qtIntent.putExtra(SearchManager.QUERY, query));
            AnalyticsTracker.sendEvent("SpellingGame", "FullTranslationClick", imageGame.Word);
        }

    }

}
