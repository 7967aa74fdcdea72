/*
 * Shows the flashcard tab as a pager. onCreateView inflates the pager layout and hands its
 * spinner, pager, counter, three translation radio buttons, container and footer to a
 * QuizPagerController built from the host QuizTabActivity's list model. When the fragment is
 * recreated, the controller restores the state it had written through onSaveInstanceState. Pause
 * and resume are forwarded with a null check. onSaveInstanceState and the public page methods use
 * the presenter directly, so onCreateView must run before them.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.R;
import app.quiz.view.QuizMarker;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.BaseFragment;
import com.weltevex.activities.QuizTabActivity;
import com.weltevex.modules.PagerContainer;
import com.weltevex.views.QuizPagerController;

public class QuizPagerFragment extends BaseFragment
{
    QuizPagerController presenter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_flash_card_pager, container, false);

        ProgressBar spinner = (ProgressBar)view.findViewById(R.id.progress_pager);
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        TextView counter = (TextView)view.findViewById(R.id.quiz_item_counter);
        RadioButton translateAll = (RadioButton)view.findViewById(R.id.menuShowTranslationsMultiChoice);
        RadioButton hideAll = (RadioButton)view.findViewById(R.id.menuHideTranslationsMultiChoice);
        RadioButton translateSelected = (RadioButton)view.findViewById(R.id.menuShowTranslations);
        PagerContainer navRoot = (PagerContainer)view.findViewById(R.id.pager_container);
        LinearLayout footer = (LinearLayout)view.findViewById(R.id.button_container);

        // The marker is null when the host activity does not implement QuizMarker.
        QuizMarker marker = getActivity() instanceof QuizMarker ? (QuizMarker)getActivity() : null;

        QuizListItemsModel listModel = ((QuizTabActivity)getActivity()).getListModel();
        this.presenter = new QuizPagerController(listModel, getActivity().getSupportFragmentManager(), -999,
                getActivity(), spinner, pager, counter, translateAll, hideAll, translateSelected, navRoot, footer, marker);
        // State is restored right after construction and before the view is returned, so the pager
        // comes back from its saved state.
        if (savedInstanceState != null)
        {
            this.presenter.restoreState(savedInstanceState);
        }

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(this.presenter != null)
            this.presenter.onPause();
    }

    @Override
    protected void onLogin()
    {
    }

    @Override
    protected void onRemoveAdsChanged()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((BaseActivity)getActivity()).setAnalyticsAction(AnalyticsTracker.EventNames.flashCardAction);
        if(this.presenter != null)
            this.presenter.onResume();
    }

    public int getSelectedPosition() {
        return this.presenter.getCount();
    }

    public void selectPage(int i, boolean b) {
        this.presenter.setPosition(i, b);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The controller's state is written after the base class's, into the same bundle that
        // onCreateView later passes to restoreState.
        this.presenter.saveState(outState);
    }

    public void scrollToPage(int idx, boolean b)
    {
        this.presenter.goToMelingoId(idx, b);
    }
}
