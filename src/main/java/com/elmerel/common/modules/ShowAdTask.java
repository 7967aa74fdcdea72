/*
 * Runs on the main looper after AdLoadTask's wait and delay, and decides whether to show the
 * cached interstitial or report why not. The checks run in order: activity paused, ads removed,
 * load not ready, then no ad object. Each refusal goes through notifyResult, which reopens
 * readyGate for the next request.
 */
package com.elmerel.common.modules;

import android.util.Log;

import app.config.AppConfig;

import com.elmerel.common.utilities.Utilities;

class ShowAdTask implements Runnable {
    final AdLoadTask task;

    ShowAdTask(AdLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The manager keeps one listener, so the latest request to reach this point receives the
        // results.
        task.manager.listener = task.listener;

        boolean cancelled = task.manager.listener.isActivityPaused();
        task.manager.isLoaded();
        if (cancelled) {
            task.manager.notifyResult(InterstitialAdManager.AdStatus.FailedDueToActivityPause);
        } else if (!Utilities.isFreeUser()) {
            task.manager.notifyResult(InterstitialAdManager.AdStatus.ShouldNotShowAds);
        } else if (!task.manager.adReady){
            Log.d(InterstitialAdManager.TAG, "if (!loadStaus) " + String.valueOf(task.manager.loadStatus));
            task.manager.notifyResult(task.manager.loadStatus);
            task.manager.adReady = false;
        } else if (task.manager.interstitialAd == null) {
            Log.d(InterstitialAdManager.TAG, "The interstitial ad wasn't ready yet.");
            task.manager.notifyResult(InterstitialAdManager.AdStatus.Failed);
        } else {
            task.manager.interstitialAd.show(task.manager.activity);
            // Records the show in the translations-for-ad counter preference by setting it to 1.
            SharedPrefsHelper.putInt(AppConfig.numOfTranslationsForAdPrefKey, 1);
        }
    }
}
