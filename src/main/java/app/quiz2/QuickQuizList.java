/*
 * Drives the results screen of a finished quick quiz. The constructor first records a new high
 * score: it saves locally, mirrors the score into the user's details and syncs when the user is
 * logged in. The results view gets a visible next button and a share button. Sharing builds a
 * localized score message, adds the quiz URL for Spanish, and starts a share intent that can be
 * limited to one package.
 */
package app.quiz2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import app.R;
import app.adapters.QuizItemAdapter;
import app.config.AppConfig;
import com.elmerel.common.models.Language;
import com.elmerel.common.models.ListTypeModel;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.GameSyncManager;
import com.elmerel.common.modules.LevelNames;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.modules.TrackedClickListener;
import com.elmerel.common.utilities.Utilities;
import com.weltevex.views.MultiChoiceController;
import com.weltevex.views.MultiChoiceResultsScreen;
import com.weltevex.views.QuizResultsPage;

public class QuickQuizList extends BaseResultController {
	/**
	 * packageName is never assigned here, so it stays null. The intent is then not tied to any
	 * app, and null is also what goes out as analytics dimension 2.
	 */
	View.OnClickListener shareClickListener = new TrackedClickListener() {
		String packageName;
		@Override
		public void performAction(View view) {
			shareQuiz(packageName);
		}
		@Override
		protected void onIgnored(View view) {
		}
		@Override
		public String getEventLabel(View view) {
			// The label uses the list's name from getName(false), while the shared message uses
			// getName(true).
			return "quick quiz, "+quizModel.ListsMetaData.getName(false);
		}
		@Override
		public com.elmerel.common.modules.AnalyticsTracker.Dimension[] getEventParams(
				View view) {
			return new AnalyticsTracker.Dimension[]{new AnalyticsTracker.Dimension(2, packageName)};
		}
		@Override
		public String getEventName(View view) {
			return "ShareQuizAction";
		}
		@Override
		public String getEventCategory(View view) {
			return "QuickQuiz";
		}
	};
	@Override
	protected String getViewTag(View view) {
		return AnalyticsTracker.ActionNames.QUICK_QUIZ;
	}
	public QuickQuizList(Context context, MultiChoiceController resultHost, QuizListItemsModel quizModel,
			int score) {
		super(context, resultHost, quizModel, score);
		// gameResult comes from BaseResultController and must already be set when the superclass
		// constructor returns.
		updateHighScore(score);
		int quizType = SharedPrefsHelper.getIntOrDefault("PREF_QUICK_QUIZ_CATEGORY_NEW_VERSION", 0);
		String categoryName = ((ListTypeModel) LevelNames.loadListTypes().get("grammar")).ListType[quizType];
	}
	private void updateHighScore(int score) {
		// Only a strictly higher score is written. With HighScore 80, a score of 80 returns here
		// and a score of 85 stores 85.
		if (score <= gameResult.HighScore)
			return;
		gameResult.HighScore = score;
		ApplicationData.getInstance().GamesResults.saveResults();
		// The score is saved in the game results first, then copied onto the user's high-score
		// entry for this list.
		ApplicationData.getInstance().getUserDetails().getHighScoreForList(quizModel.ListsMetaData).Score = score;
		// Anonymous users keep the new score only in the local results.
		if (ApplicationData.getInstance().getUserDetails().isLoggedInUser())
		{
			ApplicationData.getInstance().getUserDetails().saveHighScoreUpdateList();
			// The null callback means nothing is notified when the sync ends.
			GameSyncManager.getInstance().syncQuickQuiz(null);
		}
	}
	private void shareQuiz(String packageName) {
		SharedPrefsHelper.getIntOrDefault("PREF_QUICK_QUIZ_CATEGORY_NEW_VERSION", -1);
		String message;
		// A score of at least 90 picks the high-score wording, except in Hebrew. For example, 95
		// in English gives SHARE_SCORE_HIGH, while 95 in Hebrew or 89 anywhere gives
		// SHARE_SCORE_LOW.
		if (score >= 90 && AppConfig.localLanguage != Language.Hebrew) 
			message = context.getString(R.string.SHARE_SCORE_HIGH, score, quizModel.ListsMetaData.getName(true),quizModel.ID);
		else
			message = context.getString(R.string.SHARE_SCORE_LOW, score, quizModel.ListsMetaData.getName(true),quizModel.ID);
		
		// Only Spanish adds the list's URL to the end of the message.
		if(AppConfig.localLanguage == Language.Spanish)
			message += getQuizUrl();
		Intent sharingIntent = Utilities.createShareIntent(message, context.getString(R.string.SHARE_CHOOSER_TITLE));
		

		if(packageName != null)
		{
			// If the target app is missing, a toast is shown and no activity is started.
			if(!isPackageInstalled(packageName)) {
				Toast.makeText(context, "Please install application", Toast.LENGTH_LONG).show();
				return;
			}
			sharingIntent.setPackage(packageName);
			
		}
		context.startActivity(sharingIntent);			
	}
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
	 * to false.
	 */
	private boolean isPackageInstalled(String pkg) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}
	@Override
	protected BaseAdapter createAdapter(ViewGroup viewGroup) {
		// Each adapter row comes from the quiz's ListDictionaryItem entries.
		return new QuizItemAdapter(context, quizModel.ListDictionaryItem);
	} 
	
	@Override
	protected QuizResultsPage createResultView(Context context, LayoutInflater inflater, ViewGroup parent, int resultPageLayout, int headerLayout, int playLayout, Runnable runnable) {
		MultiChoiceResultsScreen resultsScreen = new MultiChoiceResultsScreen(context, resultHost, inflater, parent, resultPageLayout, headerLayout,
				getScoreMessage(), quizModel, playLayout, false, 0,  runnable);
			// The next button is forced visible and wired to continueListener from the base
			// controller.
			resultsScreen.getNextButton().setVisibility(View.VISIBLE);
			resultsScreen.getNextButton().setOnClickListener(continueListener);
			resultsScreen.getShareButton().setOnClickListener(shareClickListener);		
		
		return resultsScreen;
	}
	
	protected String getQuizUrl() {
		// The URL is built from the SERVER_HOST string resource and the list metadata ID. An ID of
		// 42 ends in /GameList/QuickQuizes/42. This uses ListsMetaData.ID, not the quizModel.ID
		// that goes into the message.
		return "http://"+ context.getString(R.string.SERVER_HOST)+"/GameList/QuickQuizes/"+String.valueOf(quizModel.ListsMetaData.ID);	
	}
	
}
