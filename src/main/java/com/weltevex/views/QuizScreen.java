/*
 * Multiple-choice quiz screen that fills four option views from a QuizItemModel, records the first
 * tapped option and hands it to a QuestionTimerPresenter, then paints the result. showQuestion
 * sets up text, progress and the start overlay and builds a one-shot pendingAnswerRunnable;
 * resumeQuiz resumes the presenter, runs the entry animation and consumes that runnable.
 * showResult stores the outcome in the shared answerState and posts showAnswerResult, which either
 * advances at once through showPendingAnswer or waits for the next button through
 * onAnswerProcessed. updateTimer renders the countdown and starts a ticking sound at five seconds,
 * which stopTickingSound and the sound toggle stop.
 */
package com.weltevex.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.Language;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.QuizItemResult;
import com.elmerel.common.models.SpecialCharsTextView;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.modules.AnalyticsHelper;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.modules.ViewAnimationBuilder;
import com.elmerel.common.utilities.ImmediateHandler;
import com.elmerel.common.utilities.Utilities;
import app.config.AppConfig;
import app.config.TriState;
import com.google.gson.Gson;
import app.quiz2.QuestionTimerPresenter;
import app.R;
import app.quiz.view.QuizQuestionView;

import java.util.Arrays;

public class QuizScreen extends SoundPlayerView {
    /**
     * Drives timing and answer submission; built in the constructor, and the listeners and
     * showQuestion read it without a null check.
     */
    QuestionTimerPresenter timerPresenter;

    /**
     * Holds the connected flag that isConnected reads; the correct, incorrect and ticking sounds
     * here are all gated on it, and the sound toggle flips it.
     */
    private MultiChoiceController controller;

    public TextView questionTitle;
    public View soundToggleButton;
    public TextView soundTitle;
    public TextView soundSubtitle;

    public View startOverlay;

    public TextView option1;
    public TextView option2;
    public TextView option3;
    public TextView option4;

    public ViewGroup option1Container;
    public ViewGroup option2Container;
    public ViewGroup option3Container;
    public ViewGroup option4Container;

    public SpecialCharsTextView specialText1;
    public SpecialCharsTextView specialText2;
    public SpecialCharsTextView specialText3;
    public SpecialCharsTextView specialText4;


    public TextView timerText;
    public TextView timerSubText;
    public LinearLayout timerLayout;
    public View timerIconLeft;
    public View timerIconRight;
    private Resources resources;
    /**
     * Outcome handed from showResult to the posted showAnswerResult and to showPendingAnswer, plus
     * the formatted timer text; one instance is reused, so each call overwrites the previous
     * values.
     */
    private class AnswerState {
        public boolean correct;
        public QuizItemModel item;
        public String timerText;
    }

    private final String category;
    /**
     * Set in showQuestion to the question view's correct count plus one and reported with the
     * next-button analytics event.
     */
    private int questionNumber;
    /**
     * Latest value from updateTimer, read by its posted runnable when that runs rather than when
     * it was posted.
     */
    private int secondsLeft = 0;

    /**
     * Once true, showQuestion skips the start overlay and resumeQuiz may run the entry animation.
     */
    public boolean tutorialShown = false;
    /**
     * False when the screen was built with hideTime; then every answer counts as final and the
     * countdown never starts.
     */
    public boolean timerEnabled;

    /**
     * First option tapped; a non-null value makes answerClickListener ignore further taps, and
     * null in handleAnswer takes the no-selection path with a toast.
     */
    protected TextView selectedView;
    protected QuizQuestionView questionView;
    /**
     * Option whose text equalled the item's CorrecttAnswer in setupOption; applyOptionFeedback
     * handles a null value separately.
     */
    protected TextView correctView;

    /**
     * Ticking player started at five seconds; its completion callback nulls it on the main looper,
     * and stopTickingSound stops it.
     */
    private MediaPlayer tickingPlayer = null;

    public TextView progressText;
    public LinearLayout animationRoot;
    public Button nextButton;
    public TextView scoreText;

    /**
     * Built by showQuestion and run once by the next resumeQuiz, which then clears it.
     */
    private Runnable pendingAnswerRunnable;

    /**
     * Lets resumeQuiz play the option fade-in only once; showQuestion with animate true clears it,
     * so that question gets no fade-in.
     */
    private boolean entryAnimationPending = true;
    private AnswerState answerState = new AnswerState();


