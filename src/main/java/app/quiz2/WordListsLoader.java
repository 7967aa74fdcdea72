/*
 * Loads word lists for a WordListsView host: the user's personal lists through a "user" loader and
 * system lists through a kind-specific loader. Completed user loads end in host.onLoadFinished and
 * system loads in host.onDataChanged. lockingDisabled and autoLoad decide which kinds are loaded
 * or retried. A failed load sets failed, queues retryRunnable and shows an error dialog. Static
 * helpers open or unlock a list, with coins, and start games. Subclasses override loadSystemLists,
 * registerCallback, getErrorMessage and updateLockStatus.
 */
package app.quiz2;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import app.config.AppConfig;
import app.config.GameType;
import app.config.NavigationTarget;
import app.contracts.Observable2;
import app.contracts.Observer2;
import app.dialogs.MessageDialog;
import app.dialogs.SingleMessageDialog;
import app.purchase.PremiumController;
import app.quiz.view.ListHost;
import app.quiz.view.QuizCallback;
import app.quiz.view.WordListsView;
import app.R;
import com.elmerel.common.activities.LoginDialogActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.Language;
import com.elmerel.common.models.MultiChoiceGameResult;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.GameSyncManager;
import com.elmerel.common.modules.InAppPurchaseHelper;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.modules.TrackedClickListener;
import com.elmerel.common.modules.WordListFactory;
import com.elmerel.common.utilities.Utilities;
import com.weltevex.activities.MyZoneActivity;
import com.weltevex.activities.WordListMetaDataActivity;

import java.util.ArrayList;
import java.util.List;

public class WordListsLoader extends ActivityHelper implements QuizCallback {
	public Context context;
	protected WordListsView host;
	 
	
	/**
	 * retryCount rises by one for each load attempt made by retryRunnable or refresh, and drops
	 * back to 0 on each failure.
	 */
	public int retryCount = 0;
	/**
	 * This flag is only ever OR-ed here. Once any load reports isEmpty it stays true, and later
	 * loads skip updateTotalCorrect.
	 */
	public boolean usedCache = false;
	/**
	 * lists holds the user's lists. wordLists below holds the system lists.
	 */
	public List<WordListsMetaDataModel> lists;
	
	public List<WordListsMetaDataModel> wordLists;
	protected Observable2 userListsTask;
	protected Observable2 systemListsTask;
	private boolean lockingDisabled;
	private boolean autoLoad;
	
	private boolean loginRequired;
	/**
	 * Number of host callbacks one load brings: one for the user lists and one for the system
	 * lists, each only when that kind is loaded.
	 */
	public int expectedResults;
	/**
	 * Set when the last user or system load failed and is being retried; cleared by the next
	 * completed load.
	 */
	public boolean failed = false;
 
	/**
	 * User lists reload only when lockingDisabled is true. System lists reload only when autoLoad
	 * is set and the offline game service is off. Each branch that runs adds one to retryCount.
	 */
	Runnable retryRunnable = new Runnable() {

		@Override
		public void run() {
			if (lockingDisabled) {
				retryCount++;
				WordListsLoader.this.loadUserLists();
			}
			if (autoLoad && !AppConfig.isOfflineGameService) {
				retryCount++;
				loadSystemLists();
			}
		}
	};

