/*
 * Runs the countdown for one quiz question and turns its expiry into a submitted answer. A
 * java.util.Timer calls tick once a second; tick pushes the remaining seconds to the view and into
 * the item's result. At zero, tick records an empty answer and calls submitAnswer. submitAnswer
 * grades the answer, stops the timer, reports to the QuizQuestionView listener, shows the result
 * and logs an analytics event. pause and resume stop and restart the timer, and resume does
 * nothing once isAnswerFinal is true.
 */
package app.quiz2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.config.TriState;
import app.contracts.Lifecycle;
import app.quiz.QuizSizes;
import app.quiz.view.QuizQuestionView;
import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.InterstitialAdManager;
import com.weltevex.activities.QuizTabActivity;
import com.weltevex.views.QuizScreen;

import java.util.Timer;
import java.util.TimerTask;

public class QuestionTimerPresenter extends QuizItemPresenter2 {
    private QuizScreen view;
    private Timer timer;
    public QuizItemModel currentItem;
    public int timeLeft;
    private QuizQuestionView quizListener;

    /**
     * Seeds timeLeft from the item's stored time, so a rebuilt presenter continues from the last
     * saved count; the timer itself only starts in resume.
     */
    public QuestionTimerPresenter(QuizScreen multiChoiceView, Lifecycle lifecycle, Context context, QuizItemModel item, boolean canReturnToList, QuizQuestionView quizListener) {
        super(lifecycle, context, item, canReturnToList);
        this.view = multiChoiceView;
        this.context = context;
        this.currentItem = item;
        this.quizListener = quizListener;
        resetTimeLeft();

        // Requires context to be an Activity; an ad is preloaded and the item is flagged as
        // started as soon as the presenter exists.
        InterstitialAdManager.getInstance((Activity) this.context).preloadAd();
        currentItem.ItemResult.IsStarted = true;
    }

    private void startTimer() {
        // The guard keeps a repeated resume from scheduling a second Timer that would decrement
        // timeLeft twice per second.
        if (timer != null) return;
        timer = new Timer();
        // Delay 0 makes the first tick show the starting value at once; the 1000 ms period gives
        // one decrement per second.
        timer.schedule(new TimerTickTask(), 0, 1000);
    }

    /**
     * Cancel and purge failures are swallowed so the reference is still cleared; with no timer the
     * method returns early and the ticking sound is left alone.
     */
    private void stopTimer() {
        try {
            if (timer == null) {
                return;
            }

            timer.cancel();
            timer.purge();

        } catch (Exception ex) {
        }

        timer = null;
        view.stopTickingSound();
    }


    private void tick() {
        // A tick that fires after stopTimer has cleared the field is dropped here.
        if (timer == null) {
            Log.d("RunTimer", "NULL");
            return;
        }
        if (view != null)
            view.updateTimer(timeLeft);


        // Saving the count every second lets resetTimeLeft restore it if the presenter is
        // recreated.
        currentItem.ItemResult.TimeLeft = timeLeft;
        // The view has already shown 0; the expiry is then submitted as an empty answer, which is
        // non-null and so passes submitAnswer's guard.
        if (timeLeft <= 0) {
            Log.d("RunTimer", "_TimeLeft");
            currentItem.ItemResult.userAnswer = "";
            submitAnswer();
            return;
        }

        timeLeft--;
    }


    public void resetTimeLeft() {
        // Only -2 is replaced by the type's default; any other stored value, including 0, is used
        // as it is.
        int timeLeft = currentItem.ItemResult.TimeLeft;
        // -2: no time stored yet, use the default for this item type
        if (timeLeft == -2)
            timeLeft = QuizSizes.getQuestionCount(currentItem.Type);

        this.timeLeft = timeLeft;
        if (view != null) {
            view.updateTimer(timeLeft);
        }
    }


    public void submitAnswer() {
        String userAnswer = currentItem.ItemResult.userAnswer;
        // A null answer means nothing was chosen yet, so nothing is graded or recorded.
        if (userAnswer == null) {
            return;
        }

        currentItem.ItemResult.IsExpected = currentItem.CorrecttAnswer.equals(userAnswer);
        // Seconds spent: a default of 30 with 12 seconds left gives a DurationTime of 18.
        currentItem.ItemResult.DurationTime = QuizSizes.getQuestionCount(currentItem.Type) - timeLeft;
        // userAnswer is non-null at this point, so isAnswerFinal returns true and the timer stops.
        if (isAnswerFinal()) {
            stopTimer();
        }

        currentItem.LastAnswerResult = currentItem.ItemResult.IsExpected
                ? TriState.True
                : TriState.False;
        quizListener.onQuestionSelected(currentItem);

        if (view != null) {
            Log.d("isExpectedAnswer ", String.valueOf(currentItem.ItemResult.IsExpected));
            view.showResult(currentItem.ItemResult.IsExpected, currentItem, true, false);
        }

        WordListsMetaDataModel wordList = quizListener.getWordList();
        // Positional specifiers let the quick-quiz format skip argument 2, the category order; the
        // title and the answer are both cut to at most 16 characters.
        String format = wordList.isQuickQuizList()
                ? "%1$s, %3$s; q:%4$s, a:%5$s"
                : "list %2$s, level %3$s; q:%4$s, a:%5$s";

        ((BaseActivity) context).trackEventData("AnswerClick",
                String.format(format,
                        wordList.getName(false),
                        wordList.category_order,
                        wordList.type,
                        currentItem.Title.substring(0, Math.min(16, currentItem.Title.length())),
                        currentItem.ItemResult.userAnswer.substring(0, Math.min(16, currentItem.ItemResult.userAnswer.length()))
                ),
                timeLeft, new AnalyticsTracker.Dimension[]{AnalyticsTracker.Dimension.createLanguageDimension()}
        );
    }

    /**
     * Any one condition is enough: a correct answer, any answer, time out, an open preview dialog
     * in QuizTabActivity, or the view's timer being switched off.
     */
    public boolean isAnswerFinal() {
        boolean isDialogVisible = false;
        if (context instanceof QuizTabActivity) {
            isDialogVisible = ((QuizTabActivity) context).previewDialogVisible;
        }
        Log.d("RunTimer", "isDialogVisible" + Boolean.toString(isDialogVisible));
        Log.d("RunTimer", " _TimeLeft <= 0" + Boolean.toString(timeLeft <= 0));
        Log.d("RunTimer", " _QuizItemModel.ItemResult.IsExpected" + Boolean.toString(currentItem.ItemResult.IsExpected));

        return currentItem.ItemResult.IsExpected
                || (currentItem.ItemResult.userAnswer != null)
                || (timeLeft <= 0)
                || (isDialogVisible)
                || (!view.timerEnabled);
    }


    /**
     * The listener is told false here and true in resume, marking whether the countdown is
     * running.
     */
    public void pause() {
        stopTimer();
        quizListener.setLoading(false);
    }

    public void resume() {
        if (isAnswerFinal()) {
            return;
        }
        startTimer();
        quizListener.setLoading(true);
    }


    private class TimerTickTask extends TimerTask {

        @Override
        public void run() {
            tick();
        }
    }

}
