/*
 * Runs the results screen shown after a multiple-choice quiz and routes the user onward. The
 * constructor grants coins at most once per configured number of hours for each list, stores the
 * score and sends a results-shown analytics event. createView gets the results page and adapter
 * from the subclass, then wires the back, retake and review buttons by list type. Retake and
 * continue may first show an interstitial ad, chosen by a persisted counter. While the ad runs,
 * actionsLocked blocks clicks and the page shows loading; the ad callback then restarts, leaves,
 * or on a pause failure unlocks and shows results again.
 */
package app.quiz2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.MultiChoiceGameResult;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.InterstitialAdManager;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;
import com.weltevex.views.MultiChoiceController;
import com.weltevex.views.QuizResultsPage;
import app.quiz.view.QuizListView;
import app.dialogs.ShareAppDialog;
import app.stubs.NotImplemented;
import app.R;

public abstract class BaseResultController {
  protected Context context;
  protected QuizListItemsModel quizModel;
  protected MultiChoiceGameResult gameResult;
  protected MultiChoiceController resultHost;
  protected QuizResultsPage resultView;
  protected int score;
  protected int coinsEarned = 0;
  private BaseAdapter adapter;
  private NotImplemented adController;
  private boolean actionsLocked = false;


  public BaseResultController(final Context context, MultiChoiceController host, QuizListItemsModel quizModel, int score) {
    this.context = context;
    this.score = score;
    this.quizModel = quizModel;
    this.gameResult = ApplicationData.getInstance().GamesResults.getGameResultForList(quizModel.ListsMetaData, true);
    // The stored result's item total is overwritten with the current list size each time a results
    // screen is built.
    this.gameResult.TotalGameItems = quizModel.ListsMetaData.size;
    resultHost = host;


    // The key is per list ID; the default 0 makes a list that never paid out pass the elapsed-time
    // check.
    long lastTimeAddCoins = SharedPrefsHelper.getLong("LAST_GOT_COINS" + quizModel.ListsMetaData.ID, 0);
    long Config_hours = BritannicaAppliction.getInstance().serverSettings.Config_hours_between_payed_games;
    // Config_hours is a long, so the product is computed in long arithmetic; for example 24 hours
    // gives 86,400,000 ms.
    if ((System.currentTimeMillis() - lastTimeAddCoins) > (Config_hours * 1000 * 60 * 60)) {
      BaseActivity activitygoogleAnalytics = (BaseActivity) this.context;
      activitygoogleAnalytics.getCurrencyView().pause();
      coinsEarned = Utilities.scoreToCoins(score);
      DataRefresher.getInstance().addCurrencyDelta(coinsEarned);
      // The timestamp is written only when coins are granted, so the interval counts from the last
      // payout, not the last play.
      SharedPrefsHelper.putLong("LAST_GOT_COINS" + quizModel.ListsMetaData.ID, System.currentTimeMillis());
    }
    ApplicationData.getInstance().lastQuizScore = score;
    BaseActivity activitygoogleAnalytics = (BaseActivity) this.context;

    // Event name is checked in order: private list, then quick quiz, else vocabulary; the label is
    // "name, type" and the value is the score.
    activitygoogleAnalytics.trackEventData((quizModel.ListsMetaData.isPrivateList() ? "MyZoneResultsShown" :
                    quizModel.ListsMetaData.isQuickQuizList() ? "QuickQuizResultsShown" : "VocabQuizResultShown"),
            quizModel.ListsMetaData.getName(false) + ", " + quizModel.ListsMetaData.type, score, null);
  }

  /**
   * finishAfterClose picks where the flow goes once the ad is done: false restarts the quiz
   * (retake), true leaves through goToResults (continue).
   */
  final private InterstitialAdManager.InterstitialListener createAdCallback(final boolean finishAfterClose) {
    return new InterstitialAdManager.InterstitialListener() {
      @Override
      public void onAdOpened() {
      }

      @Override
      public boolean isActivityPaused() {
        return resultHost.isPaused();
      }

      @Override
      public void onAdResult(InterstitialAdManager.AdStatus status) {
        // On a pause failure the lock from showAdThen is cleared and the results are shown again.
        if (status != InterstitialAdManager.AdStatus.FailedDueToActivityPause) {
          if (!finishAfterClose) {
            restartQuiz();
          } else {
            goToResults();
          }
          // The lock stays set after navigating away, so later clicks on this page are ignored.
          actionsLocked = true;
        } else {
          actionsLocked = false;
          resultView.showResults();
        }
      }
    };
  }

