/*
 * Builds one question page. onCreateView inflates the card layout and picks a FillBlankQuizView
 * when the controller's list metadata marks a quick-quiz list, or a QuizScreen otherwise. It then
 * wires the layout's widgets into fields of that screen object and asks it to show the question.
 * bindCard fills the four answer slots in the same way, each with a container, a header text and a
 * special-characters text. The controller, item, listener and flags come only from the
 * constructor. The screen object's pauseQuiz follows the fragment's pause, and resumeQuiz follows
 * its resume only while the activity reports more items.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.R;
import app.quiz.view.QuizListView;
import app.quiz.view.QuizQuestionView;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.SpecialCharsTextView;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.utilities.Utilities;
import com.weltevex.views.FillBlankQuizView;
import com.weltevex.views.MultiChoiceController;
import com.weltevex.views.QuizScreen;

import java.util.Arrays;

public class QuizCardFragment extends Fragment
{
    QuizItemModel item;
    MultiChoiceController controller;
    View rootView = null;
    QuizQuestionView listener;
    /**
     * Created on the first onCreateView and reused on later ones; its view fields are reassigned
     * from the newly inflated layout each time.
     */
    QuizScreen cardViews;

    public boolean showHints = false;

    private boolean lastItem;

    public QuizCardFragment()
    {

    }

    public QuizCardFragment(MultiChoiceController controller, QuizItemModel model, QuizQuestionView listener, boolean lastItem, boolean showHints)
    {
        this.controller = controller;
        this.item = model;
        this.listener = listener;
        this.lastItem = lastItem;

        this.showHints = showHints;
    }


    /**
     * Looks up the card with id res and its two text views, and stores them in answer slot type (1
     * to 4); any other type leaves every slot untouched. The body view is set as the header's tag,
     * so it can be reached from the header through getTag().
     */
    private void bindCard(int res, int type)
    {
        ViewGroup card = (ViewGroup) this.rootView.findViewById(res);
        TextView hintHeader = (TextView)card.findViewById(R.id.question_subtitle);
        SpecialCharsTextView playAction = (SpecialCharsTextView)card.findViewById(R.id.defenition_body);
        hintHeader.setTag(playAction);

        Utilities.RippleHelper.applyRippleStyle(getActivity(), hintHeader, Utilities.RippleHelper.RippleStyle.Card);

        switch(type)
        {
            case 1:
                this.cardViews.option1Container = card;
                this.cardViews.option1 = hintHeader;
                this.cardViews.specialText1 = playAction;
                break;
            case 2:
                this.cardViews.option2Container = card;
                this.cardViews.option2 = hintHeader;
                this.cardViews.specialText2 = playAction;
                break;
            case 3:
                this.cardViews.option3Container = card;
                this.cardViews.option3 = hintHeader;
                this.cardViews.specialText3 = playAction;
                break;
            case 4:
                this.cardViews.option4Container = card;
                this.cardViews.option4 = hintHeader;
                this.cardViews.specialText4 = playAction;
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // No view is built without a container or when restoring from saved state. After
        // recreation the no-argument constructor leaves controller and item unset, and
        // onSaveInstanceState stores nothing for them.
        if (container == null || savedInstanceState != null) {
            return null;
        }

        this.rootView = inflater.inflate(R.layout.fragment_quiz_card, container, false);

        // The list's quick-quiz flag is read through controller.quizState, so the controller must
        // be set before this runs.
        if (this.cardViews == null) {
            if (this.controller.quizState.quizList2.ListsMetaData.isQuickQuizList()) {
                this.cardViews = new FillBlankQuizView(getActivity(), this.controller, item, this.listener);
                TextView skipHRButton = (TextView)this.rootView.findViewById(R.id.hr_answer_skip_btn);
            } else {
                this.cardViews = new QuizScreen(getActivity(), this.controller, item, this.controller.quizState.quizList2.isPrivateList, this.listener);
            }
        }
        this.cardViews.questionTitle = (TextView)this.rootView.findViewById(R.id.quiz_card_title);

        bindCard(R.id.quiz_card_main, 1);
        bindCard(R.id.quiz_card_second, 2);
        bindCard(R.id.quiz_card_third, 3);
        bindCard(R.id.quiz_card_fours, 4);

        this.cardViews.textView = (SpecialCharsTextView)this.rootView.findViewById(R.id.question_title);
        this.cardViews.soundTitle = (TextView)this.rootView.findViewById(R.id.quiz_main_title);
        this.cardViews.soundSubtitle = (TextView)this.rootView.findViewById(R.id.quiz_find_word_prompt);
        this.cardViews.animationRoot = (LinearLayout)this.rootView.findViewById(R.id.activity_caret_view);
        this.cardViews.scoreText = (TextView)this.rootView.findViewById(R.id.quiz_results_text_header);

        this.cardViews.progressBar = (ProgressBar)this.rootView.findViewById(R.id.progress_horizontal);

        this.cardViews.progressText = (TextView)this.rootView.findViewById(R.id.quiz_item_counter);
        this.cardViews.nextButton = (Button)this.rootView.findViewById(R.id.action_button_btn);

        this.cardViews.timerLayout = (LinearLayout)this.rootView.findViewById(R.id.button_row);
        this.cardViews.timerIconLeft = this.rootView.findViewById(R.id.action_button_left);
        this.cardViews.timerIconRight = this.rootView.findViewById(R.id.action_button_right);
        this.cardViews.soundToggleButton = this.rootView.findViewById(R.id.bottom_panel);
        this.cardViews.timerText = (TextView)this.rootView.findViewById(R.id.menuOkayText);
        this.cardViews.timerSubText = (TextView)this.rootView.findViewById(R.id.menuExitText);

        // indent the card title by the anchor's width once it has been laid out
        final View anchor = this.rootView.findViewById(R.id.question_anchor);
        android.view.ViewTreeObserver vto = anchor.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                int width = anchor.getWidth();
                // Layout passes that report width 0 are ignored and the listener stays attached;
                // once a width arrives it unregisters itself, so later layout changes no longer
                // adjust the padding.
                if (width == 0) {
                    return;
                }
                cardViews.questionTitle.setPadding(width, 0, 0, 0);
                // Before API 16 only removeGlobalOnLayoutListener exists; the SuppressLint
                // annotation covers the newer call in the else branch.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    anchor.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });


        // The start overlay is bound only for the last question, and it gets the same button
        // ripple style as the next button; other questions style just the next button.
        if(this.lastItem)
        {
            this.cardViews.startOverlay = this.rootView.findViewById(R.id.action_button);
            Utilities.RippleHelper.applyRippleStyleToAll(getActivity(), Arrays.asList(cardViews.nextButton, cardViews.startOverlay), Utilities.RippleHelper.RippleStyle.BtnWithBackground);
        }
        else
        {
            Utilities.RippleHelper.applyRippleStyle(getActivity(), this.cardViews.nextButton, Utilities.RippleHelper.RippleStyle.BtnWithBackground);
        }

        // Called last, once every view field of the screen object has been assigned from this
        // layout.
        this.cardViews.showQuestion(this.item, showHints);
        super.onCreateView(inflater, container, savedInstanceState);
        return this.rootView;

    }


    @Override
    public void onPause()
    {
        super.onPause();
        // cardViews is still null when onCreateView returned early, so pause and resume skip it in
        // that case.
        if(this.cardViews == null)
            return;

        this.cardViews.pauseQuiz();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Resumes the quiz only when the host activity, treated as a QuizListView, reports more
        // items. If the cast or the call throws, the exception is logged and hasItems stays false,
        // so the quiz is not resumed.
        boolean hasItems = false;
        try
        {
            hasItems = ((QuizListView) getActivity()).hasMoreItems();
        } catch(Exception ex)
        {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), ex);
            ex.printStackTrace();
        }

        if(!hasItems)
            return;

        if(this.cardViews != null)
            this.cardViews.resumeQuiz();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
}