	Observer2 userListsCallback = new Observer2() {
		@Override
		public void onUpdate(Observable2 caller) {
			// A task still loading when it notifies is handled as a failed load.
			if (userListsTask.isLoading()) {
				failed = true;
				retryCount = 0;
				// retryRunnable is handed to Utilities.addPendingRunnable rather than run here.
				Utilities.addPendingRunnable(retryRunnable);   
				SingleMessageDialog.showMessage(context, context.getString(R.string.LOAD_ERROR_MESSAGE), true);
				
				return;
			}
			failed = false;
			// An isEmpty result marks the data as coming from cache.
			usedCache |= userListsTask.isEmpty();
			Object result = userListsTask.getData();
			// A result that is not a List leaves the previous lists in place.
			if (result instanceof List<?>)
				lists = (List<WordListsMetaDataModel>) result;
			onListsLoaded(usedCache);
		}
	};
	Observer2 systemListsCallback = new Observer2() {
		@Override
		public void onUpdate(Observable2 caller) {
			if (systemListsTask.isLoading()) {
				failed = true;
				retryCount = 0;
				Utilities.addPendingRunnable(retryRunnable);   		
				SingleMessageDialog.showMessage(context, getErrorMessage(), false);
				return;
			}
			failed = false;
			usedCache |= systemListsTask.isEmpty();
			Object result = systemListsTask.getData();
			if (result instanceof List<?>)
				wordLists = (List<WordListsMetaDataModel>) result;

			
			// Totals are recomputed only when no load so far has used the cache.
			if (!usedCache && wordLists != null)
				updateTotalCorrect(wordLists);
			
			// The host is notified even when wordLists is still null.
			host.onDataChanged();
		}
	};  

	
	public WordListsLoader(WordListsView host, boolean lockingDisabled,
			boolean autoLoad, Context context, boolean loginRequired) {
		this.host = host;
		// lists starts empty, so a logged-out loadUserLists adds the default lists on its first
		// call.
		lists = new ArrayList<WordListsMetaDataModel>();

		this.lockingDisabled = lockingDisabled;

		this.autoLoad = autoLoad;
		// For example, the flags (false, true) give 1 and (true, true) give 2.
		expectedResults = (lockingDisabled ? 1 : 0) + (autoLoad ? 1 : 0);
		this.context = context;
		this.loginRequired = loginRequired;

	}
	public static void openList(WordListsMetaDataModel list, Context context, ListHost host) {
		// Header rows are not lists and are ignored.
		if (list.isHeader)
			return;

		// The list's size is recorded as its total game items before any branch below runs.
		updateGameItemCount(list.ID, list.size, list);
        
		// These three types match the default lists built in addDefaultLists.
		boolean privateList = list.type.equals("user") || list.type.equals("lookups") 
			                || list.type.equals("problem"); 
		
		// A private list opened while logged out opens the login dialog. A private list that is
		// empty while logged in falls through to the no-words toast. A non-empty list, when logged
		// in if it is private, is selected in the matching view.
		if (privateList && (list.size == 0 || !ApplicationData.getInstance().getUserDetails()
				.isLoggedInUser())) {
			if (!ApplicationData.getInstance().getUserDetails().isLoggedInUser()) {
				context.startActivity(new Intent(context, LoginDialogActivity.class));
				return;
			}
			if (list.size != 0)
				return;
		} else if (list.size != 0) {
			// The static view fields used here must be set, or selectWordList is called on null.
			if(list.isPrivateList())
				MyZoneActivity.activeWordListView.selectWordList(list);  
			else
				WordListMetaDataActivity.getLastWordListView().selectWordList(list);
			return;
		}
		Toast.makeText(context, context.getString(R.string.NO_WORDS_MESSAGE),
				Toast.LENGTH_SHORT).show();
	}
	public static void updateGameItemCount(int listId, int total,
			WordListsMetaDataModel list) {
		ApplicationData.getInstance().GamesResults
				.getGameResult(list.ID, GameType.getGameType(list), true).TotalGameItems = total;

	}

	public static void unlockList(
			final WordListsMetaDataModel list, final Context context,
			final ListHost host) {

		// If the balance is below the configured cost, only the buy-coins dialog appears and
		// nothing is spent.
		if (DataRefresher.getInstance().getBalance() < BritannicaAppliction
				.getInstance().serverSettings.Config_coins_to_unlock_list) {
			showBuyCoinsDialog(context, list);

			return;
		}

		// The coins are taken before the list is marked unlocked. For example, a balance of 50
		// with a cost of 30 leaves 20.
		DataRefresher.getInstance().addCurrencyDelta(
				-BritannicaAppliction.getInstance().serverSettings.Config_coins_to_unlock_list);
		// The unlock is written to both the user's list-update model and the game result, and both
		// are saved before any sync.
		ApplicationData.getInstance().getUserDetails()
				.getListUpdateModel(list).isUnlocked = true;
		ApplicationData.getInstance().GamesResults.getGameResultForList(list, true).isUnlocked = true;
		ApplicationData.getInstance().getUserDetails().saveListUpdateList();
		ApplicationData.getInstance().GamesResults.saveResults();
		if (ApplicationData.getInstance().getUserDetails().isLoggedInUser())
			GameSyncManager.getInstance().syncVocabulary(null);

		// The list is opened only after it is marked unlocked and saved.
		openList(list, context, host);
		AnalyticsTracker.sendEvent("Vocabulary Builder", "PurchasedLockedList",
				list.type+"_"+list.category_order);
	}

