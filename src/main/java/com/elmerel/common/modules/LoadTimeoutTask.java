/*
 * Fires when loading takes too long: it records the load as failed and opens the waiter so that
 * the blocked AdLoadTask can go on to show or report.
 */
package com.elmerel.common.modules;

import android.os.ConditionVariable;
import android.util.Log;

import java.util.TimerTask;

class LoadTimeoutTask extends TimerTask {
    final ConditionVariable waiter;
    final AdLoadTask task;

    LoadTimeoutTask(AdLoadTask task, ConditionVariable waiter) {
        this.task = task;
        this.waiter = waiter;
    }
    @Override
    public void run() {
        // Runs on the Timer's own thread. AdLoadTask cancels this task once the waiter opens, so
        // it only acts when the load is late.
        task.manager.loadStatus = InterstitialAdManager.AdStatus.Failed;
        waiter.open();
        Log.d(InterstitialAdManager.TAG, "Timeout loading ad");
    }
}