  private void goToResults() {
    resultView.showLoading();
    ((QuizListView) context).showLoadError();
  }

  /**
   * The lock is set before the ad is requested so that clicks made while it loads or plays are
   * rejected; only a pause failure in the callback clears it.
   */
  private void showAdThen(boolean finishAfterClose) {
    actionsLocked = true;
    resultView.showLoading();
    InterstitialAdManager.getInstance((Activity) context).showAd(createAdCallback(finishAfterClose));
  }

  private void restartQuiz() {
    resultView.showLoading();
    ((QuizListView) context).showContent();
  }

  /**
   * Depends on createView having built both resultView and adapter; showResults calls this.
   */
  private void attachAdapter() {
    ((ListView) resultView.getListView()).setAdapter(adapter);
  }

  abstract protected String getViewTag(View view);

  /**
   * Thresholds: below 70 gives null, 70 to 79 good, 80 to 99 very good, 100 or more perfect; for
   * example 85 returns the very-good string.
   */
  protected String getScoreMessage() {
    if (score < 70)
      return null;
    if (score >= 70 && score < 80)
      return this.context.getString(R.string.score_message_good);
    else if (score >= 80 && score < 100)
      return this.context.getString(R.string.score_message_very_good);
    return this.context.getString(R.string.score_message_perfect);
  }

  protected abstract BaseAdapter createAdapter(ViewGroup parent);

  protected abstract QuizResultsPage createResultView(Context context, LayoutInflater inflater, ViewGroup contentContainer,
                                                      int score, int coinsEarned, int layoutRes, Runnable shareCallback);

  public final View createView(LayoutInflater inflater, ViewGroup contentContainer, int layoutRes) {

    Runnable shareCallback = new Runnable() {
      @Override
      public void run() {
        // Each run that meets the minimum score increments the persisted counter, and the dialog
        // shows on every Nth such run; with N = 3 it appears on the 3rd, 6th, 9th.
        if (score >= BritannicaAppliction.getInstance().serverSettings.Config_ShareAppDialog_Minimum_Game_Score) {
          int counter = SharedPrefsHelper.incrementInt("PREF_NUM_OF_TIME_USER_FINISH_MULTICHOICE_GAME_WITH_HIGH_SCORE");
          if (counter % BritannicaAppliction.getInstance().serverSettings.Config_ShareAppDialog_Every_X_Post_Game_Screen_Showed == 0) {
            new ShareAppDialog(context).show();
          }
        }
      }
    };

    this.resultView = createResultView(context, inflater, contentContainer, score, coinsEarned, layoutRes, shareCallback);
    if (resultView.getBackButton() != null) {
      // Private and learn-words lists get no back button; other lists use it to continue.
      if (quizModel.isPrivateList || quizModel.ListsMetaData.isLearnWordsList()) {
        resultView.getBackButton().setVisibility(View.GONE);
      } else {
        resultView.getBackButton().setOnClickListener(continueListener);
      }
    }
    resultView.getRetakeButton().setOnClickListener(retakeListener);

    // An emptied problem list or a teaser hides retake and turns the back button into a visible
    // review button, overriding the earlier choice even for private lists.
    if ((quizModel.ListsMetaData.type.equals("problem") && (ApplicationData.getInstance().getListMetaDataByType(quizModel.ListsMetaData.type).size <= 0)) ||
            (quizModel.ListsMetaData.isTeaser)) {
      resultView.getRetakeButton().setVisibility(View.GONE);
      if (resultView.getBackButton() != null) {
        resultView.getBackButton().setOnClickListener(reviewListener);
        resultView.getBackButton().setVisibility(View.VISIBLE);
      }
    }

    // Built after the page because the adapter needs the page's list view.
    adapter = createAdapter(resultView.getListView());
    // If a retake or continue already locked actions, a recreated view stays in the loading state
    // instead of showing results.
    if (actionsLocked) {
      resultView.showLoading();
    } else {
      resultView.showResults();
    }

    return resultView.getRootView();
  }

