/*
 * Reads the list-type table once from an asset JSON file into a static cache. The cache maps a
 * type key, such as "system", to a ListTypeModel holding its ListType names and category names.
 * The index helpers turn a list type string into a position, which is used to pick category names
 * and to group lists. updateLockStates sets isLocked on each metadata model: by score progression
 * for Spanish vocabulary, and by owned purchases otherwise.
 */
package com.elmerel.common.modules;

import android.content.Context;

import app.R;
import app.config.AppConfig;
import app.config.GameType;
import app.purchase.PremiumController;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.Language;
import com.elmerel.common.models.ListTypeModel;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.utilities.GsonAdapterRegistry;
import com.elmerel.common.utilities.Utilities;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LevelNames {
	/**
	 * Filled by the first call to loadListTypes and never reloaded afterwards.
	 */
	private static Map<String, ListTypeModel> listTypesCache;
	public static String listTypesPath = "OfflineLists/ListTypes.txt";

	public static String getCategoryName(Context context, String listType, String pListType) {
		// An unknown key makes get return null and the call throw NullPointerException; an index
		// of -1 throws ArrayIndexOutOfBoundsException.
		return loadListTypes().get(pListType).getSetCategory()[indexOfListType(listType, pListType)];
	}
	
	
	/**
	 * Replaces every occurrence, not only a trailing one: removeSuffix("system3", "system") gives
	 * "3".
	 */
	public static String removeSuffix(String str, String suffix) {
		return str.replace(suffix, "");
	}

	/**
	 * Resolution order: an exact match in the table returns its index; otherwise the type name is
	 * stripped and the rest parsed as a 1-based number, so "system3" gives 2. A null or empty
	 * value returns -1, and text that does not parse as a number returns 0.
	 */
	public static int indexOfListType(String pListType, String type) {
		try {
			String[] rawListTypes = loadListTypes().get(type).ListType;
			for (int i = 0; i < rawListTypes.length; i++) {
				String listType = rawListTypes[i];
				if (listType.equals(pListType))
					return i;
			}
			if ((pListType != null) && !pListType.equals(""))
				return Integer.parseInt(removeSuffix(pListType, type)) - 1;

			return -1;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String getListTypeAt(int index, String type) {
		String[] listType = loadListTypes().get(type).ListType;
		// There is no bounds check, so an index outside the ListType array throws.
		return listType[index];
	}

	public static String getLocalizedCategory(Context pContext, String pListType, String type) {
		String category = getCategoryName(pContext, pListType, type);
		return pContext.getString(R.string.category_format, category);
	}
	
	public static Map<String, ListTypeModel> loadListTypes() {
		if (listTypesCache == null) {
			InputStream is = Utilities.readAssetStream(listTypesPath, BritannicaAppliction.getInstance());
			String contents = Utilities.readStream(is);
			try {
				// The stream is closed once its contents are read; a failure to close is only
				// printed.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			listTypesCache = GsonAdapterRegistry.getGson().fromJson(contents, new TypeToken<Map<String, ListTypeModel>>(){}.getType());
		}
		return listTypesCache;
		
	}
	
	public static boolean updateLockStates(List<WordListsMetaDataModel> pMetaDataModels, GameType pType, boolean pAllowPremium) {
		// For Spanish vocabulary, the method returns false without changing any model in two
		// cases: the user is logged in but the first vocabulary result update is not done, or the
		// user is logged out but that update is done.
		if (AppConfig.localLanguage == Language.Spanish && pType == GameType.Vocabulary) {
			if (ApplicationData.getInstance().getUserDetails().isLoggedInUser() && ! ApplicationData.getInstance().getUserDetails().isFirstVocabularyResultUpdateDone()) {
				return false;
			}
			if (!ApplicationData.getInstance().getUserDetails().isLoggedInUser() && ApplicationData.getInstance().getUserDetails().isFirstVocabularyResultUpdateDone()) {
				return false;
			}
			// One bucket is created for each entry of the "system" ListType array.
			ArrayList<WordListsMetaDataModel>[] sets = (ArrayList<WordListsMetaDataModel>[]) Array.newInstance(new ArrayList<WordListsMetaDataModel>().getClass(), loadListTypes().get("system").ListType.length);
			
			for (int i = 0; i < sets.length; i++) {
				sets[i] = new ArrayList<WordListsMetaDataModel>();
			}
			
			for (WordListsMetaDataModel model : pMetaDataModels) {
				if (!model.isLearnWordsList()) continue;
				// Only learn-word lists are grouped. A type that resolves to -1, or to a value
				// past the bucket count, throws ArrayIndexOutOfBoundsException.
				sets[indexOfListType(model.type, "system")].add(model);
			}
			
			for (ArrayList<WordListsMetaDataModel> list: sets) {
				if (AppConfig.localLanguage == Language.Spanish && pType == GameType.Vocabulary) {
					// Sorted by WordListsMetaDataModel's natural ordering before the progression
					// walk.
					Collections.sort(list);
					
					// a list stays open while the previous one reached the threshold or it was unlocked before
					boolean prevGreat = true;
					for (WordListsMetaDataModel model : list) {
						// The first list in each bucket is always open because prevGreat starts
						// true, and the saved game result is only looked up when prevGreat is
						// false.
						model.isLocked = !(prevGreat || ApplicationData.getInstance().GamesResults.getGameResultForList(model, false).isUnlocked );
						// Integer percentage correct is compared with AppConfig.defaultPageSize. 8
						// of 10 gives 80. A size of 0 counts as not reached.
						prevGreat = model.size != 0 && model.TotalCorrectAnswer * 100/model.size >= AppConfig.defaultPageSize;
					}
				}
			}
		} else {
			for (final WordListsMetaDataModel model : pMetaDataModels) {
				// A list is locked only when it is paid and no owned SKU equals its package SKU
				// (prefix plus ID) or the premium SKU; pAllowPremium is passed on to the purchase
				// check.
				model.isLocked = model.isPaidList && !InAppPurchaseHelper.getInstance().hasOwnedSku(new InAppPurchaseHelper.SkuMatcher() {
					@Override
					public boolean matches(String pSku) {
						return pSku.equals(AppConfig.listPackagePrefix + model.ID) || pSku.equals(PremiumController.premiumSku);
					}
				}, pAllowPremium);
			}
		}
		
		// True means lock states were applied.
		return true;
	}
	
}
