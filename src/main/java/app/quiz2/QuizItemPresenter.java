package app.quiz2;

import android.content.Context;

import app.contracts.Lifecycle;

import com.elmerel.common.models.QuizItemModel;
import com.weltevex.views.QuizItemBaseView;

public class QuizItemPresenter extends QuizCardItem {
    public QuizItemPresenter(QuizItemBaseView aView, Lifecycle aLifecycle, Context aContext,
                             QuizItemModel aQuizItem, boolean aIsStartFromLatest) {
        super(aView, aLifecycle, aContext, aQuizItem, aIsStartFromLatest);
        // Toggles the favorite state once on every construction, after the base class has set up
        // the item.
        toggleFavorite();
    }
}
