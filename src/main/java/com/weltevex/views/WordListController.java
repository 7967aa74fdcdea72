/*
 * Binds a quiz word list to a ListView. The controller creates a QuizStateBase presenter with
 * itself as the view, then builds a QuizListAdapter over the presenter's quizList and attaches it
 * to the list. showTooltip resumes the presenter, creates the adapter once the presenter is
 * loaded, and animates the list in from the bottom. refresh and onActivityResult only re-notify
 * the adapter, so createAdapter must have run before either is called. The nested ScrollListener
 * reports the visible item range on every scroll until the first scroll-state change, and after
 * that only when scrolling goes idle on a changed range.
 */
package com.weltevex.views;

import android.content.Context;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ListView;

import app.adapters.QuizListAdapter;
import app.fragments.QuizListFragment;
import app.R;
import app.quiz.view.QuizMarker;
import app.quiz.view.QuizView;
import app.quiz2.QuizStateBase;
import app.stubs.NotImplemented;

import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.modules.ViewAnimationBuilder;
import com.elmerel.common.utilities.Utilities;

public class WordListController implements QuizView {

    private QuizListAdapter adapter;
    private QuizStateBase presenter;

    private Context context;
    private ListView listView;

    private NotImplemented callback;

    private QuizMarker listener;
    private QuizListFragment anchor;

    /**
     * Leaves anchor null, so createAdapter picks the adapter constructor that takes no fragment.
     */
    public WordListController(QuizListItemsModel items, ListView view,
                              Context context, int quizId, QuizMarker listener) {
        this.listView = view;
        this.context = context;

        // The presenter gets this controller as its QuizView.
        this.presenter = new QuizStateBase(items, quizId, context, this);
        this.listener = listener;
        this.anchor = null;
    }

    public WordListController(QuizListItemsModel items, ListView view,
                              Context context, QuizListFragment anchor, int quizId, QuizMarker marker) {
        // The delegated constructor sets anchor to null, so it must be assigned after this call.
        this(items, view, context, quizId, marker);
        this.anchor = anchor;
    }

    private void refreshAdapter() {
        Utilities.isFreeUser();

        // Setting the adapter again replaces whatever the list showed before.
        this.listView.setAdapter(this.adapter);
    }

    public void cancelPending() {
        if (this.callback != null)
            this.callback.fail();
    }

    public void createAdapter() {
        Log.d("oNewIntent", "onLoad: " + this.presenter.quizList.ID);

        // The anchor fragment is handed to the adapter only when one was given.
        if (this.anchor != null)
            this.adapter = new QuizListAdapter(this.context, R.layout.QUIZ_LIST_ITEM, this.presenter.quizList, this.anchor);
        else
            this.adapter = new QuizListAdapter(this.context, R.layout.QUIZ_LIST_ITEM, this.presenter.quizList);

        refreshAdapter();
    }

    public void onPause() {
        this.presenter.onStart();
    }

    public void showTooltip() {

        this.presenter.onResume();

        // The adapter is built at most once, and only after the presenter's loaded flag is true;
        // otherwise the list animates with no adapter set.
        if (this.adapter == null && this.presenter.loaded)
            createAdapter();

        ViewAnimationBuilder builder = new ViewAnimationBuilder(0, 500, 200, this.anchor.getView());
        builder.addView(this.listView, ViewAnimationBuilder.AnimationDirection.Bottom);
        builder.setInterpolator(R.anim.interpolatorBottom);
        builder.startAnimations();
    }

    public void onActivityResult() {
        Log.d("WordListView", "onViewActivityResult: Refreshing word list on screen");

        // Throws if createAdapter has not yet run, since adapter is still null.
        this.adapter.notifyDataSetChanged();
    }

    public void refresh() {
        this.adapter.notifyDataSetChanged();
    }

    public static class ScrollListener implements AbsListView.OnScrollListener {

        // Visible Range Callback.
        //
        public interface ScrollCallback {
            void onVisibleRangeChanged(AbsListView view, int first, int last);
        }

        // Constructor
        //
        public ScrollListener( ScrollCallback callback ) {
            this.callback = callback;
        }

        // Listener Methods
        //
        @Override
        public void onScroll( AbsListView view, int firstVisibleItem,
                              int visibleItemCount, int totalItemCount) {
            // tracking starts true, so every onScroll reports until the first scroll-state change.
            if (this.tracking) {
                this.firstVisible = view.getFirstVisiblePosition();
                this.lastVisible = view.getLastVisiblePosition();

                this.callback.onVisibleRangeChanged(view, this.firstVisible, this.lastVisible);
            }
        }

        @Override
        public void onScrollStateChanged( AbsListView view, int scrollState ) {
            // Any state change clears tracking, including the change that starts a touch scroll.
            this.tracking = false; // From now on only report when scrolling stops.

            if ( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) {
                int first = view.getFirstVisiblePosition();
                int last  = view.getLastVisiblePosition();

                // Example: if the last reported range was 3..9 and the list idles on 3..9, nothing
                // fires; if it idles on 4..10, the callback fires.
                if ( first != this.firstVisible || last != this.lastVisible )
                    this.callback.onVisibleRangeChanged( view, first, last );

                // Stored so the next idle is compared against this range.
                this.firstVisible = first;
                this.lastVisible = last;
            }
        }

        // Members
        //
        boolean tracking = true;

        // Callback
        //
        ScrollCallback callback;

        // Visibility Range
        //
        int firstVisible;
        int lastVisible;
    }
}
