/*
 * Carries a pending SearchTask across an interstitial ad: while the ad shows it reports the
 * activity's paused flag, and on any ad result it reruns the task's search with showAd false and
 * drops one loading level.
 */
package com.elmerel.dictionary.activities;

import android.util.Log;

import com.elmerel.common.modules.InterstitialAdManager;

class AdClosedListener implements InterstitialAdManager.InterstitialListener
{
    final SearchTask task;

    AdClosedListener(SearchTask task)
    {
        this.task = task;
    }

    @Override
    public void onAdOpened()
    {
    }

    @Override
    public boolean isActivityPaused()
    {
        return task.activity.isPaused;
    }

    @Override
    public void onAdResult(InterstitialAdManager.AdStatus status)
    {
        Log.d(task.activity.logTag, "onAdClosed4");
        task.activity.searchInternal(task.query, task.fromCaller, task.countSearch, false, task.extra);
        task.activity.setLoading(false);
    }
}