	private static void showBuyCoinsDialog(final Context context,
			final WordListsMetaDataModel list) {
		MessageDialog.ButtonAction buyButton = new MessageDialog.ButtonAction(  
				new TrackedClickListener() {
					@Override
					public void performAction(View view) {
						// Buying plays a sound, then opens the currency purchase screen with the
						// previous screen's name as an extra.
						Utilities.playRawSound(context, "imagegame_next", false,null);

						Intent i = new Intent();
						i.putExtra("EXTRA_PREVIOUS_SCREEN",
								WordListMetaDataActivity.class.getSimpleName()); 
								IntentNavigator.startActivityWithIntent(NavigationTarget.PurchaseCurrencyActivity, context, i);						
					}
					@Override
					public String getEventName(View view) {
						return "BuyCoinsDialogBuyClicked";
					}
					@Override
					public String getEventCategory(View view) {
						return "Vocabulary Builder";
					}
					@Override
					public String getEventLabel(View view) {						 
						return list.type+"_"+list.category_order;
					}
					@Override
					public int getEventValue(View view) {
						// Both dialog buttons report the current coin balance as the event value.
						return DataRefresher.getInstance().getBalance();
					}
				}, context.getString(R.string.BUY_COINS),false, true);
		MessageDialog.ButtonAction cancelButton = new MessageDialog.ButtonAction(
				new TrackedClickListener() {

					@Override
					public String getEventName(View view) {
						return "BuyCoinsDialogCancelClicked";
					}

					@Override
					public String getEventCategory(View view) {
						return "Vocabulary Builder";
					}

					@Override
					public String getEventLabel(View view) {
						return list.type+"_"+list.category_order;
					}

					@Override
					public void performAction(View view) { 
					}
					@Override
					public int getEventValue(View view) {
						return DataRefresher.getInstance().getBalance();
					}
				}, context.getString(R.string.CANCEL));
		// The sound plays before the dialog is shown.
		Utilities.playRawSound(context, "imagegame_dialog", false,null);
		Utilities.showMessageDialog(context, context.getString(R.string.BUY_COINS_TITLE),
				context.getString(R.string.BUY_COINS_MESSAGE), true,
				new MessageDialog.ButtonAction[]{buyButton, cancelButton});

	}
  	public static boolean startGame(Context caller, int listId, String type, NavigationTarget nextPageId, boolean setAsRoot) {
		// Both start helpers delegate to the same navigator call. This one passes a null intent.
		return IntentNavigator.navigateWithListener(nextPageId, caller, null, type, listId, setAsRoot, null);
	}
  	public static boolean startGameWithIntent(Context caller, int listId, String type, NavigationTarget nextPageId, boolean setAsRoot, Intent targetIntent) {
  		return IntentNavigator.navigateWithListener(nextPageId, caller, targetIntent, type, listId, setAsRoot, null);
  	}
	
    /**
     * Builds three local lists of types user, problem and lookups. They are shown to logged-out
     * users in place of server data.
     */
    private void addDefaultLists() { 
		WordListsMetaDataModel myWords = new WordListsMetaDataModel();
		myWords.icon = AppConfig.myWordsFontName;
		myWords.type = "user";
		myWords.category_name = myWords.description = AppConfig.myWordsListDescription;
		myWords.setName(context, R.string.MY_WORDS_NAME);

		WordListsMetaDataModel myMistakes = new WordListsMetaDataModel();
		myMistakes.icon = AppConfig.myMistakesFontName;
		myMistakes.type = "problem";
		myMistakes.category_name = myMistakes.description = AppConfig.myMistakesListDescription;
		myMistakes.setName(context, R.string.MY_MISTAKES_NAME);

		WordListsMetaDataModel myLookups = new WordListsMetaDataModel();
		myLookups.icon = AppConfig.myLookupsFontName;
		myLookups.type = "lookups";
		myLookups.category_name = myLookups.description = AppConfig.myLookupsListDescription;
		myLookups.setName(context, R.string.MY_LOOKUPS_NAME);

		lists.add(myWords);
		lists.add(myMistakes);
		lists.add(myLookups);
	}

	private void onListsLoaded(boolean usedCache) {
		// The parameter shadows the field, and the caller passes the field's value.
		if (lists != null && !usedCache) {
			updateTotalCorrect(lists);
		}

		// Only the network path ends in onLoadFinished. The logged-out path calls
		// host.onListsLoaded instead.
		host.onLoadFinished();
	}
	protected String getErrorMessage() {
		return context.getString(R.string.DEFAULT_ERROR_MESSAGE);
	}
	public ArrayList<Runnable> getRetryTasks() {
		ArrayList<Runnable> tasks = new ArrayList<Runnable>();
		tasks.add(retryRunnable);
		return tasks;
	}

