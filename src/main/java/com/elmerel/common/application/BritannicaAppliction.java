/*
 * Android Application subclass that publishes itself through a static instance set in its
 * constructor, so getInstance returns null only before the platform has created the app. onCreate
 * runs a fixed startup order: shared preferences first, then the app id and language, then server
 * settings parsed from JSON and handed to ServerSettingsTask. A single TaskExecutor is created on
 * first request and shared through getDataManager.
 */
package com.elmerel.common.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.elmerel.common.models.ServerSettingsDataModel;
import com.elmerel.common.modules.ServerSettingsTask;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.modules.TaskExecutor;
import com.elmerel.common.utilities.Utilities;

import app.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class BritannicaAppliction extends Application {
    /**
     * Captured once, when the class is initialized.
     */
    static final long startTime = System.currentTimeMillis();

    private static BritannicaAppliction instance = null;

    private Activity currentActivity;

    public BritannicaAppliction() {
        instance = this;
    }

    public static BritannicaAppliction getInstance() {
        return instance;
    }

    public ServerSettingsDataModel serverSettings;
    public Point displaySize = null;

    private void initialize() {
    }

    public void logMessage(String message) {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install needs the base context attached, so it must follow
        // super.attachBaseContext.
        MultiDex.install(this);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("RUN_MODE", "release mode");

        logMessage("app on create");

        // Preferences must be initialized before anything below reads SharedPrefsHelper.
        SharedPrefsHelper.init(getApplicationContext().getSharedPreferences("LOGIN_DATA", Context.MODE_PRIVATE));

        Utilities.ensureAppGuid();

        Utilities.updateLanguage(this);
        String settingsJsonBackup = getString(R.string.default_preferences);
        // The bundled resource string is passed as the fallback for the saved preference value.
        String settingsJson = SharedPrefsHelper.getStringOrDefault(
                "PREF_DEFAULT_PREFERENCES", settingsJsonBackup);

        try {
            List<ServerSettingsDataModel> settings = (List<ServerSettingsDataModel>) new Gson().fromJson(
                    settingsJson, new com.google.gson.reflect.TypeToken<ArrayList<ServerSettingsDataModel>>() {
                    }.getType());
            ServerSettingsTask.saveServerSettings(settings);
        } catch (Exception ex) {
            // A parse or save failure is only printed, so startup continues and saveServerSettings
            // is skipped for that run.
            ex.printStackTrace();
        }

        initialize();

        logMessage("app on create after set serever settings");

    }

    private static TaskExecutor dataManager;

    /**
     * Synchronized so two threads making the first call cannot create two executors.
     */
    public synchronized static TaskExecutor getDataManager() {
        if (dataManager == null) {
            dataManager = new TaskExecutor(true);
        }
        return dataManager;
    }
}
