/*
 * Shows quiz results through a presenter chosen in the constructor: a QuickQuizList for quick-quiz
 * lists and a MultiChoiceResultController otherwise. The fragment forwards activity results, view
 * creation, ad release and lifecycle events to that presenter. It passes the list id, read from
 * the launching intent's lstid extra, into createView. Only the argument constructor sets the
 * presenter, so a fragment recreated through the no-argument one has no presenter and returns no
 * view.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.elmerel.common.models.QuizListItemsModel;
import com.weltevex.views.MultiChoiceController;

import app.quiz2.BaseResultController;
import app.quiz2.MultiChoiceResultController;
import app.quiz2.QuickQuizList;

public class QuizHostFragment extends Fragment
{
    private BaseResultController presenter;

    public QuizHostFragment(){ }

    /**
     * listModel.ListsMetaData must be non-null, since the presenter choice reads its quick-quiz
     * flag.
     */
    public QuizHostFragment(Context context, MultiChoiceController controller, QuizListItemsModel listModel, int totalItems)
    {
        if(listModel.ListsMetaData.isQuickQuizList())
            this.presenter = new QuickQuizList(context, controller, listModel, totalItems);
        else
        {
            this.presenter = new MultiChoiceResultController(context, controller, listModel, totalItems);
            if (!listModel.isPrivateList && !listModel.ListsMetaData.isLearnWordsList())
            {
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (this.presenter != null)
            this.presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        Intent callingIntent = getActivity().getIntent();
        Bundle data = callingIntent.getExtras();
        int lstId = -999;
        // The list id stays -999 when the intent has no lstid extra; getExtras() itself must not
        // return null.
        if(data.containsKey("lstid"))
            lstId = data.getInt("lstid");

        if(this.presenter != null)
            return this.presenter.createView(inflater, container, lstId);
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter's ad is released after the base onDestroy has run.
        if (this.presenter != null)
            this.presenter.releaseAd();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(this.presenter != null)
        {
            this.presenter.onResume();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(this.presenter != null)
        {
            this.presenter.showResults();
        }
    }

    public void setHidden(boolean hidden)
    {
        if(this.presenter != null)
        {
            this.presenter.onAdStateChanged(false);
        }
    }

    @Override
    public void onStart()
    {
        long stat = System.currentTimeMillis();
        super.onStart();
    }

    public void stopPresenter()
    {
        if(this.presenter != null)
            this.presenter.refreshAdapter();
    }
}