	protected void loadUserLists() {
		if (!ApplicationData.getInstance().getUserDetails().isLoggedInUser()) {

			// Defaults are added only when the list is empty, so repeated calls do not add them
			// twice.
			if (lists == null || lists.size() == 0)
				addDefaultLists();

			host.onListsLoaded(lists); 
			return;
		}
		// The callback's hashCode serves as the loader id, as it does for the system loader.
		userListsTask = WordListFactory.createListLoader(userListsCallback,userListsCallback.hashCode(), "user",context);
		userListsTask.execute();
	}

	protected void loadSystemLists() {
		// Without a saved level preference, nothing is fetched and the host shows its content.
		if (!SharedPrefsHelper.contains(host.getLevelPreferenceKey())) {
			host.showContent();
			return;
		}
		systemListsTask = WordListFactory.createListLoader(systemListsCallback,systemListsCallback.hashCode(), "system",context);
		systemListsTask.execute();
	}
	/**
	 * Subclasses swap in a different sync. GrammarWordListsLoader uses the quick-quiz sync.
	 */
	protected void registerCallback(Observer2 callback) {
		GameSyncManager.getInstance().syncVocabulary(callback ); 
	}
	protected void updateTotalCorrect(List<WordListsMetaDataModel> wordLists) {
		// For each list, the game result is initialised, its total correct answers are copied onto
		// the list model, and then the result's per-item results are cleared. Null results are
		// skipped.
		for (WordListsMetaDataModel item : wordLists) {
			MultiChoiceGameResult result = ApplicationData.getInstance().GamesResults
					.getGameResult(item.ID, GameType.getGameType(item), true);
			if (result != null) {
				result.initDictionaryResult();
				item.TotalCorrectAnswer = result.GetTotalCorrectAnswers();
				result.lstItemsResult.clear();
			}

		}

	}
	public void updateLockStatus(List<WordListsMetaDataModel> wordLists) {
		// When locking is disabled, every list keeps its current isLocked value.
		if(lockingDisabled)
			return;						
																
		if (AppConfig.localLanguage == Language.Spanish) {
			// a list stays open when the previous list was passed or it was unlocked
			boolean isPreviousDone = true; 
			for (WordListsMetaDataModel item : wordLists) {

				item.isLocked = !isPreviousDone && !ApplicationData
						.getInstance().GamesResults.getGameResultForList(item, false).isUnlocked;
				// For example, size 20 with 15 correct gives 75 percent, and the next list stays
				// open if 75 is at least AppConfig.defaultPageSize. The first list is never
				// locked, and a list of size 0 counts as 0 percent.
				int percent = item.size == 0 ? 0 : (item.TotalCorrectAnswer * 100 / item.size);
				isPreviousDone = percent >= AppConfig.defaultPageSize;
			}
		} else {
			for (final WordListsMetaDataModel item : wordLists) {
				
				
				// The matcher accepts either this list's own SKU, the prefix plus the list ID (so
				// ID 7 gives the prefix followed by 7), or the premium SKU.
				InAppPurchaseHelper.SkuMatcher skuMatcher =  new InAppPurchaseHelper.SkuMatcher() {
					
					@Override
					public boolean matches(String sku) {
						return (sku.equals(AppConfig.listPackagePrefix + item.ID)) || sku.equals(PremiumController.premiumSku);
					}
				};

				// Only paid lists can lock, and owning either matching SKU keeps them open.
				item.isLocked = item.isPaidList && !InAppPurchaseHelper
						.getInstance().hasOwnedSku(skuMatcher, true);
			}
		}
	}

	public void refresh() {
		// In offline-game-service mode, system lists load only after a sync finishes. Because
		// retryRunnable skips system lists in that mode, this is the only path that loads them.
		if (autoLoad && AppConfig.isOfflineGameService) {
			retryCount++;
			if (loginRequired&&ApplicationData.getInstance().getUserDetails()
					.isLoggedInUser()) 
				registerCallback(new Observer2() {
					@Override
					public void onUpdate(Observable2 caller) {
						loginRequired = false;
						loadSystemLists();
					}
				
				});
				else {
				// new Handler() binds to the calling thread's Looper, so refresh must run on a
				// thread that has one. The sync's completion is then posted back to that thread.
				final Handler handler = new Handler();
		 
				((GameSyncManager) GameSyncManager.getInstance()).runSync(false,
					
					new Runnable() {
						@Override
						public void run() {
							handler.post(new Runnable() {
								@Override
								public void run() {
									loadSystemLists();
								}
							});
						}
					}, false); 
			}
		}
		// This runs on every refresh. Outside offline mode it loads the system lists directly, and
		// the user lists when lockingDisabled is true.
		retryRunnable.run();
	}  
  

	public void reload() { 
		// reload behaves exactly like refresh.
		refresh(); 
	}
	  
	
}