    private View.OnClickListener answerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Repeat taps on the chosen option and taps on any other option after a choice both
            // return early, so only the first answer reaches the presenter.
            if (view == selectedView) {
                return;
            }
            TextView btn = (TextView) view;
            String userAnswer = btn.getText().toString();
            if (selectedView != null) {
                return;
            }
            selectedView = btn;
            disableOptions();
            QuestionTimerPresenter presenter = timerPresenter;
            // The tapped text becomes the result's userAnswer; the pending runnable from
            // showQuestion later compares it with CorrecttAnswer.
            presenter.currentItem.ItemResult.userAnswer = userAnswer;
            presenter.submitAnswer();
        }
    };

    private View.OnClickListener soundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            timerPresenter.playSound(null);
        }
    };
    private View.OnClickListener soundToggleListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The new state is the inverse of the controller's current flag; the labels follow it
            // and any ticking sound is stopped, whichever way it flips.
            boolean newConnected = !isConnected();
            controller.setConnected(newConnected);
            updateSoundButton(newConnected);
            stopTickingSound();
            AnalyticsTracker.sendEvent(category, "quizSoundBtnClicked", newConnected + "");
        }
    };

    Runnable tipAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            // Shakes the overlay and reschedules itself every 5000 ms only while the overlay is
            // visible, so hiding the overlay ends the loop.
            if (startOverlay.getVisibility() == View.VISIBLE) {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.shake);
                startOverlay.startAnimation(anim);
                startOverlay.postDelayed(tipAnimationRunnable, 5000);
            }
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Disabled first so a double tap cannot log the event or call showAnswer twice.
            nextButton.setEnabled(false);
            ((BaseActivity) context).trackEventWithValue("MultiChoiceNextQuestionClicked", AnalyticsTracker.ActionNames.multiChoiceNextQuestionClick, questionNumber);
            showPendingAnswer();
        }
    };

    private View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            WordListsMetaDataModel wordList = questionView.getWordList();
            // First-time grants: quick-quiz lists grant only while PREF_USER_PLAY_QUICK_QUIZ_GAME
            // is false, and learn-words lists grant once and then set
            // PREF_USER_HAS_PLAYED_VOCAB_GAME so later starts skip it.
            if (wordList.isPrivateList()) {
                AnalyticsHelper.logEvent("PlayPersonalList", null);
                AnalyticsHelper.setPersonalGameTopic(true);

            } else if (wordList.isQuickQuizList()) {
                if (!SharedPrefsHelper.getBooleanOrDefault("PREF_USER_PLAY_QUICK_QUIZ_GAME", false)) {
                    DataRefresher.getInstance().addCurrencyDelta(BritannicaAppliction.getInstance().serverSettings.Config_GrammarGameFirstTimeGrant);
                }
                AnalyticsHelper.logEvent("OpenGrammarQuizes", null);
                AnalyticsHelper.setQuickQuizTopic(true);

            } else if (wordList.isLearnWordsList()) {
                boolean hasPlayedVocabGame = SharedPrefsHelper.getBooleanOrDefault("PREF_USER_HAS_PLAYED_VOCAB_GAME", false);
                if (!hasPlayedVocabGame) {
                    DataRefresher.getInstance().addCurrencyDelta(BritannicaAppliction.getInstance().serverSettings.Config_VocabGameFirstTimeGrant);
                    SharedPrefsHelper.putBoolean("PREF_USER_HAS_PLAYED_VOCAB_GAME", true);
                }
            }

            // The event action joins the category with the list name and type, spaces turned to
            // underscores; a non-private, non-quick list named "Top Words" of type "daily set"
            // gives StartVocabQuiz_Top_Words_daily_set.
            String gameCategory = (questionView.getWordList().isPrivateList()) ? "StartMyZoneQuiz" : (questionView.getWordList().isQuickQuizList()) ? "StartQuickQuiz" : "StartVocabQuiz";
            AnalyticsTracker.sendEventFull(category, gameCategory +
                            "_" + questionView.getWordList().getName(false).replace(' ', '_') +
                            "_" + questionView.getWordList().type.replace(' ', '_'),
                    "StartQuiz, " + questionView.getWordList().getName(false) + ", " + questionView.getWordList().type, -999L, AnalyticsTracker.Dimension.createLanguageDimension());

            // Reveals and enables the options that showQuestion hid behind the overlay, then
            // resumeQuiz resumes the presenter, animates the options and runs the pending
            // runnable.
            startOverlay.setVisibility(View.GONE);
            setOptionsVisibility(View.VISIBLE);
            tutorialShown = true;
            enableOptions();
            resumeQuiz();
        }
    };

    /**
     * Correct: disables the options, labels and tints the correct one, shows the current index as
     * the score and shakes it, and plays the correct sound when connected. Anything else goes to
     * handleAnswer.
     */
    private void showAnswerResult(boolean animate, boolean sound) {
        if (answerState.correct) {
            disableOptions();
            applyOptionFeedback(true, correctView, true, animate);
            scoreText.setText(String.valueOf(questionView.getCurrentIndex()));
            if (isConnected()) {
                // With the base canPlayFeedback returning false this reduces to animate && !sound;
                // a subclass returning true also plays when sound is set.
                if (animate && (!sound || (sound && canPlayFeedback())))
                    Utilities.playRawSoundFull(context, "correct_answer", false, null, true);
            }
            scoreText.setAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
            scoreText.animate();
            onAnswerProcessed(true, animate, sound);

        } else {
            handleAnswer(animate, sound);
        }
    }

    /**
     * Hook that lets subclasses allow feedback sounds on the sound path; the base returns false.
     */
    protected boolean canPlayFeedback() {
        return false;
    }

    public boolean isConnected() {
        return controller.isConnected();
    }

    private void updateSoundButton(boolean connected) {
        if (connected) {
            soundTitle.setText(R.string.soundOnTitle);
            soundSubtitle.setText(R.string.soundOnSubtitle);
        } else {
            soundTitle.setText(R.string.soundOffTitle);
            soundSubtitle.setText(R.string.soundOffSubtitle);
        }
    }

    public void pauseQuiz() {
        timerPresenter.pause();
    }

    public void resumeQuiz() {
        timerPresenter.resume();
        if (startOverlay != null) {
            // Removing pending posts first keeps a single shake loop even when resumeQuiz runs
            // repeatedly; the first shake comes 1500 ms after resuming.
            startOverlay.removeCallbacks(tipAnimationRunnable);
            if (startOverlay.getVisibility() == View.VISIBLE) {
                startOverlay.postDelayed(tipAnimationRunnable, 1500);
            }
        }

        // Runs once, and only after the start overlay has been passed; addOptionAnimation leaves
        // out containers hidden for empty distractors.
        if (tutorialShown && entryAnimationPending) {
            ViewAnimationBuilder builder = new ViewAnimationBuilder(150, 200, 0, animationRoot);
            builder.addView(questionTitle, ViewAnimationBuilder.AnimationDirection.Fade);
            addOptionAnimation(builder, option1Container, 0);
            addOptionAnimation(builder, option2Container, 1);
            addOptionAnimation(builder, option3Container, 2);
            addOptionAnimation(builder, option4Container, 3);
            builder.startAnimations();
            entryAnimationPending = false;
        }

        // Nulled after running, so the replay of a recorded answer happens at most once per
        // showQuestion.
        if (pendingAnswerRunnable != null) {
            pendingAnswerRunnable.run();
            pendingAnswerRunnable = null;
        }
    }

    /**
     * Forwards with showInAnimation true, so a correct option always gets its label here.
     */
    private void showOptionFeedback(boolean correct, TextView view, Boolean muted) {
        boolean arabicMuted = AppConfig.localLanguage == Language.Spanish;
        applyOptionFeedback(correct, view, true, muted);
    }

    private void applyOptionFeedback(boolean correct, TextView btnAnswer, boolean showInAnimation, boolean muted) {
        // A null button throws in devMode with the item's MelingoID, correct answer and
        // distractors in the message; otherwise the feedback is skipped.
        if (btnAnswer == null) {
            if (AppConfig.devMode) {
                String distractionsCommasString = new Gson().toJson(timerPresenter.currentItem.DistractionsList);
                String contentError = "btnAnswer==null isCorrect:" + correct + " MelingoId:" + timerPresenter.currentItem.MelingoID + ". correctAnswer:" + timerPresenter.currentItem.CorrecttAnswer + " Distractions:" + distractionsCommasString;
                throw new IllegalStateException(contentError);
            }
            return;
        }
        // Each option's tag must hold its SpecialCharsTextView label, which the cast and the
        // setText calls below rely on.
        SpecialCharsTextView tv = (SpecialCharsTextView) btnAnswer.getTag();
        if (correct) {
            Utilities.tintRippleBackground(context, btnAnswer, R.color.correctBackground);
            // Correct feedback with showInAnimation false only tints the background and leaves the
            // label as it was; wrong feedback always sets and shows its label.
            if (!showInAnimation) {
                return;
            }
            tv.setText(resources.getString(R.string.correctLabel));
            tv.setTextColor(context.getResources().getColor(R.color.correctText));
        } else {
            Utilities.tintRippleBackground(context, btnAnswer, R.color.wrongBackground);
            tv.setText(resources.getString(R.string.wrongLabel));
            tv.setTextColor(context.getResources().getColor(R.color.wrongText));
        }
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * Slow path for a wrong choice: the correct option is revealed 750 ms later and only then is
     * the answer processed, while the incorrect sound plays at once when connected and the
     * feedback condition allows it.
     */
    private void handleWrongAnswer(final boolean slow, final boolean sound) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showOptionFeedback(true, correctView, true);
                onAnswerProcessed(false, slow, sound);
            }
        }, 750);
        if (isConnected()) {
            if (!sound || (sound && canPlayFeedback()))
                Utilities.playRawSoundFull(context, "incorrect_answer", false, null, true);
        }
    }

    /**
     * Hands the stored outcome to the question view; called by the next button and by
     * onAnswerProcessed for an auto-advance.
     */
    private void showPendingAnswer() {
        questionView.showAnswer(answerState.correct, answerState.item);
    }

    private void onNoSelection() {

    }

    protected void resetTitle(TextView questionTitle) {

    }

    /**
     * Hook run by showQuestion after the title has been set; the base keeps the item's title.
     */
    public void updateQuestionText() {
    }

    private void setupOption(TextView option, String title, String correctAnswer) {
        // An empty title hides the option's parent container rather than the option itself,
        // matching addOptionAnimation, which skips that container.
        if (title.isEmpty()) {
            (((View) option.getParent())).setVisibility(View.GONE);
            return;
        }
        option.setText(title);
        option.setOnClickListener(answerClickListener);
        // Exact string comparison; the matching option becomes correctView for later feedback.
        if (title.equals(correctAnswer)) {
            correctView = option;
        }
    }

    private void setOptionsVisibility(int visibility) {
        // Touches only the four TextViews, not their containers, so containers hidden for empty
        // options stay hidden.
        for (TextView option : new TextView[]{option1, option2, option3, option4}) {
            option.setVisibility(visibility);
        }
    }

    private void showNextButton() {
        // Delayed by 250 ms on handler; the button's click listener is set in showQuestion.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nextButton.setVisibility(View.VISIBLE);
            }
        }, 250);
    }

    private void addOptionAnimation(ViewAnimationBuilder builder, View optionGroup, int index) {
        // index is the DistractionsList slot showQuestion used for the same container, so empty
        // distractors get no fade-in.
        if (!timerPresenter.currentItem.DistractionsList.get(index).isEmpty()) {
            builder.addView(optionGroup, ViewAnimationBuilder.AnimationDirection.Fade);
        }
    }

    public QuizScreen(Context context, MultiChoiceController controller, QuizItemModel item, boolean hideTime, QuizQuestionView view) {
        this.context = context;
        questionView = view;
        this.controller = controller;
        timerEnabled = !hideTime;
        timerPresenter = new QuestionTimerPresenter(this, this, context, item, hideTime, view);
        resources = this.context.getResources();
        // Analytics category: a FillBlankQuizView instance is QuickQuiz, otherwise hideTime gives
        // MyZoneQuiz, then learn-words lists give Vocabulary Builder and the rest Game; it needs
        // questionView, assigned above.
        category = (this instanceof FillBlankQuizView) ? "QuickQuiz" : ((hideTime) ? "MyZoneQuiz" : (questionView.getWordList().isLearnWordsList() ? "Vocabulary Builder" : "Game"));
        AnalyticsTracker.sendEvent(category, "MultiChoiceQuestionViewed", AnalyticsTracker.ActionNames.multiChoiceViewQuestion);
    }


    private void disableOptions() {
        disableOption(option1);
        disableOption(option2);
        disableOption(option3);
        disableOption(option4);
    }

    private void disableOption(TextView option) {
        option.setEnabled(false);
    }

    /**
     * Called when the start overlay is dismissed; each option also gets its style and ripple
     * reset, not only its enabled state.
     */
    private void enableOptions() {
        enableOption(option1);
        enableOption(option2);
        enableOption(option3);
        enableOption(option4);
    }

    /**
     * Restores text colour and background from R.style.optionButton, undoing feedback tinting.
     * Attribute 0 is text colour, with highlight as fallback, and 1 is background. The TypedArray
     * is recycled after reading; setBackground needs API 16, so older levels use
     * setBackgroundDrawable.
     */
    @SuppressLint("NewApi")
    private void enableOption(TextView option) {
        option.setEnabled(true);
        final TypedArray tintedStyle = context.obtainStyledAttributes(R.style.optionButton,
                new int[]{
                        android.R.attr.textColor,
                        android.R.attr.background,
                        android.R.attr.textSize
                });
        final int apiLevel = android.os.Build.VERSION.SDK_INT;
        Drawable backgoundDrawable = tintedStyle.getDrawable(1);
        if (apiLevel < 16)
            option.setBackgroundDrawable(backgoundDrawable);
        else
            option.setBackground(backgoundDrawable);
        option.setTextColor(tintedStyle.getColor(0, context.getResources().getColor(R.color.highlight)));
        tintedStyle.recycle();
        Utilities.RippleHelper.applyRippleStyle(context, option, Utilities.RippleHelper.RippleStyle.Card);
    }

    /**
     * Non-correct outcome. With a selection the chosen option is marked wrong; slow defers the
     * correct option's reveal by 750 ms through handleWrongAnswer, otherwise both are painted at
     * once. With no selection the correct option is revealed and a no-answer toast is shown.
     */
    protected void handleAnswer(boolean slow, boolean sound) {
        TextView selectedAnswerButton = selectedView;
        disableOptions();
        if (selectedAnswerButton != null) {
            showOptionFeedback(false, selectedView, slow);
            if (slow) {
                handleWrongAnswer(slow, sound);
            } else {
                showOptionFeedback(true, correctView, false);
                onAnswerProcessed(false, slow, sound);
            }
        } else {
            onNoSelection();
            showOptionFeedback(true, correctView, slow);
            onAnswerProcessed(false, slow, sound);
            Toast.makeText(context, context.getString(R.string.noAnswerMessage), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Auto-advances through showPendingAnswer only for a correct answer with sound false; wrong
     * answers and the sound path wait for the next button.
     */
    protected void onAnswerProcessed(boolean correct, boolean slow, boolean sound) {
        if (!correct || sound) {
            showNextButton();
        } else {
            showPendingAnswer();
        }
    }

    public void showQuestion(final QuizItemModel item, final boolean animate) {
        resetTitle(questionTitle);
        questionTitle.setText(item.Title);
        updateQuestionText();

        // The sound trigger is hidden and made unclickable when the presenter's item has an empty
        // SoundURL; otherwise a tap plays through soundClickListener.
        if (timerPresenter.item.SoundURL.equals("")) {
            textView.setVisibility(View.INVISIBLE);
            textView.setClickable(false);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setOnClickListener(soundClickListener);
        }
        // DistractionsList must hold at least four entries; an empty string hides that option.
        setupOption(option1, item.DistractionsList.get(0), item.CorrecttAnswer);
        setupOption(option2, item.DistractionsList.get(1), item.CorrecttAnswer);
        setupOption(option3, item.DistractionsList.get(2), item.CorrecttAnswer);
        setupOption(option4, item.DistractionsList.get(3), item.CorrecttAnswer);


        int textColor = context.getResources().getColor(android.R.color.black);
        scoreText.setText(String.valueOf(questionView.getCurrentIndex()));
        questionNumber = questionView.getCorrectCount();
        final int numQuestions = questionView.getQuestionCount();
        // Progress shows the correct count plus one over the total, so a count of 2 with 10
        // questions gives 3/10; questionNumber keeps the incremented value.
        progressText.setText(String.valueOf(++questionNumber) + "/" + String.valueOf(numQuestions));
        nextButton.setOnClickListener(nextClickListener);
        // Until the overlay is tapped the options stay invisible and disabled; with no overlay
        // view the tutorial counts as shown.
        if (startOverlay != null && !tutorialShown) {
            startOverlay.setOnClickListener(startClickListener);
            startOverlay.setVisibility(View.VISIBLE);
            setOptionsVisibility(View.INVISIBLE);
            disableOptions();
        } else {
            tutorialShown = true;
        }

        questionTitle.setSelected(true);
        updateSoundButton(isConnected());
        soundToggleButton.setOnClickListener(soundToggleListener);

        // With animate true the entry fade-in is skipped and the runnable below does its work;
        // with animate false the runnable returns at once.
        if (animate) entryAnimationPending = false;
        pendingAnswerRunnable = new Runnable() {
            @Override
            public void run() {
                if (!animate) return;

                // Recomputes correctness from the stored userAnswer and reselects the option with
                // that text, so a resumed screen can repaint an answer given earlier.
                String currentUserAnswer = timerPresenter.currentItem.ItemResult.userAnswer;
                if (currentUserAnswer != null) {
                    timerPresenter.item.ItemResult.IsExpected = timerPresenter.item.CorrecttAnswer.equals(currentUserAnswer);
                    timerPresenter.item.LastAnswerResult = timerPresenter.item.ItemResult.IsExpected ? TriState.True : TriState.False;
                    for (TextView option : Arrays.asList(
                            option1,
                            option2,
                            option3,
                            option4
                    )) {
                        if (option.getText().equals(currentUserAnswer)) {
                            selectedView = option;
                            break;
                        }
                    }
                }

                // The result is shown only if an option matched or no time was left, 200 ms later,
                // with animate and sound both true.
                if (selectedView != null || timerPresenter.currentItem.ItemResult.TimeLeft == 0) {
                    final QuizItemResult result = timerPresenter.currentItem.ItemResult;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showResult(result.IsExpected, timerPresenter.currentItem, true, true);
                        }
                    }, 200);
                }
            }
        };
        timerPresenter.resetTimeLeft();
    }

    /**
     * answerState is shared, so a second showResult before the post runs replaces the first
     * outcome.
     */
    public void showResult(final boolean isCorrect, final QuizItemModel item, final boolean animate, final boolean sound) {
        AnswerState answer = answerState;
        answer.correct = isCorrect;
        answer.item = item;
        handler.post(new Runnable() {
            @Override
            public void run() {
                showAnswerResult(animate, sound);
            }
        });
    }

    public void updateTimer(int secLeft) {
        this.secondsLeft = secLeft;
        // Formats as 0:SS: 12 gives 0:12 and 7 gives 0:07.
        answerState.timerText = secLeft >= 10 ? "0:" + String.valueOf(secLeft) : "0:0" + String.valueOf(secLeft);
        handler.post(new Runnable() {
            @Override
            public void run() {
                timerText.setText(answerState.timerText);
                // At 4 seconds or fewer the timer switches to warning colours and hides both
                // icons.
                if (secondsLeft <= 4) {
                    timerLayout.setBackgroundColor(context.getResources().getColor(R.color.highlight));
                    timerIconLeft.setVisibility(View.INVISIBLE);
                    timerIconRight.setVisibility(View.INVISIBLE);
                    int timerColor = context.getResources().getColor(R.color.timerWarningText);
                    timerText.setTextColor(timerColor);
                    timerSubText.setTextColor(timerColor);
                }

                // Ticking starts only on the exact value 5 and only when connected; the player is
                // kept so stopTickingSound can stop it.
                if (secondsLeft == 5) {
                    if (isConnected()) {
                        tickingPlayer = Utilities.playRawSoundFull(context, "ticking", false, new Utilities.SoundPlaybackListener() {
                            @Override
                            public void playSoundStart() {
                            }

                            @Override
                            public void playSoundComplete() {
                                // Clears the reference on the main looper, where stopTickingSound
                                // also reads it.
                                new ImmediateHandler(Looper.getMainLooper()).post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                tickingPlayer = null;
                                            }
                                        });
                            }
                        }, true);
                    }
                }
            }
        });
    }

    public void stopTickingSound() {
        // Runs on the main looper; stops a playing ticker, and for one that exists but is not
        // playing, schedules one more check with 100 passed to postOrRun. Exceptions from the
        // player are swallowed.
        new ImmediateHandler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tickingPlayer != null) {
                        if (tickingPlayer.isPlaying()) {
                            tickingPlayer.stop();
                        } else {
                            // keep on stopping ticking
                            new ImmediateHandler(Looper.getMainLooper()).postOrRun(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (tickingPlayer != null && tickingPlayer.isPlaying()) {
                                                    tickingPlayer.stop();
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                    , 100);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

}
