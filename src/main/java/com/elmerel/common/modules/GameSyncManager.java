/*
 * Exchanges a logged-in user's game results with the game service, one sync at a time. Each public
 * sync method checks login, then builds a task on the calling thread. That task snapshots the user
 * details and both possible JSON bodies. runSync queues the start on a worker TaskExecutor, which
 * waits on readyGate, closes it and hands the start to the main thread. When the request ends,
 * save merges the answer into the shared ApplicationData game results, and finishSync reports to
 * the callback and reopens the gate for the next queued sync.
 */
package com.elmerel.common.modules;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.config.AppConfig;
import app.config.GameType;
import app.config.HttpMethod;
import app.contracts.Observable2;
import app.contracts.Observer2;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.ListUpdateModel;
import com.elmerel.common.models.MultiChoiceGameResult;
import com.elmerel.common.models.QuickQuizResult;
import com.elmerel.common.models.UserDetails;
import com.elmerel.common.utilities.Utilities;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.entity.StringEntity;

public class GameSyncManager
{
	private static GameSyncManager instance = new GameSyncManager();
	
	private boolean vocabularyUpdateDone = false;
	private boolean quickQuizUpdateDone = false;
	
	private TaskExecutor syncQueue = new TaskExecutor(false);
	/**
	 * Starts open so the first sync passes through. Each sync closes it before starting and
	 * finishSync opens it again, so queued syncs run one after another.
	 */
	private ConditionVariable readyGate = new ConditionVariable(true);
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	
	private GameSyncManager() {}
	
	public static GameSyncManager getInstance() {
		return instance;
	}
	
	/**
	 * Returns true for a logged-in user. Otherwise it returns false and, when a callback is given,
	 * posts to the main thread an onUpdate with a placeholder that is not ready, has no error and
	 * holds null data.
	 */
	private boolean checkLoggedIn(final Observer2 callback) {

		if (!ApplicationData.getInstance().getUserDetails().isLoggedInUser()) {

			mainHandler.post(new Runnable()
			{
				@Override
				public void run() {
					if (callback == null) {
						return;
					}
					callback.onUpdate(new Observable2()
					{
						@Override
						public void addObserver(Observer2 observer) {

						}

						@Override
						public boolean removeObserver(Observer2 observer) {
							return true;
						}

						@Override
						public void reload() {

						}

						@Override
						public long getLastUpdated() {
							return 0;
						}

						@Override
						public boolean isLoading() {
							return false;
						}

						@Override
						public boolean hasError() {
							return false;
						}

						@Override
						public boolean isReady() {
							return false;
						}

						@Override
						public boolean isEmpty() {
							return false;
						}

						@Override
						public Object getData() {
							return null;
						}
					});
				}
			});
			return false;
		}
		return true;
	}
	
	private void finishSync (final Observer2 callback, final Observable2 response) {
		if (callback != null) {
			callback.onUpdate(response);
		}
		readyGate.open();
	}
	
	/**
	 * When the user is logged out, quiet false lets the checkLoggedIn callback run task on the
	 * main thread with no gate wait, and quiet true runs nothing. When logged in, the worker
	 * blocks until readyGate is open, closes it if clearGate is true, then posts task to the main
	 * thread. With clearGate false, later syncs are not held back.
	 */
	public void runSync(final boolean clearGate, final Runnable task, final boolean quiet) {
		
		if (!checkLoggedIn(quiet ? null : new Observer2()
		{
			@Override
			public void onUpdate(Observable2 response) {
				task.run();
			}
		})) {
			return;
		}
		syncQueue.post(new Runnable()
		{
			@Override
			public void run() {
				readyGate.block();
				if (clearGate) {
					readyGate.close();
				}
				mainHandler.post(task);
			}
		});
	}
	
	/**
	 * The vocabulary sync is queued first and closes the gate, so the quick-quiz sync waits for
	 * its finishSync; only the quick-quiz result reaches callback.
	 */
	public void syncAll(final Observer2 callback) {
		if (!checkLoggedIn(callback)) {
			return;
		}
		syncVocabulary(null);
		syncQuickQuiz(callback);
	}
	
