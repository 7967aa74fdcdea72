/*
 * Shows a fill-in-the-blank quiz question and animates the answer reveal. Title setup needs
 * resetTitle to store the title size before updateQuestionText applies it. After an answer,
 * onAnswerProcessed installs a fresh LayoutTransition with a FillBlankTransitionListener and hides
 * the options that were not chosen. The listener then calls showFeedbackCard once the layout
 * change settles, and fadeInHint once the card has appeared. revealStarted keeps the card reveal
 * to a single run per view.
 */
package com.weltevex.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import app.tooltip.ArrowDrawable;
import app.core.lists.WordListTypes;
import app.quiz.view.QuizQuestionView;
import app.R;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.utilities.Utilities;
import com.elmerel.common.views.ExpandView;

public class FillBlankQuizView extends QuizScreen {

    /**
     * Set by the first showFeedbackCard call, and later calls return at once. The transition
     * listener can call it more than once, because the end of a change transition is reported for
     * each view that moved.
     */
    boolean revealStarted = false;
    /**
     * Stays 0 until resetTitle stores the title's size.
     */
    private float titleTextSize;
    private boolean animated;
    private QuizItemModel quizItem;
    /**
     * True when the item has a title of its own; it is then the question, with ~ drawn as a blank.
     * Items without a title show the list's instruction instead.
     */
    private final boolean isFillBlank;

    public FillBlankQuizView(Context context,
                             MultiChoiceController controller, QuizItemModel item,
                             QuizQuestionView questionView) {

        super(context, controller, item, false, questionView);

        quizItem = item;
        isFillBlank = !TextUtils.isEmpty(item.Title);
    }

    /**
     * Hides each option container whose subtitle view is neither the selected nor the correct
     * answer and is not already gone. With a LayoutTransition installed, each hide is animated and
     * the listener carries the reveal on from there.
     */
    private void hideOtherGroups(LayoutTransition layoutTransition, boolean animated) {
        int hiddenCount = 0;
        for (ViewGroup group : new ViewGroup[] {option1Container, option2Container, option3Container, option4Container}) {
            View button = group.findViewById(R.id.question_subtitle);
            if (button != selectedView && button != correctView &&
                    group.getVisibility() != View.GONE) {
                group.setVisibility(View.GONE);
                hiddenCount++;
            }
        }

        // When nothing was hidden, for example because every other group was already gone, no
        // change transition will fire. The card is then shown here directly, with a 200 ms
        // appearing delay.
        if (hiddenCount == 0) {
            if (layoutTransition != null) layoutTransition.setStartDelay(LayoutTransition.APPEARING, 200);
            showFeedbackCard(layoutTransition, animated);
        }
    }

