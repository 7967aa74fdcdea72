/*
 * Extends the base results flow for list-based multiple-choice games. The constructor computes
 * percent correct and unlock state, then, in order, merges each item's answer into the stored game
 * result while building a JSON payload, saves totals, flags a high score, and for logged-in users
 * submits the payload in a background task. That task's completion waits on dataLoaded, which
 * createResultView sets once the page exists, before posting UI work back: reporting removed
 * problem items and showing a mistakes toast. It also builds the results page, its scroll hint,
 * and the share text and link, which vary by list type and language.
 */
package app.quiz2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.Language;
import com.elmerel.common.models.ListUpdateModel;
import com.elmerel.common.models.MultiChoiceItemResult;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.UserDetails;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.GameSyncManager;
import com.elmerel.common.modules.LevelNames;
import com.elmerel.common.modules.PersonalQuizTeaserCreator;
import com.elmerel.common.modules.SaveMultiChoiceResultTask2;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;
import com.weltevex.views.ListQuizResultsPage;
import com.weltevex.views.QuizResultsPage;
import com.weltevex.views.WordListController;
import com.weltevex.views.MultiChoiceController;
import app.R;
import app.adapters.QuizListAdapter;
import app.config.AppConfig;
import app.config.GameType;
import app.config.TriState;
import app.contracts.Observable2;
import app.contracts.Observer2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiChoiceResultController extends BaseResultController {
  private boolean highScore;
  /**
   * Filled by saveResults in the constructor and passed to the submission task.
   */
  public String jsonParams = "";
  /**
   * Created only for "problem" lists; on other lists it stays null, which the completion callback
   * checks.
   */
  private List<Integer> problemItemIds;
  /**
   * Limits the scroll-to-bottom hint to one toast per controller.
   */
  private int scrollToastCount = 0;
  // set on the UI thread once the result view exists; polled from a background thread
  private volatile boolean dataLoaded = false;
  private boolean isUnlocked = false;
  private float percentCorrect;

  public MultiChoiceResultController(Context context, MultiChoiceController host, QuizListItemsModel quizModel, int score) {
    super(context, host, quizModel, score);
    // Computed before saveResults updates the totals; for example 8 correct of 10 items gives
    // 80.0.
    percentCorrect = (float) gameResult.GetTotalCorrectAnswers() / (float) quizModel.ListsMetaData.size * 100;
    // Taken before results are merged, so checkHighScore can tell a list that only now reaches the
    // threshold.
    isUnlocked = isListUnlocked(quizModel);
    // The list must exist before saveResults, because recordItemResult adds correctly answered
    // problem items to it.
    if (quizModel.ListsMetaData.type.equals("problem")) {
      problemItemIds = new ArrayList<>();
    }
    // Order matters: submitResults sends jsonParams, which saveResults fills.
    saveResults();
    checkHighScore();
    submitResults();
    logScore();
  }

  /**
   * Produces {"entries":[{"ID":"..","title":"..","correct":"true"},...]} with every value written
   * as a quoted string. The same loop records each item's result and, for logged-in users, marks
   * it correct or wrong in the list update model, which is saved and synced after the loop.
   */
  private String buildResultJson(boolean force) {
    String jsonParams = "";
    try {
      int questionNumber = 1;
      StringBuilder jsonParamsBuilder = new StringBuilder();
      jsonParamsBuilder.append("{").append("\"entries\":[");

      List<QuizItemModel> dataItems = quizModel.ListDictionaryItem;
      ListUpdateModel listUpdateModel = ApplicationData.getInstance().getUserDetails().getListUpdateModel(quizModel.ListsMetaData);
      for (QuizItemModel item : dataItems) {
        String json_id = "{\"ID\":\"" + item.MelingoID + "\",";
        String json_title = "\"title\":\"" + item.Title + "\",";
        String json_correct = "\"correct\":\"" + item.ItemResult.IsExpected + "\"}";

        // entries after the first are comma-separated
        if (questionNumber++ > 1) {
          jsonParamsBuilder.append(",");
        }
        jsonParamsBuilder.append(json_id);
        jsonParamsBuilder.append(json_title);
        jsonParamsBuilder.append(json_correct);

        recordItemResult(item);

        if (ApplicationData.getInstance().getUserDetails().isLoggedInUser()) {
          if (item.ItemResult.IsExpected) {
            listUpdateModel.addCorrect(item.MelingoID);
          } else {
            listUpdateModel.addWrong(item.MelingoID);
          }
        }
      }
      jsonParamsBuilder.append("]}");
      jsonParams = jsonParamsBuilder.toString();

      if (ApplicationData.getInstance().getUserDetails().isLoggedInUser()) {
        ApplicationData.getInstance().getUserDetails().saveListUpdateList();
        GameSyncManager.getInstance().syncVocabulary(null);
      }
    } catch (Exception ex) {
      AnalyticsTracker.logException(BritannicaAppliction.getInstance(), ex);
      Log.e("MultiChoiceSummaryController.createJsonStringParams ", "create json", ex);
    }
    return jsonParams;
  }

  private void saveResults() {
    boolean force = false;
    jsonParams = buildResultJson(force);
    updateTotals();
  }

  /**
   * Unlocked when the new design is off or the list is private. Otherwise unlocked when stored
   * correct answers reach the percent threshold, for example 7 of 10 = 70 against a threshold of
   * 70. Otherwise the next list's stored unlock flag decides.
   */
  private boolean isListUnlocked(QuizListItemsModel quizModel) {
    if (!AppConfig.isNewDesign || quizModel.ListsMetaData.isPrivateList()) {
      return true;
    }
    int gr = ApplicationData.getInstance().GamesResults.getGameResultForList(quizModel.ListsMetaData, false).
            GetTotalCorrectAnswers();
    if (gr > 0 && quizModel.ListsMetaData.size > 0 &&
            ((float) gr / quizModel.ListsMetaData.size) * 100 >= AppConfig.unlockScoreThreshold) {
      return true;
    }
    return ApplicationData.getInstance().GamesResults.getGameResult(quizModel.ListsMetaData.nextId, GameType.getGameType(quizModel.ListsMetaData), true).isUnlocked;
  }

  private void updateTotals() {
    gameResult.setTotalCorrectAnswers();
    ApplicationData.getInstance().GamesResults.saveResults();
  }

  /**
   * Creates a result for an unseen NodeID. The OR keeps Correct true once the item has ever been
   * answered right.
   */
  private void recordItemResult(QuizItemModel item) {
    MultiChoiceItemResult itemResult = (MultiChoiceItemResult) gameResult.getDicItemResults().get(item.NodeID);
    if (itemResult == null) {
      itemResult = new MultiChoiceItemResult();
      itemResult.ID = item.NodeID;
    }
    itemResult.Correct |= item.ItemResult.IsExpected;
    // Each correct answer on a problem list queues the item for removal and lowers the stored
    // problem count by one.
    if (quizModel.ListsMetaData.type.equals("problem") && item.ItemResult.IsExpected) {
      problemItemIds.add(item.MelingoID);
      UserDetails.updateItemsCount(-1, "problem");
    }
    gameResult.getDicItemResults().put(itemResult.ID, itemResult);
  }

  private void logScore() {
    Map<String, Object> map = new HashMap<>();
    map.put("Score", score);
  }

  /**
   * highScore is set only in the new design, when this run's percent reaches the threshold and the
   * list was not unlocked beforehand.
   */
  private void checkHighScore() {
    int gr = gameResult.GetTotalCorrectAnswers();
    if (gr > 0 && quizModel.ListsMetaData.size > 0) {
      float percent = ((float) gr / quizModel.ListsMetaData.size) * 100;
      if (AppConfig.isNewDesign && percent >= AppConfig.unlockScoreThreshold) {
        if (!isUnlocked) {
          this.highScore = true;
        }
      }
      Math.round(percent);
    }
  }

  /**
   * Nothing is sent for an empty list or for a user who is not logged in.
   */
  private void submitResults() {
    if (quizModel.ListDictionaryItem.size() == 0) {
      return;
    }

    Intent intent = ((Activity) context).getIntent();
    String gameListTitle = intent.getExtras().getString("barSubTitle");
    boolean loggedIn = ApplicationData.getInstance().getUserDetails().isLoggedInUser();
    if (loggedIn) {
      final SaveMultiChoiceResultTask2 submissionTask = new SaveMultiChoiceResultTask2(true, "problem", jsonParams, new Observer2() {
        @Override
        public void onUpdate(Observable2 observable) {
          // The Handler binds to the looper of the thread that calls onUpdate, so the inner UI
          // work runs back on that thread.
          final Handler handler = new Handler();
          Runnable loadItemsRunnable = new Runnable() {
            @Override
            public void run() {
              // wait until the result view has been created
              while (!dataLoaded) {
              }
              // Reached only after createResultView sets dataLoaded, so resultView is non-null
              // below.
              handler.post(new Runnable() {
                @Override
                public void run() {
                  if (!observable.isEmpty()) {
                    if (problemItemIds != null) {
                      PersonalQuizTeaserCreator.getInstance().onItemsRemoved(context,
                              "problem", problemItemIds);
                    }

                    // The cast holds because createResultView always builds a ListQuizResultsPage.
                    boolean resultsShown = ((ListQuizResultsPage) resultView).resultsShown;
                    // The mistakes toast is shown only if results were not yet displayed, the quiz
                    // has mistakes, and the list is not a problem list.
                    if (!resultsShown && quizModel.thereAreMistakes() && !quizModel.ListsMetaData.type.equals("problem")) {
                      Toast.makeText(BritannicaAppliction.getInstance(), BritannicaAppliction.getInstance().getString(R.string.mistakes_added_message),
                              Toast.LENGTH_LONG).show();
                    }
                  }
                }
              });
            }
          };
          BritannicaAppliction.getDataManager().post(loadItemsRunnable);
        }
      }, 0L);
      submissionTask.start();
    }
  }

  protected String getShareUrl() {
    return "http://" +
            (quizModel.ListsMetaData.isPrivateList() ? context.getString(R.string.site_host) + "/MyZone/" + quizModel.ListsMetaData.type :
                    context.getString(R.string.site_host) + "/GameList/Vocabulary/" + quizModel.ListsMetaData.ID) + "/multichoice";
  }

  @Override
  protected String getViewTag(View view) {
    return AnalyticsTracker.ActionNames.ReviewAnswers;
  }

  @Override
  protected BaseAdapter createAdapter(ViewGroup parent) {
    QuizListAdapter quizListAdapter = new QuizListAdapter(context, R.layout.quiz_result_list_item, quizModel.ListDictionaryItem, true, quizModel);
    ((ListView) parent).setOnScrollListener(new WordListController.ScrollListener(quizListAdapter));
    return quizListAdapter;
  }

  @Override
  protected QuizResultsPage createResultView(Context context, LayoutInflater inflater, ViewGroup contentContainer,
                                             int score, int coinsEarned, int layoutRes, Runnable shareCallback) {
    // highScore and percentCorrect come from the constructor, so they reflect this run.
    ListQuizResultsPage result = new ListQuizResultsPage(context, resultHost, inflater, contentContainer,
            score, coinsEarned, getScoreMessage(), quizModel, layoutRes,
            this.highScore, percentCorrect, shareCallback);
    result.setShareClickListener(shareListener);
    if (quizModel.ListsMetaData.isTeaser) {
      result.getRetakeButton().setVisibility(View.GONE);
    }
    ((ListView) result.getListView()).setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int count = SharedPrefsHelper.getInt("favorite_click_counter");
        // The hint shows once, when the last row becomes visible, the user has clicked favorite
        // fewer than 2 times, and the score is not a high score.
        if (scrollToastCount < 1) {

          if (firstVisibleItem + visibleItemCount == totalItemCount) {
            if (count < 2 && !highScore) {

              Toast.makeText(MultiChoiceResultController.this.context, R.string.favorite_hint,
                      Toast.LENGTH_SHORT).show();
              scrollToastCount++;
            }
          }
        }
      }
    });
    result.getNextButton().setOnClickListener(continueListener);
    // Set last, after the page is fully built, so the background wait in submitResults is released
    // only when resultView exists; the field is volatile so that thread sees the write.
    dataLoaded = true;
    return result;
  }

  View.OnClickListener shareListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      String rounds;
      String GoogleAnalyticsCategory = quizModel.isPrivateList ? "MyZoneQuiz" : (quizModel.ListsMetaData.isLearnWordsList() ? "Vocabulary Builder" : "Game");
      String action = "ShareQuizAction";
      long value = -999;
      String label = quizModel.ListsMetaData.getName(false) + ", " + quizModel.ListsMetaData.type;
      AnalyticsTracker.sendEventFull(GoogleAnalyticsCategory, action, label, value,
              AnalyticsTracker.Dimension.createLanguageDimension());

      if (!quizModel.ListsMetaData.isPrivateList()) { //Game- Vocabuary list
        StringBuilder sb = new StringBuilder();

        // Collects titles of items whose last answer was correct, joined by ", ".
        for (QuizItemModel item : quizModel.ListDictionaryItem) {
          if (item.LastAnswerResult == TriState.True) {
            sb.append(item.Title + ", ");
          }
        }
        // Trims the trailing ", "; for example "cat, dog, " becomes "cat, dog".
        if (sb.length() > 2) {
          sb.delete(sb.length() - 2, sb.length());
        }

        String listType = LevelNames.getCategoryName(BritannicaAppliction.getInstance(), quizModel.ListsMetaData.type, "system");
        // Text choice: unlocked text for a high score below 100, perfect text for 100 except in
        // Hebrew, otherwise the plain score text.
        if (highScore && score != 100) {
          rounds = context.getString(R.string.share_text_unlocked, score, quizModel.ListsMetaData.getName(true), listType);
        } else {
          if (score == 100 && AppConfig.localLanguage != Language.Hebrew) {
            rounds = context.getString(R.string.share_text_perfect, score,
                    quizModel.ListsMetaData.getName(true),
                    listType);
          } else {
            rounds = context.getString(R.string.share_text_score, score,
                    quizModel.ListsMetaData.getName(true),
                    listType);
          }
        }
      } else { //Game- User List (my zone)
        // For private lists, Hebrew and Spanish fill the string with score and name; other
        // languages get it with no arguments.
        if (AppConfig.localLanguage == Language.Hebrew) {
          rounds = context.getString(R.string.share_text_my_zone, score,
                  quizModel.ListsMetaData.getName(true));
        } else if (AppConfig.localLanguage == Language.Spanish) {
          rounds = context.getString(R.string.share_text_my_zone, score,
                  quizModel.ListsMetaData.getName(true));

        } else {
          rounds = context.getString(R.string.share_text_my_zone);
        }
      }


      // Only Spanish appends the share URL to the text.
      String htmlLink = AppConfig.localLanguage == Language.Spanish ? rounds + getShareUrl() : rounds;
      Intent shareIntent = Utilities.createShareIntent(htmlLink, context.getString(R.string.share_subject));
      context.startActivity(shareIntent);
    }
  };
}
