/*
 * Wraps one SharedPreferences and a single shared Editor behind static methods; init must run
 * before any get or put. Each put applies its edit asynchronously, and commitEdits writes
 * synchronously. init also compares the stored version with the app's versionCode and, on an
 * upgrade, deletes every key registered through addRemoveAfterUpgrade. That registry is itself
 * stored as a JSON set under its own key.
 */
package com.elmerel.common.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.elmerel.common.application.BritannicaAppliction;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

public class SharedPrefsHelper {
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    public static boolean commitEdits() {
        return editor.commit();
    }

    public static boolean getBoolean(String key) {
        return getBooleanOrDefault(key, false);
    }

    public static boolean getBooleanOrDefault(String key, boolean defValue) {
        boolean result = defValue;

        try {
            result = prefs.getBoolean(key, defValue);
        } catch (Exception e) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
        }

        return result;
    }

    public static int getInt(String key) {
        // The -999 default marks a missing key; the increment helpers below turn any negative
        // value into 0.
        return getIntOrDefault(key, -999);
    }

    /**
     * Unlike the boolean and string getters this one does not catch exceptions, so a key stored
     * with another type throws ClassCastException to the caller.
     */
    public static int getIntOrDefault(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }
    
    public static long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public static String getString(String key) {
        return getStringOrDefault(key, "");
    }

    public static String getStringOrDefault(String key, String defVal) {
        String result = defVal;
        try {
            result = prefs.getString(key, defVal);
        } catch (Exception e) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
        }

        return result;
    }

    /**
     * The argument to incrementIntBy is the default for a missing key, not a step: incrementInt
     * stores 1 for a new key, and incrementIntBy("k", 5) stores 6.
     */
    public static int incrementInt(String key) {
        return incrementIntBy(key, 0);
    }

    public static int incrementIntBy(String key, int defaultVal) {
        int result = getIntOrDefault(key, defaultVal);
        result++;

        putInt(key, result);

        Log.d("SharedPrefsHelper", key + "'=" + result);

        return result;
    }

    public static void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.apply();
    }
    
    public static void putLong(String key, long value) {
        editor.putLong(key, value);
        editor.apply();
    }

    public static void init(SharedPreferences pref) {
        prefs = pref;
        editor = prefs.edit();
        checkVersionUpgrade();
    }

    public static void putString(String key, String value) {
        editor.putString(key, value);
        editor.apply();
    }



    private static Set<String> upgradeRemovals;

    private synchronized static void checkVersionUpgrade(){
        // A missing version reads as -1, so a first launch with a positive versionCode runs the
        // removals; if the package lookup fails, curVer equals prevVer and nothing is removed.
        int prevVer = getIntOrDefault("SharedPreferencesCurrentVerison", -1);
        int curVer = prevVer;
        try {
            Context context = BritannicaAppliction.getInstance();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            curVer = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(curVer > prevVer){
            loadRemoveList();

            // The removals are only queued on the shared editor; the apply inside putInt below
            // saves them together with the new version.
            for(String s : upgradeRemovals){
                editor.remove(s);
            }

            // dispose the list, not needed anymore
            upgradeRemovals = null;
            
            // update version
            putInt("SharedPreferencesCurrentVerison", curVer);
        }
    }

    public static boolean contains(String key) {
        return prefs.contains(key);
    }

    /**
     * Registering is saved at once as JSON; a key that is already present has no effect because
     * the set ignores duplicates.
     */
    public synchronized static void addRemoveAfterUpgrade(String key) {
        loadRemoveList();
        com.google.gson.Gson mapper = new com.google.gson.Gson();
        upgradeRemovals.add(key);

        putString("PreferenceToRemoveAfterUpgarde", mapper.toJson(upgradeRemovals));
    }

    private synchronized static void loadRemoveList(){
        com.google.gson.Gson mapper = new com.google.gson.Gson();
        
        // load up removes
        if(upgradeRemovals == null) {
            // After an upgrade the stored list key has been removed, so this reads "" and a new
            // set is started.
            String upgradeRemovalsSerialized = getString("PreferenceToRemoveAfterUpgarde");
            if(upgradeRemovalsSerialized.equals("")) {
                // The set must exist before addRemoveAfterUpgrade is called, because that call
                // runs loadRemoveList again and would otherwise recurse without end.
                upgradeRemovals = new HashSet<>();
                // the list's own key is removed on upgrade as well
                addRemoveAfterUpgrade("PreferenceToRemoveAfterUpgarde");
            } else {
                Type hashSetType = new com.google.gson.reflect.TypeToken<Set<String>>() {}.getType();
                upgradeRemovals = (Set<String>)mapper.fromJson(upgradeRemovalsSerialized, hashSetType);
            }
        }
    }

	/**
	 * A missing counter reads -999, is raised to 0 and is stored as 1.
	 */
	public static void incrementFavoriteClicks() {
		int val = getInt("favorite_click_counter");
		if(val < 0) {
			val = 0;
		}
		
		val++;
        putInt("favorite_click_counter", val);		
	}

	/**
	 * Same counting rule as the favorite counter: a missing or negative value is stored as 1.
	 */
	public static void incrementReverseTranslateTip() {
		int val = getInt("PREF_SHOW_REVERSE_TRANSLATE_TIP");
		
		if(val < 0) {
			val = 0;
		}
		
		val++;
        putInt("PREF_SHOW_REVERSE_TRANSLATE_TIP", val);
	}
}