    /**
     * Reveals the feedback card. It wires the ExpandView so each toggle rebinds the feedback,
     * binds it collapsed, and sets an ArrowDrawable background. When animated, it registers a
     * grow-and-fade animator as the transition's appearing animation before making the card
     * visible, which is what starts that animator. With animated true, layoutTransition must be
     * non-null.
     */
    final void showFeedbackCard(LayoutTransition layoutTransition, boolean animated) {
        if (revealStarted) return;

        revealStarted = true;

        final View card = animationRoot.findViewById(R.id.m0);

        final ExpandView expandView = (ExpandView) animationRoot.findViewById(R.id.l0);
        expandView.setListener(new ExpandView.OnExpandChangeListener() {
            @Override
            public void onExpandChanged(boolean isExpanded) {
                updateExpandState(isExpanded);
            }
        });
        updateExpandState(false);

        ArrowDrawable arrowDrawable = new ArrowDrawable(context);

        // The drawable's padding is added to the card's own padding so the content keeps clear of
        // the arrow; for example, a card top of 10 px plus a drawable top of 12 px gives 22 px.
        // The padding is read before the background is set, because setting a background can
        // replace a view's padding.
        Rect rect = new Rect();
        arrowDrawable.getPadding(rect);
        int paddingTop = card.getPaddingTop();
        int paddingLeft = card.getPaddingLeft();
        int paddingRight = card.getPaddingRight();
        int paddingBottom = card.getPaddingBottom();
        int newPaddingTop = paddingTop + rect.top;
        int newPaddingLeft = paddingLeft + rect.left;
        int newPaddingRight = paddingRight + rect.right;
        int newPaddingBottom = paddingBottom + rect.bottom;

        Utilities.setBackgroundCompat(card, arrowDrawable);
        card.setPadding(newPaddingLeft, newPaddingTop, newPaddingRight, newPaddingBottom);

        if (animated) {
            // Alpha starts at 0 so the card stays hidden until the transition's animator starts,
            // instead of showing at full opacity first.
            card.setAlpha(0);

            ObjectAnimator yPush = ObjectAnimator.ofFloat(card, "scaleX", 0.5f, 1.0f);
            ObjectAnimator xPush = ObjectAnimator.ofFloat(card, "scaleY", 0.5f, 1.0f);
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(card, "alpha", 0.0f, 1.0f);
            AnimatorSet animatorSet = new AnimatorSet();
            // Both axes scale from half size to full while the card fades in, all over the same
            // span.
            animatorSet.playTogether(yPush, xPush, alphaAnimator);

            // The follow-up animation is attached only when onAnswerProcessed received animated
            // false. This field differs from the animated parameter, which the transition path
            // always passes as true.
            if (!this.animated) {
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Animation animation1 = AnimationUtils.loadAnimation(context, R.anim.f);
                        card.startAnimation(animation1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            }

            // The set plays when setVisibility below makes the card appear under this transition.
            layoutTransition.setAnimator(LayoutTransition.APPEARING, animatorSet);
        }

        card.setVisibility(View.VISIBLE);
    }

    /**
     * Fades the next button in. It replaces the appearing animator with a 300 ms alpha fade that
     * has no delay, and clears the change-appearing animator so siblings move straight to their
     * new places; making the button visible then starts the fade. With animated false it only
     * shows the button.
     */
    final void fadeInHint(LayoutTransition layoutTransition, boolean animated) {
        if (animated) {
            layoutTransition.setAnimator(LayoutTransition.APPEARING, ObjectAnimator.ofFloat(nextButton, "alpha", 0.0f, 1.0f));
            layoutTransition.setAnimator(LayoutTransition.CHANGE_APPEARING, null);
            layoutTransition.setDuration(LayoutTransition.APPEARING, 300);
            layoutTransition.setStartDelay(LayoutTransition.APPEARING, 0);
        }

        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Delegates unchanged to QuizScreen.
     */
    @Override
    public void showQuestion(QuizItemModel item, boolean disableSkip) {
        super.showQuestion(item, disableSkip);
    }

    /**
     * Stores the animated flag for showFeedbackCard, then builds a new LayoutTransition for each
     * answer with its own listener. The transition is installed on animationRoot before the groups
     * are hidden, so the hides are animated and the listener sees their end.
     */
    @Override
    protected void onAnswerProcessed(boolean animated, boolean noAnswerSelected, boolean isButtonHolder) {
        this.animated = animated;
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.addTransitionListener(new FillBlankTransitionListener(this, layoutTransition));

        animationRoot.setLayoutTransition(layoutTransition);

        hideOtherGroups(layoutTransition, true);
    }

    @Override
    public void updateQuestionText() {
        super.updateQuestionText();

        final float defaultTextSize = context.getResources().getDimensionPixelSize(R.dimen.d);

        CharSequence text;
        if (isFillBlank) {
            // Fill-blank titles use the size saved in resetTitle, so that method must run
            // first; other items use the default dimension.
            questionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);

            String title = new String(quizItem.Title);

            // Each ~ becomes a run of five underscores, so "I ~ home" shows as "I _____ home". The
            // result is then parsed as HTML, so titles may carry markup.
            if (title.contains("~")) {
                String unicodeUnderscores = "_____";
                title = title.replace("~", unicodeUnderscores);
            }

            SpannableString spannable = new SpannableString(title);

            text = Html.fromHtml(title);
        } else {
            questionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            text = questionView.getWordList().getInstruction();
        }

        questionTitle.setText(text);

        // Falls back to the default size when an item title is much wider than the view
        questionTitle.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    @SuppressLint("NewApi")
                    @SuppressWarnings("deprecation")
                    public void onGlobalLayout() {
                        // When the text is already at the default size there is nothing to shrink,
                        // so the listener detaches at once. removeGlobalOnLayoutListener is the
                        // method name used before API 16.
                        if (questionTitle.getTextSize() == defaultTextSize) {
                            if(Build.VERSION.SDK_INT < 16) {
                                questionTitle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                questionTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            return;
                        }

                        final int WIDTH_ALLOWANCE = questionTitle.getWidth();

                        // The width is 0 until the view is laid out; returning without detaching
                        // lets a later layout pass run the check.
                        if (WIDTH_ALLOWANCE == 0) {
                            return;
                        }

                        // Every item title in the question view is measured at the current size,
                        // not only this item's, and titles are measured raw, with ~ and any markup
                        // left in. For a view 400 px wide the limit is 600 px, so any title
                        // measuring 601 px or more switches to the default size and ends the loop.
                        for (int i = 0; i < questionView.getItems().size(); i++) {
                            QuizItemModel item = questionView.getItems().get(i);

                            Rect bounds = new Rect();
                            Paint textPaint = new Paint();
                            textPaint.setTextSize(questionTitle.getTextSize());

                            String text = item.Title;
                            textPaint.getTextBounds(text, 0, text.length(), bounds);
                            int width = bounds.width();

                            if (Math.ceil(width) > WIDTH_ALLOWANCE * 1.5) {
                                questionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
                                break;
                            }
                        }

                        // Detaches after one complete check, so later layouts keep whatever size
                        // was chosen.
                        if(Build.VERSION.SDK_INT < 16) {
                            questionTitle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            questionTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                    }
                });
    }

    @Override
    protected boolean canPlayFeedback() {
        return false;
    }

    /**
     * Lets the title wrap over several lines with no ellipsis and stores its current size for
     * updateQuestionText.
     */
    @Override
    protected void resetTitle(TextView titleText) {
        titleText.setEllipsize(null);
        titleText.setSingleLine(false);

        titleTextSize = titleText.getTextSize();
    }

    /**
     * Binds the quiz item's feedback into the feedback text view and ExpandView for the given
     * state. showFeedbackCard calls it collapsed at first and again on each toggle.
     */
    void updateExpandState(boolean isExpanded) {
        TextView feedbackText = (TextView) animationRoot.findViewById(R.id.n0);
        View expandView = animationRoot.findViewById(R.id.l0);
        WordListTypes.bindFeedback(quizItem,
                feedbackText, expandView, isExpanded);
    }
}
