/*
 * Shows the word-list tab. onCreateView inflates a ListView and hands it, the host
 * QuizTabActivity's list model and an optional QuizMarker to a WordListController. Later events
 * are forwarded to that controller: login and a change in ad removal both refresh it, resume shows
 * its tooltip, pause and activity results are passed on, and destroy cancels its pending work.
 * Each forward checks for null, so events that arrive before onCreateView are ignored.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.R;
import app.quiz.view.QuizMarker;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.BaseFragment;
import com.weltevex.activities.QuizTabActivity;
import com.weltevex.views.WordListController;

public class QuizListFragment extends BaseFragment
{
    private WordListController listPresenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstancedState)
    {
        View view = inflater.inflate(R.layout.fragment_word_list_quiz, container, false);
        ListView wordContainer = (ListView)view.findViewById(R.id.word_container);
        // The marker is null when the host activity does not implement QuizMarker.
        QuizMarker marker = getActivity() instanceof QuizMarker ? (QuizMarker)getActivity() : null;
        QuizListItemsModel listModel = ((QuizTabActivity)getActivity()).getListModel();
        this.listPresenter = new WordListController(listModel, wordContainer, getActivity(), this,
                -999, marker);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (this.listPresenter != null)
            this.listPresenter.onActivityResult();
    }

    @Override
    public void onDestroy() {

        // Pending work is cancelled before the base onDestroy runs.
        if(this.listPresenter != null)
            this.listPresenter.cancelPending();

        super.onDestroy();
    }

    @Override
    protected void onLogin()
    {
        if(this.listPresenter != null)
        {
            this.listPresenter.refresh();
        }

    }

    @Override
    protected void onRemoveAdsChanged()
    {
        if(this.listPresenter != null)
        {
            this.listPresenter.refresh();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ((BaseActivity)getActivity()).setAnalyticsAction(AnalyticsTracker.EventNames.learnWordsListAction);
        if(this.listPresenter != null)
            this.listPresenter.showTooltip();

        // The result of findViewById is not checked, so the host layout must contain
        // bottom_shadow.
        getActivity().findViewById(R.id.bottom_shadow).bringToFront();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(this.listPresenter != null)
            this.listPresenter.onPause();
    }
}