  // Restart quiz
  protected View.OnClickListener retakeListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {

      // The lock check comes before analytics here, so locked clicks send no event.
      if (actionsLocked) {
        return;
      }
      // GA event tracita
      String GoogleAnalyticsCategory = (quizModel.isPrivateList ? "MyZoneQuiz" : (quizModel.ListsMetaData.isLearnWordsList() ? "Vocabulary Builder"
              : (quizModel.ListsMetaData.isQuickQuizList() ? "QuickQuiz" : "Game")));
      String action;
      String label;
      if (quizModel.ListsMetaData.isQuickQuizList()) {
        action = AnalyticsTracker.EventNames.RetakeQuickQuiz;
        label = quizModel.ListsMetaData.getName(false) + ", " + quizModel.ListsMetaData.type;
      } else {
        action = AnalyticsTracker.EventNames.multiChoiceRetakeClick;
        label = "" + gameResult.GetTotalCorrectAnswers();
      }
      AnalyticsTracker.sendEvent(GoogleAnalyticsCategory, action, label);


      // An empty problem or user list only shows a toast, and inRetake stays unset.
      if ((quizModel.ListsMetaData.type.equals("problem") || quizModel.ListsMetaData.type.equals("user")) && ApplicationData.getInstance().getListMetaDataByType(quizModel.ListsMetaData.type).size <= 0) {
        Toast.makeText(context, context.getString(R.string.no_items_in_list), Toast.LENGTH_SHORT).show();
        return;
      }
      // The flag is set before the ad decision, so it holds on both the ad path and the direct
      // restart.
      resultHost.quizState.inRetake = true;
      // shouldShowInterstitial also advances the persisted counter, so every unlocked retake or
      // continue counts toward the next ad.
      if (shouldShowInterstitial()) {
        showAdThen(false);
      } else {
        restartQuiz();
      }
    }

  };

  // Finish quiz
  protected View.OnClickListener continueListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      // Quick-quiz lists have no category of their own here; unless private or learn-words they
      // report as "Game".
      String GoogleAnalyticsCategory = (quizModel.isPrivateList ? "MyZoneQuiz" : (quizModel.ListsMetaData.isLearnWordsList() ? "Vocabulary Builder" : "Game"));
      String action = AnalyticsTracker.EventNames.continueAction;
      // GA event tracita
      String label = "" + gameResult.GetTotalCorrectAnswers();
      AnalyticsTracker.sendEvent(GoogleAnalyticsCategory, action, label);

      // Unlike retake, the analytics event is sent before the lock check, so locked clicks are
      // still tracked.
      if (actionsLocked) {
        return;
      }
      resultHost.quizState.inLoadNextQuiz = true;

      if (shouldShowInterstitial()) {
        showAdThen(true);
      } else {
        goToResults();
      }
    }
  };

  //Review answers
  protected View.OnClickListener reviewListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      BaseActivity activitygoogleAnalytics = (BaseActivity) context;
      activitygoogleAnalytics.trackEvent(getViewTag(view));
      ((QuizListView) context).refreshList();
    }
  };

  /**
   * With an ad present nothing changes; the ad callback decides what is shown.
   */
  public void onAdStateChanged(boolean hasAd) {
    if (!hasAd) {
      resultView.showResults();
    }
  }

  public void onResume() {

  }

  /**
   * Safe to call before createView, when no adapter exists yet.
   */
  public void refreshAdapter() {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * The saved counter starts at 1 when missing (the -999 sentinel) and is incremented and saved on
   * every call, whatever the outcome. An ad is shown only when online, the server counter is set
   * and positive, and the saved count is a multiple of it; with a server counter of 3, calls 3, 6
   * and 9 return true.
   */
  boolean shouldShowInterstitial() {
    int counter = BritannicaAppliction.getInstance().serverSettings.Config_Ads_Interstital_Retake_Quiz_Counter;
    int splash_retake_quiz_counter = SharedPrefsHelper.getIntOrDefault("PREFF_ADS_SPLASH_RETAKE_QUIZ_APP_COUNTER", -999);
    splash_retake_quiz_counter = (splash_retake_quiz_counter == -999) ? 1 : (splash_retake_quiz_counter + 1);
    SharedPrefsHelper.putInt("PREFF_ADS_SPLASH_RETAKE_QUIZ_APP_COUNTER", splash_retake_quiz_counter);

    // only show ad if necessary
    boolean showAd = true;
    if (!Utilities.isConnected() || counter == -999) {
      showAd = false;
    } else if (counter <= 0 || splash_retake_quiz_counter % counter != 0) {
      // show ad every X times user retakes quiz
      showAd = false;
    }
    return showAd;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  public void releaseAd() {
    if (adController != null) {
      adController.fail();
    }
  }

  /**
   * Requires createView to have run, since it attaches the adapter and then notifies the page.
   */
  public void showResults() {
    attachAdapter();
    resultView.onResumed();
  }

}
