/*
 * Keeps the app-wide mutable state in a lazily created singleton. saveState writes the whole
 * instance as JSON into private shared preferences, and getInstance reads it back on a later run.
 * getInstance first runs the version check, then restores that JSON only when no upgrade was
 * detected, cache loading is still enabled and a saved string exists; otherwise it builds a
 * default instance. Some data is stored under its own preference keys instead: the recent
 * translation IDs, the word list metadata, and the multi-choice game results held by the nested
 * GameResults.
 */
package com.elmerel.common.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.LastSearches;
import com.elmerel.common.models.ListUpdateModel;
import com.elmerel.common.models.MultiChoiceGameResult;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.UserDetails;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.utilities.GsonAdapterRegistry;
import com.elmerel.common.utilities.Utilities;
import app.config.GameType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationData {
	private static final String PREF_APPLICATION_STATE = "PREF_APPLICATION_STATE";;
	private static final String application_state_key = "application_state_key";
	
	/**
	 * Set when no version code has been stored yet; the same run normally also sets the upgrade
	 * flag, because any installed version code is greater than the default of -1.
	 */
	private static boolean _IsFirstRunEver = false;
	private static boolean _IsFirstRunAfterUpgrade = false;

	/**
	 * Cleared by createDefault and by the non-restoring branch of getInstance; once it is false,
	 * getInstance erases any saved state string it found.
	 */
	public static boolean bLoadStateFromCache = true;
			
	private static ApplicationData instance = null;

	public ConcurrentHashMap<Integer, QuizListItemsModel> CurrentQuizListItemsModel = new ConcurrentHashMap<Integer, QuizListItemsModel>();
	public ConcurrentHashMap<Integer, ListUpdateModel> NonUpdatedGameResults;
	private List<WordListsMetaDataModel> _privateListsMetaData;
	private UserDetails UserDetails;
	public GameResults GamesResults;
	public LastSearches LastSearches;
	public String currentDictionrySearch;
	public boolean appIsOpenedByLink = false;
	public boolean isRestarting = false;
	public boolean _SynchGameResult = false;
	public int lastQuizScore = 0;
	public boolean shouldShowPostRegDialog = false;
	
	private String LOG_TAG;
	
	/**
	 * Lazy cache of the "PreviousTranslationsIDs" preference. saveState nulls it before
	 * serializing, so the list is not written into the application state JSON and is reloaded from
	 * its own key on next use.
	 */
	private ArrayList<Integer> mPreviousTranslations;
	
	
	/**
	 * Ctor.
	 */
	private ApplicationData() {
		// Runs whenever an instance is built, on both the default path and the path where Gson
		// restores an instance through this no-argument constructor.
		DataRefresher.getInstance().start();
	}
	
	/**
	 * Creates an initial default object.
	 */
	private static ApplicationData createDefault() {
		ApplicationData instance = new ApplicationData();
		// Marks that cached state was not used, so getInstance will clear any stale saved JSON.
		bLoadStateFromCache = false;
		
		// Takes the logged-in user's details if the login helper has any; otherwise starts with
		// empty details, so getUserDetails does not return null on a fresh instance.
		instance.UserDetails = LoginHelper.getLoggedInDetails();
		if (instance.UserDetails == null) {
			instance.UserDetails = new UserDetails();
		}
		instance.LastSearches = new LastSearches(new ArrayList<>());
		instance.GamesResults = new GameResults();
		return instance;
	}
	
	/**
	 * Uses double-checked locking, so only the first caller pays for the preference read and JSON
	 * parsing.
	 */
	public static ApplicationData getInstance() {
		if (instance == null) 
		{
			synchronized (ApplicationData.class) 
			{
				if (instance == null) 
				{
					// Must run before the restore decision, because it sets the upgrade flag
					// tested just below.
					checkFirstRunOrUpgrade();
					final SharedPreferences sf = BritannicaAppliction.getInstance().getSharedPreferences(PREF_APPLICATION_STATE, Context.MODE_PRIVATE);
					final String jsonObj = sf.getString(application_state_key, "");				
					
					boolean foundSavedState = !jsonObj.equals("");
					
					// After a version upgrade, saved state is never restored; the instance starts
					// fresh instead.
					if (!_IsFirstRunAfterUpgrade && bLoadStateFromCache && foundSavedState) {
						Log.d("ApplicationData", "getInstance1");						
						try {
							instance = GsonAdapterRegistry.getGson().fromJson(jsonObj, ApplicationData.class);
							UserDetails userDetails = instance.UserDetails;
							if (userDetails != null) {
								// Gives restored user details the same didSetToAppUser call that
								// setUserDetails makes for newly assigned ones.
								userDetails.didSetToAppUser();
							}
						} catch (Exception e) {
							// On a parse failure the raw JSON is logged, and createDefault also
							// clears bLoadStateFromCache, so the bad string is erased below.
							AnalyticsTracker.logFatal(BritannicaAppliction.getInstance(), jsonObj);
							instance = createDefault();	
						}											
					} else {
						bLoadStateFromCache = false;
						instance = createDefault();						
						Log.d("ApplicationData", "new " + Boolean.toString(bLoadStateFromCache) +Boolean.toString(foundSavedState));
					}
					
					// Erases saved JSON that was found but not used. For example, after an upgrade
					// the else branch clears the flag, foundSavedState is true, and the key is
					// reset to "".
					if (foundSavedState && !bLoadStateFromCache) {
						Log.d("ApplicationData", "Clear");
						sf.edit().putString(application_state_key, "").commit();
					}
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Tests if this is a first app launch or after an update.
	 */
	private static void checkFirstRunOrUpgrade() {
		// -1 means no version has ever been stored.
		int currentVersionCode = SharedPrefsHelper.getIntOrDefault("CurrentVerison", -1);
		
		if (currentVersionCode == -1) {
			_IsFirstRunEver = true;
		}
		
		try {
			Context context = BritannicaAppliction.getInstance();
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int newVersionCode = pinfo.versionCode;
			
			// Example: stored 41, installed 42 gives an upgrade, and 42 is stored, so the next
			// launch sees equal codes and no upgrade.
			if (newVersionCode  > currentVersionCode) {
				_IsFirstRunAfterUpgrade = true;
				
				SharedPrefsHelper.putInt("CurrentVerison", newVersionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the upgrade flag stays false and the stored version is
			// left unchanged.
			e.printStackTrace();
		}
	}
	
	/**
	 * Works on the live cached list, not a copy. Each ID is moved to the end as the most recent
	 * entry, with no duplicates. The list is then trimmed from the front to 30 entries. Example:
	 * 30 stored IDs plus 2 new ones gives 32, so the two oldest are removed and reported to the
	 * teaser creator. When nothing is trimmed, the creator receives null.
	 */
	public synchronized void addPreviousTranslations(List<Integer> wordIds) {
		List<Integer> wordIdsToRemove = null;
		List<Integer> prevTrans = getPreviousTranslationsView(false);
		for (Integer wordId : wordIds) {
			int idx = prevTrans.indexOf(wordId);
			if (idx != -1) {
				prevTrans.remove(idx);
			}
			prevTrans.add(wordId);
		}
		
		if (prevTrans.size() > 30) {
			wordIdsToRemove = new ArrayList<Integer>();
		}
		
		while (prevTrans.size() > 30) {
			wordIdsToRemove.add(prevTrans.remove(0));
		}

		String json = GsonAdapterRegistry.getGson().toJson(prevTrans);
		SharedPrefsHelper.putString("PreviousTranslationsIDs", json);
		PersonalQuizTeaserCreator.getInstance().onItemsRemoved(BritannicaAppliction.getInstance(), "lookups", wordIdsToRemove);
	}
	
	/**
	 * Returns a copy, so callers can change it without touching the cache.
	 */
	public synchronized List<Integer> getPreviousTranslations() {
		return getPreviousTranslationsView(true);
	}
	
	/**
	 * The first call parses the stored JSON, treating a missing key as an empty list. With
	 * cloneList false the cached list itself is returned, and changes to it alter the cache.
	 */
	public synchronized List<Integer> getPreviousTranslationsView(boolean cloneList) {
		if (mPreviousTranslations == null) {
			Type type = new TypeToken<ArrayList<Integer>>(){}.getType();
			mPreviousTranslations = GsonAdapterRegistry.getGson().fromJson(SharedPrefsHelper.getStringOrDefault("PreviousTranslationsIDs", "[]"), type);
		}
		
		List<Integer> result = mPreviousTranslations;
		if (cloneList) {
			result = (List<Integer>) mPreviousTranslations.clone();
		}
		
		return result;
	}
	
	/**
	 * Linear search that returns the first entry whose type equals the argument. It returns null
	 * when no metadata is available or nothing matches.
	 */
	public WordListsMetaDataModel getListMetaDataByType(String type) {
		List<WordListsMetaDataModel> listsMetaData = getInstance().getListsMetaData();
		if (listsMetaData == null) {
			return null;
		}
		
		for (WordListsMetaDataModel metaData : listsMetaData) {
			if (metaData.type.equals(type)) {
				return metaData;
			}
		}
		
		return null;
	}
	
	public List<WordListsMetaDataModel> getListsMetaData() {
		// Loads lazily from preferences; an empty stored string means there is no metadata, and
		// the field stays null.
		if (_privateListsMetaData == null) {
			String json = SharedPrefsHelper.getString("PREFF_PRIVATE_LISTS_META_DATA");
			if (!json.equals("")) {
				try {
					Gson mapper = new Gson();
					_privateListsMetaData = mapper.fromJson(json, new TypeToken<List<WordListsMetaDataModel>>(){}.getType());
					
					for (WordListsMetaDataModel listMetaData : _privateListsMetaData) {
						// Each deserialized entry gets initData before it is handed out.
						listMetaData.initData();
					}	
				} catch (Exception e) {
					// If parsing fails, the field stays null, so the next call reads preferences
					// again.
					Log.d("[" + LOG_TAG + "][Failed deserilaizing json string to object][json="+json+"]", e.toString());
				}		
			}
		}
		
		return _privateListsMetaData;
	}
	
	public synchronized UserDetails getUserDetails() {
		return UserDetails;
	}
	
	public void resetGameResults() {
		// The stored results are cleared first, so the new GameResults constructor finds an empty
		// string and starts with an empty map.
		SharedPrefsHelper.putString("PREF_USER_MULTI_CHOICE_RESULT", "");
		GamesResults = new GameResults();
	}
	
	public void saveState() {
		// Drops the translation cache before serializing, so that list stays under its own
		// preference key.
		mPreviousTranslations = null;
		String json = GsonAdapterRegistry.getGson().toJson(this);
		Context context = BritannicaAppliction.getInstance();
		context.getSharedPreferences(PREF_APPLICATION_STATE, Context.MODE_PRIVATE)
			.edit().putString(application_state_key, json).commit();
		// After the main state is committed, the adapter registry's state and any pending
		// runnables are saved as well.
		GsonAdapterRegistry.saveState();
		Utilities.savePendingRunnables();
	}
	
	public void setListsMetaData(List<WordListsMetaDataModel> metaData) {
		_privateListsMetaData = metaData;
		// A null list is stored as "", which getListsMetaData reads back as no metadata.
		String json = "";
		if (_privateListsMetaData != null) {
			Gson gson = new Gson();
			json = gson.toJson(_privateListsMetaData);
		} 
			
		SharedPrefsHelper.putString("PREFF_PRIVATE_LISTS_META_DATA", json);
	}
	
	public synchronized void setUserDetails(UserDetails userDetails, boolean clearOldUser) {
		// The old user's authorization is cleared only when the caller asks for it and an old user
		// exists.
		if (UserDetails != null && clearOldUser) {
			UserDetails.ClearAuthorization();
		}
		
		UserDetails = userDetails;
		if (userDetails != null) {
			userDetails.didSetToAppUser();
		}
	}
	
	
	//////////////////////////////////// inner classes /////////////////////////////////
	
	
	public static class GameResults {
		/**
		 * Keys carry the game type in their sign: personal games are stored under non-positive IDs
		 * and all other types under non-negative IDs. See getGameResult.
		 */
		private ConcurrentHashMap<Integer, MultiChoiceGameResult> results;
		
		/**
		 * Loads the stored map, falls back to an empty map on parse failure or type mismatch, then
		 * writes the result straight back with saveResults.
		 */
		public GameResults() {
			ConcurrentHashMap<Integer, MultiChoiceGameResult> userResults = null;
			
			String json = SharedPrefsHelper.getString("PREF_USER_MULTI_CHOICE_RESULT");
			
			if (Utilities.isNullOrEmpty(json)) {
				userResults = new ConcurrentHashMap<Integer, MultiChoiceGameResult>();
			} else {
				Gson jsonMapper = new Gson();
				Type type = new TypeToken<ConcurrentHashMap<Integer, MultiChoiceGameResult>>(){}.getType();
				try {
					userResults = (ConcurrentHashMap<Integer, MultiChoiceGameResult>) jsonMapper.fromJson(json, type);
					Iterator<Map.Entry<Integer, MultiChoiceGameResult>> iterator = userResults.entrySet().iterator();
					Map.Entry<Integer, MultiChoiceGameResult> item = null;
					if (iterator.hasNext()) {
						item = iterator.next();
					}
					
					// Only the first entry is checked; if its value is not a
					// MultiChoiceGameResult, the whole stored map is discarded.
					if (item != null && !(item.getValue() instanceof MultiChoiceGameResult)) {
						// The data is no longer of the intended type.
						userResults = new ConcurrentHashMap<>();
					}
				} catch (Exception e) {
					AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e,
							"Games results json: " + json);
					userResults = new ConcurrentHashMap<>();
				}
			}
			
			results = userResults;
			saveResults();
		}
		
		private GameResultIterator newIterator() {
			Iterator<Map.Entry<Integer,MultiChoiceGameResult>> iterator = results.entrySet().iterator();
			return new GameResultIterator(iterator);
		}
		
		private MultiChoiceGameResult createGameResult(int gameId, GameType gameType) {
			MultiChoiceGameResult result = new MultiChoiceGameResult(gameId, gameType);
			results.put(gameId, result);
			return result;
		}
		
		public synchronized MultiChoiceGameResult getGameResult(int gameId, GameType gameType, boolean create) {
			// Normalizes the sign of the key. Example: personal list 12 is looked up as -12, and a
			// vocabulary game passed as -5 is looked up as 5.
			if ((gameType == GameType.Personal && gameId > 0) ||
				(gameType != GameType.Personal && gameId < 0)) {
				gameId = -gameId;
			}
			
			MultiChoiceGameResult result = results.get(gameId);
			// With create false, a missing result returns null. With create true, a new result is
			// stored under the normalized ID.
			if (result == null && create) {
				result = createGameResult(gameId, gameType);
			}
			
			return result;
		}
		
		public MultiChoiceGameResult getGameResultForList(WordListsMetaDataModel list, boolean create) {
			return getGameResult(list.ID, GameType.getGameType(list), create);
		}
		
		/**
		 * Holds this object's lock for the whole walk, so the visitor runs while other
		 * synchronized GameResults calls wait.
		 */
		public synchronized void forEachResult(GameResultVisitor visitor) {
			for (GameResultIterator it = newIterator(); it.hasNext();) {
				visitor.accept(it.next());
			}
		}
		
		/**
		 * Serializes the whole map each time, replacing the stored JSON.
		 */
		public synchronized void saveResults() {
			Gson jsonMapper = new Gson();
			String json = jsonMapper.toJson(results);
			SharedPrefsHelper.putString("PREF_USER_MULTI_CHOICE_RESULT", json);
		}
		
		/**
		 * Wraps a raw entry iterator and hands out only the entry values, cast to
		 * MultiChoiceGameResult.
		 */
		private static class GameResultIterator {
			Iterator iterator;
			
			private GameResultIterator(Iterator iterator) {
				this.iterator = iterator;
			}
			
			private MultiChoiceGameResult next() {
				return (MultiChoiceGameResult)((Map.Entry)iterator.next()).getValue();
			}
			
			private boolean hasNext() {
				return iterator.hasNext();
			}
		}
		
		interface GameResultVisitor {
			void accept(MultiChoiceGameResult result);
		}
	}
	
}