	/**
	 * The task, and so both bodies, is built here before the gate wait, so results recorded after
	 * this call are not sent. If cloning the user details fails, the error is printed and neither
	 * the sync nor the callback happens.
	 */
	public void syncQuickQuiz(final Observer2 callback) {
		if (!checkLoggedIn(callback)) {
			return;
		}
		try {
			final QuickQuizSyncTask task = new QuickQuizSyncTask(callback);
			runSync(true, new Runnable()
			{
				@Override
				public void run() {
					task.start();
				}
			}, true);
		}
		catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}
	
	public void syncVocabulary(final Observer2 callback) {
		if (!checkLoggedIn(callback)) {
			return;
		}
		try {
			final VocabularySyncTask task = new VocabularySyncTask(callback);
			runSync(true, new Runnable()
			{
				@Override
				public void run() {
					task.start();
				}
			}, true);
		}
		catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The constructor clones the current user details as user and builds both bodies. start sets
	 * url before the base fetch runs, and save always reopens the gate.
	 */
	private abstract class SyncTask extends BaseFetchTask
	{
		protected ApplicationData.GameResults gameResults = ApplicationData.getInstance().GamesResults;
		protected String requestBody;
		protected String updateBody;
		
		public SyncTask(Observer2 callback) throws CloneNotSupportedException {
			super(HttpMethod.POST, (UserDetails) ApplicationData.getInstance().getUserDetails().clone(), 0, callback);
			forceAuth = true;
			buildUpdateBody();
			buildRequestBody();
		}
		
		protected abstract void setUrl();
		protected abstract void buildRequestBody();
		protected abstract void buildUpdateBody();

		protected abstract void onResponseData (Object loadedData, boolean sameUser);
		
		@Override
		public void start() {
			setUrl();
			super.start();
		}
		
		@Override
		public void save(Object loadedData) {
			handleResult(loadedData);
			if (!hasError()) {
				// sameUser compares the clone with the current user, so an answer that arrives
				// after a user change is not merged. The subclass still sets the current user's
				// first-update flag.
				onResponseData(loadedData, user.equals(ApplicationData.getInstance().getUserDetails()));
				gameResults.saveResults();
			}
			// Runs even when the response had an error, so a failed sync still frees the gate.
			finishSync(callback, this);
			
		}
	}

	private class VocabularySyncTask extends SyncTask
	{
		List<ListUpdateModel> vocabularyResults = new ArrayList<>();

		public VocabularySyncTask(Observer2 callback) throws CloneNotSupportedException {
			super(callback);
		}

		@Override
		protected void setUrl()
		{
			// Kept in the field for buildRequest. Before the first vocabulary upload the full
			// results go to UploadFullQuizResult; afterwards only the pending list updates go to
			// FetchAndUploadQuizResult.
			vocabularyUpdateDone = ApplicationData.getInstance().getUserDetails().isFirstVocabularyResultUpdateDone();
			url = AppConfig.mwGameServiceBaseUrl + (!vocabularyUpdateDone ? "/UploadFullQuizResult" : "/FetchAndUploadQuizResult");
		}

		@Override
		protected void buildRequestBody() {

			final Gson mapper = new Gson();

			// Keyed by list ID, so results sharing a list ID overwrite one another and the last
			// one visited is sent; results with no item results and quick quizzes are skipped.
			final ConcurrentHashMap<Integer, MultiChoiceGameResult> results = new ConcurrentHashMap<>();
			gameResults.forEachResult(new ApplicationData.GameResults.GameResultVisitor()
			{
				@Override
				public void accept(MultiChoiceGameResult result) {
					if (!result.getDicItemResults().isEmpty() && result.getGameType() != GameType.QuickQuizes) {
						results.put(result.getListID(), result);
					}
				}
			});
			requestBody = mapper.toJson(results);
		}

		@Override
		protected void buildUpdateBody() {
			final Gson mapper = new Gson();
			updateBody = mapper.toJson(ApplicationData.getInstance().getUserDetails().getListUpdateList());
		}

		@Override
		protected void onResponseData(Object loadedData, boolean sameUser) {
			if (vocabularyResults == null) {
				return;
			}

			if (sameUser) {
				for (ListUpdateModel updateModel : vocabularyResults) {

					MultiChoiceGameResult result =
							gameResults.getGameResult(updateModel.ListID, updateModel.ListID >= 0 ? GameType.Vocabulary : GameType.Personal, true);
					result.mergeWithDBGameResult(updateModel);
					result.setTotalCorrectAnswers();
					result.isUnlocked = updateModel.isUnlocked;
				}
				ApplicationData.getInstance().getUserDetails().clearListUpdateModel();
			}
			ApplicationData.getInstance().getUserDetails().setFirstVocabularyResultUpdateDone(true);
		}

		@Override
		public Object load(String data) {
			Gson mapper = new Gson();
			try {
				// A missing body or an empty array gives an empty list, so nothing is merged but
				// the first-update flag is still set. On a parse error the exception is kept in
				// error and the previous list is returned.
				if (Utilities.isNullOrEmpty(data) || data.equals("[]")) {
					vocabularyResults = new ArrayList<>();
				} else {
					Type listType = new TypeToken<List<ListUpdateModel>>() {
					}.getType();

					vocabularyResults = mapper.fromJson(data, listType);

				}
			} catch (final Exception e) {
				error = e;
				AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
				Log.e("GameSynch", Utilities.stackTraceString(e));
			}

			return vocabularyResults;
		}

		@Override
		protected void buildRequest () {
			super.buildRequest();
			try {
				request = new RequestData(url, headers, authHeaders, new StringEntity(!vocabularyUpdateDone ? requestBody : updateBody));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	private class QuickQuizSyncTask extends SyncTask
	{
		List<QuickQuizResult> quickQuizResults;
		
		public QuickQuizSyncTask(Observer2 callback) throws CloneNotSupportedException {
			super(callback);
		}

		@Override
		protected void buildRequestBody() {
			Gson mapper = new Gson();
			final List results = new ArrayList();

			gameResults.forEachResult(new ApplicationData.GameResults.GameResultVisitor()
			{
				@Override
				public void accept(MultiChoiceGameResult result) {

					// Undefined-type results count only with a positive high score; each is sent
					// as its list ID and high score.
					if (result.getGameType() == GameType.QuickQuizes || (result.getGameType() == GameType.Undefined && result.HighScore > 0)) {
						QuickQuizResult quickQuizResult = new QuickQuizResult(result
								.getListID(), result.HighScore);
						results.add(quickQuizResult);
					}
				}
			});
			requestBody = mapper.toJson(results);
		}

		@Override
		protected void buildUpdateBody() {
			Gson mapper = new Gson();
			updateBody = mapper.toJson(new ArrayList<>(ApplicationData.getInstance().getUserDetails().getHighScoreUpdateList().values()));
		}

		@Override
		protected void setUrl() {
			url =  AppConfig.mwGameServiceBaseUrl + "/FetchAndSaveQQResult";
		}

		@Override
		protected void onResponseData (Object loadedData, boolean sameUser)
		{
			// A server score replaces the local high score only when higher: server 80 over local
			// 65 gives 80, while server 50 leaves 65. Negative list IDs are looked up as personal
			// games, others as quick quizzes.
			if (loadedData instanceof ArrayList && sameUser) {
				for (QuickQuizResult result : quickQuizResults) {
					
					MultiChoiceGameResult gameResult =
							gameResults.getGameResult(result.ListID, result.ListID < 0 ? GameType.Personal : GameType.QuickQuizes, true);
					if (gameResult != null) {
						if (result.Score > gameResult.HighScore) {
							gameResult.HighScore = result.Score;
						}
					}
				}
				ApplicationData.getInstance().getUserDetails().clearHighScoreList();
			}
			
			ApplicationData.getInstance().getUserDetails().setFirstQuickQuizResultUpdateDone(true);
		}

		@Override
		public Object load(String data) {
			Gson mapper = new Gson();
			try {
				if (Utilities.isNullOrEmpty(data) || data.equals("[]")) {
					quickQuizResults = new ArrayList<>();
				}
				else {
					Type listType = new TypeToken<List<QuickQuizResult>>() {
					}.getType();

					quickQuizResults = mapper.fromJson(data, listType);

				}
			}
			catch (Exception e) {
				error = e;
				AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
				Log.e("GameSynch", Utilities.stackTraceString(e));
			}
			return quickQuizResults;
		}
		@Override
		protected void buildRequest () {
			super.buildRequest();
			Gson mapper = new Gson();
			try {
				// Read at request time. After the first quick-quiz upload only the pending high
				// scores are sent; before it, the full set built from all results is sent.
				quickQuizUpdateDone = ApplicationData.getInstance().getUserDetails().isFirstQuickQuizResultUpdateDone();
				request = new RequestData(url, headers, authHeaders, new StringEntity(quickQuizUpdateDone ? updateBody : requestBody));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

}
