package com.elmerel.common.modules;

import android.os.ConditionVariable;

import com.elmerel.common.application.BritannicaAppliction;

import java.util.Timer;

/**
 * Runs on the task queue thread. It waits its turn at readyGate, loads or reuses an ad, then posts
 * ShowAdTask to the main looper.
 */
class AdLoadTask implements Runnable {
    final InterstitialAdManager manager;
    final long startedAtMillis;
    final long minDurationMillis;
    final InterstitialAdManager.InterstitialListener listener;

    AdLoadTask(InterstitialAdManager manager, long startedAtMillis, long minDurationMillis, InterstitialAdManager.InterstitialListener listener) {
        this.manager = manager;
        this.startedAtMillis = startedAtMillis;
        this.minDurationMillis = minDurationMillis;
        this.listener = listener;
    }

    @Override
    public void run() {
        manager.readyGate.block();

        ConditionVariable waiter = new ConditionVariable(false);
        Timer timeoutTimer = new Timer();
        // The setting is in seconds, e.g. 8 gives 8000 ms. On expiry LoadTimeoutTask opens the
        // waiter so block() returns.
        timeoutTimer.schedule(new LoadTimeoutTask(this, waiter), BritannicaAppliction.getInstance().serverSettings.Stop_asking_for_interstitial_after_x_seconds_timeout * 1000);

        // Although this task appears synchronous, it is actually asynchronous, as it is
        // queued to be run by another thread, and more specifically on the main thread.
        // So a waiter is passed to be opened when loading ends.
        manager.loadAd(waiter);

        // we need to block this thread, in case the cache does not have
        // a valid ad.
        waiter.block();

        timeoutTimer.cancel();
        // Held closed until notifyResult runs, so the next queued request waits for this one's
        // outcome.
        manager.readyGate.close();

        // E.g. with delay 3000 and a 1200 ms load, the show comes after 1800 ms; with a 4000 ms
        // load it comes at once.
        long diff = System.currentTimeMillis() - startedAtMillis;
        if (diff > minDurationMillis) {
            diff = 0;
        } else {
            // we need to show ads only after particular time has elapsed
            diff = minDurationMillis - diff;
        }

        manager.postDelayed2(new ShowAdTask(this), diff);
    }
}
