/*
 * Hosts the multiple-choice quiz tab. It creates a MultiChoiceController in onCreateView and
 * forwards lifecycle, visibility, login, saved-state and QuizListView calls to it. The controller
 * is built with one of two constructors, depending on whether the launching intent carries the
 * teaser extra. Any previous controller is closed before it is replaced. onCreate records the time
 * of each creation in shared preferences and reports the hours since the previous one. Methods
 * that use the controller without a null check, such as onSaveInstanceState, refreshList and
 * isQuizComplete, need onCreateView to have run.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.R;
import app.quiz.view.QuizListView;
import app.quiz.view.QuizMarker;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.BaseFragment;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.weltevex.activities.QuizTabActivity;
import com.weltevex.views.MultiChoiceController;

import java.util.ArrayList;

public class QuizChoiceFragment extends BaseFragment implements QuizListView
{
    MultiChoiceController controller;
    /**
     * Holds the last value from onHiddenChanged; it is passed to a newly built controller so that
     * it starts with the current visibility.
     */
    boolean hidden = false;

    @Override
    public void refreshList()
    {
        this.controller.finishQuiz();
    }

    @Override
    protected void onLogin()
    {
        if (this.controller != null)
            this.controller.refreshPostGame();
    }

    @Override
    public ArrayList<Runnable> getPendingRunnables()
    {
        // The controller's pending actions are appended after those of the base fragment.
        ArrayList<Runnable> runnables = super.getPendingRunnables();
        runnables.addAll(this.controller.getPendingActions());
        return runnables;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        long lastCreate = SharedPrefsHelper.getLong("LAST_MC_FRAGMENT_ON_CREATE_TIME", 0);
        long currentTime = System.currentTimeMillis();
        // A stored value of 0 means no earlier creation was recorded, so nothing is reported the
        // first time.
        if(lastCreate > 0)
        {
            // hours since the previous creation
            long diff = (currentTime - lastCreate) / 1000 / 60 / 60;
            // Integer division truncates, so 90 minutes gives 1 and 59 minutes gives 0; only gaps
            // of a full hour or more are sent.
            if (diff >= 1)
            {
                AnalyticsTracker.sendEvent("Measurments", AnalyticsTracker.EventNames.multiChoiceAction, "OnCreateDiff", diff);
            }
        }
        SharedPrefsHelper.putLong("LAST_MC_FRAGMENT_ON_CREATE_TIME", currentTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View inflated = inflater.inflate(R.layout.fragment_multi_quiz, container, false);
        Intent callingIntent = getActivity().getIntent();
        Bundle data = callingIntent.getExtras();
        // getExtras() is used without a null check, so the activity must be started with extras;
        // the teaser key only needs to be present, and its value is not read.
        boolean calledFromPostTest = callingIntent.getExtras().containsKey("EXTREA_CALLED_FROM_TEASER");

        Button actionButton = (Button)inflated.findViewById(R.id.action_button);
        LinearLayout buttonHolder = (LinearLayout)inflated.findViewById(R.id.action_button_container);
        QuizMarker marker = getActivity() instanceof QuizMarker ? (QuizMarker)getActivity() : null;
        if (this.controller != null)
        {
            // cleanup old controller
            this.controller.close();
        }

        // The normal path passes the saved list model, the current list's metadata and the hidden
        // flag; the teaser path passes only the saved list model. In both, savedInstanceState !=
        // null tells the controller it is being restored.
        if(!calledFromPostTest)
        {
            this.controller = new MultiChoiceController(getActivity().getSupportFragmentManager(), ((QuizTabActivity)getActivity()).getSavedListModel(),
                    ((QuizTabActivity)getActivity()).getListModel().ListsMetaData, -999,
                    getActivity(), actionButton, buttonHolder, marker, hidden, savedInstanceState != null, false, ((BaseActivity)getActivity()).adManager);
        }
        else
        {
            this.controller = new MultiChoiceController(getActivity().getSupportFragmentManager(), -999,
                    getActivity(), actionButton, buttonHolder, ((QuizTabActivity)getActivity()).getSavedListModel(), marker, savedInstanceState != null, true, ((BaseActivity)getActivity()).adManager);
        }

        // State is restored right after construction, so the new controller receives the bundle
        // its predecessor wrote in onSaveInstanceState.
        if(savedInstanceState != null)
            this.controller.restoreState(savedInstanceState);

        return inflated;
    }

    @Override
    public void onDestroy() {
        if (this.controller != null)
        {
            // cleanup old controller
            this.controller.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onRemoveAdsChanged()
    {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        if (this.controller != null) {
            this.controller.onVisibilityChanged(hidden);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (this.controller != null)
            this.controller.onPause();
    }

    @Override
    public void onResume()
    {
        ((BaseActivity)getActivity()).setAnalyticsAction(AnalyticsTracker.EventNames.multiChoiceAction);

        if (this.controller != null)
            this.controller.onLoginReturn();
        super.onResume();
        // When the activity has no bottom_shadow view, the base activity raises its own shadow
        // instead.
        View shadowBottom = getActivity().findViewById(R.id.bottom_shadow);
        if(shadowBottom != null)
            shadowBottom.bringToFront();
        else
            ((BaseActivity)getActivity()).bringShadowToFront();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        this.controller.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop()
    {
        if(this.controller != null)
        {
            this.controller.isReady();
        }
        super.onStop();
    }

    public boolean isQuizComplete() {
        return this.controller.confirmExit();
    }

    @Override
    public void showItems(QuizListItemsModel listModel) {
    }

    @Override
    public void showLoadError() {
        this.controller.showLoadError();
    }

    /**
     * Delegates to the host activity, which must implement QuizListView.
     */
    @Override
    public boolean hasMoreItems() {
        return ((QuizListView)getActivity()).hasMoreItems();
    }

    @Override
    public void showContent() {
        this.controller.showContent();
    }

    public void resetController() {
        if (this.controller != null) {
            this.controller.resumeFragment();
        }
    }
}
