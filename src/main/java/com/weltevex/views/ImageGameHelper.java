package com.weltevex.views;

import android.view.View;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.models.ImageGameModel;

/**
 * Per-question helper of the image game. Once a word is solved it shows that word's card
 * (translation, pronunciation, favorite and share) in the helper view, through a SpellingGameView.
 */
class ImageGameHelper {

    private final SpellingGameView wordCard;

    ImageGameHelper(BaseActivity activity, ImageGameModel imageGame, View helperView) {
        wordCard = new SpellingGameView(activity, imageGame, helperView);
    }

    /**
     * Binds the card's views in the helper view and fills them with the word.
     */
    void start() {
        wordCard.initViews();
    }

    /**
     * Refreshes the card when the game screen comes back, since the favorite state may have
     * changed meanwhile. start must have run first.
     */
    void resume() {
        wordCard.onResume2();
    }
}
