package app.quiz2;

import android.content.Context;

import app.contracts.Lifecycle;

import com.elmerel.common.models.QuizItemModel;
import com.weltevex.views.QuizItemBaseView;

public class QuizItemPresenter extends QuizCardItem {
    public QuizItemPresenter(QuizItemBaseView aView, Lifecycle aLifecycle, Context aContext,
                             QuizItemModel aQuizItem, boolean aIsStartFromLatest) {
        super(aView, aLifecycle, aContext, aQuizItem, aIsStartFromLatest);
        // Re-attaches to a favorite save still running for this word and reads the item's favorite
        // state; nothing is toggled.
        attachFavoriteState();
    }
}
