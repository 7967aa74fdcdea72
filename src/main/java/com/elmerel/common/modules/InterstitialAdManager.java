/*
 * Manages Ad Manager interstitials, one manager per Activity, from getInstance until onDestroy
 * removes it. Loads run on the main looper through mainScheduler. A loaded ad is reused while it
 * is younger than Config_minutes_to_cache_ad minutes, and a failed load is retried until three
 * attempts have been made. Showing spans threads: showAdDelayed queues an AdLoadTask, which waits
 * on readyGate, calls loadAd with a waiter and blocks until handleLoadResult or a timeout opens
 * it, then posts a ShowAdTask back here. notifyResult reports the outcome to the listener and
 * reopens readyGate, which each AdLoadTask closes after its load.
 */
package com.elmerel.common.modules;

import android.app.Activity;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.utilities.AdBanner;
import com.elmerel.common.utilities.ImmediateHandler;
import com.elmerel.common.utilities.Utilities;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class InterstitialAdManager implements Observer {
    /**
     * Set when a request is issued and cleared in both load callbacks; while set, further loadAd
     * calls only record their waiter.
     */
    private boolean loading;
    private boolean destroyed;

    /**
     * Written by handleLoadResult and by LoadTimeoutTask. ShowAdTask passes it to the listener
     * when no ad is ready.
     */
    AdStatus loadStatus;
    boolean loadCancelled;
    AdManagerInterstitialAd interstitialAd;
    boolean loadFinished;

    /**
     * Time of the last successful load; the cache-age test in loadAd measures from it.
     */
    private long loadedAtMillis = 0;
    /**
     * Counts attempts in the current round, 1 to 3. It is reset after a success or a non-failure
     * result, and wraps to 0 before the next increment once it reaches 3.
     */
    private int loadAttempt = 0;
    /**
     * Runs AdLoadTask instances off the main thread. They block on condition variables, and
     * blocking the main looper would stall the loads and callbacks they wait for.
     */
    private TaskExecutor taskQueue = new TaskExecutor(false);
    /**
     * Set true on load success and false on load failure. ShowAdTask checks it before it checks
     * interstitialAd itself.
     */
    boolean adReady;

    /**
     * Starts open so that the first AdLoadTask passes without waiting.
     */
    ConditionVariable readyGate = new ConditionVariable(true);
    /**
     * The waiter that the load callbacks open. Retries call loadAd(null), which keeps this field
     * unchanged, so the caller's waiter is opened by whichever attempt ends the round.
     */
    private ConditionVariable loadWaiter;
    /**
     * Set by ShowAdTask from the request being shown, and read by notifyResult and
     * onAdShowedFullScreenContent.
     */
    InterstitialListener listener;
    ImmediateHandler mainScheduler = new ImmediateHandler(Looper.getMainLooper());

    /**
     * Read once, when the manager is constructed, so later changes to server settings do not
     * affect an existing manager.
     */
    private int closeDelayMillis = BritannicaAppliction.getInstance().serverSettings.Config_Ads_Interstital_AlwaysCloseAfterXMiliSec;
    /**
     * Only the very first loadAd call of a manager is delayed by 1000 ms; later calls post with no
     * delay.
     */
    private boolean firstLoad = true;
    private boolean adShown;

    public enum AdStatus {
        Success,
        Failed,
        FailedDueToActivityPause,
        ShouldNotShowAds
    }

    private static HashMap<Activity, InterstitialAdManager> instances;
    static String TAG = "SplashAdProvider";

    Activity activity;

    /**
     * get the instance bound to the given activity
     */
    public synchronized static InterstitialAdManager getInstance(Activity activity) {
        // The map is created lazily and keyed by Activity identity. Synchronization keeps two
        // threads from creating separate managers for the same activity.
        if (instances == null) {
            instances = new HashMap<>();
        }
        if (instances.get(activity) == null) {
            instances.put(activity, new InterstitialAdManager(activity));
        }
        return instances.get(activity);
    }


    private InterstitialAdManager() {
        RemoveAdsManager.getInstance().addObserver(this);
    }

    private InterstitialAdManager(Activity activity) {
        this.activity = activity;
    }

    final void loadAd(final ConditionVariable waiter) {
        postDelayed2(
                new Runnable() {
                    @Override
                    public void run() {

                        // Checked inside the posted runnable, so a purchase made between the call
                        // and the run is still respected.
                        if (!Utilities.isFreeUser()) {
                            handleLoadResult(AdStatus.ShouldNotShowAds, waiter, "ads removed");
                            return;
                        }

                        // The cache window is minutes times 60000 ms. For example, a setting of 30
                        // lets an ad loaded 1,000,000 ms ago be reused, because that is below
                        // 1,800,000 ms.
                        if (interstitialAd != null && System.currentTimeMillis() - loadedAtMillis < BritannicaAppliction.getInstance().serverSettings.Config_minutes_to_cache_ad * 60000L) {
                            // A cached ad whose load has not been marked finished keeps the waiter
                            // for the callbacks; otherwise the waiter is opened at once.
                            if (!loadFinished && waiter != null) {
                                setWaiter(waiter);
                                return;
                            }
                            if (waiter != null)
                                waiter.open();
                            return;
                        }
                        // Only one request is in flight. A call during a load returns without
                        // starting another; that load's callbacks open its waiter.
                        if (waiter != null)
                            setWaiter(waiter);
                        if (loading)
                            return;

                        loading = true;

                        AdBanner.initSdks();

                        // Checked after initSdks and before any request, so an activity destroyed
                        // while the runnable waited does not start a load.
                        if (destroyed)
                            return;

                        // After a round that used all three attempts, the counter starts again at
                        // 1.
                        if (loadAttempt >= 3)
                            loadAttempt = 0;

                        loadAttempt++;
                        Log.d(TAG, "newLoad attempt: " + String.valueOf(loadAttempt));
                        try {
                            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
                            // Uses the activity bound to this manager and the interstitial ad unit
                            // id from server settings; the callbacks below arrive later and finish
                            // the load.
                            AdManagerInterstitialAd.load(activity, BritannicaAppliction.getInstance().serverSettings.Config_google_interstitial_dfp_2022, adRequest,
                                    new AdManagerInterstitialAdLoadCallback() {
                                        @Override
                                        public void onAdLoaded(AdManagerInterstitialAd ad) {
                                            Log.i(TAG, "onAdLoaded");

                                            interstitialAd = ad;
                                            loading = false;

                                            if (loadCancelled)
                                                return;

                                            if (interstitialAd == null)
                                                return;

                                            loadFinished = true;
                                            adReady = true;
                                            loadedAtMillis = System.currentTimeMillis();
                                            // Opens loadWaiter rather than the captured waiter, so
                                            // a successful retry still releases the AdLoadTask
                                            // that started the round.
                                            handleLoadResult(AdStatus.Success, loadWaiter, null);

                                            // Registered on each loaded ad. Dismissal and show
                                            // failure both go through notifyResult, which reopens
                                            // readyGate.
                                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                                @Override
                                                public void onAdDismissedFullScreenContent() {
                                                    // Called when ad is dismissed.
                                                    notifyResult(AdStatus.Success);
                                                    Log.d(TAG, "The ad was dismissed.");
                                                    interstitialAd = null;

                                                }

                                                @Override
                                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                                    // Called when ad fails to show.
                                                    Log.d(TAG, "The ad failed to show.");
                                                    notifyResult(AdStatus.Failed);
                                                    interstitialAd = null;
                                                }

                                                @Override
                                                public void onAdShowedFullScreenContent() {
                                                    // Called when ad is shown.
                                                    adShown = true;
                                                    if (listener != null) {
                                                        listener.onAdOpened();
                                                    }
                                                    Log.d(TAG, "The ad was shown.");
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                                            loading = false;

                                            // Handle the error
                                            if (loadCancelled)
                                                return;

                                            loadFinished = true;
                                            Log.d(TAG, "onAdFailedToLoad");

                                            String codeStr = "onAdFailedToLoad " +
                                                    "([" + loadAdError +
                                                    "][" + BritannicaAppliction.getInstance().serverSettings.Config_Ads_Interstital_Include_Facebook_Ads_GoogleSDK_DFPTag + "])";

                                            AnalyticsTracker.sendEvent("Exception", AnalyticsTracker.EventNames.interstitialAdRequestFailedToLoad, codeStr);
                                            Log.d(TAG, codeStr);

                                            // May start a retry through loadAd(null) before the
                                            // fields below are cleared.
                                            handleLoadResult(AdStatus.Failed, loadWaiter, ("error code: " + loadAdError));
                                            Log.i(TAG, loadAdError.getMessage());
                                            interstitialAd = null;
                                            adReady = false;


                                        }
                                    });



                            postDelayed2(
                                    new Runnable() {
                                        @Override
                                        public void run() {

                                        }
                                    }, waiter == null ? closeDelayMillis * 2 : closeDelayMillis);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, firstLoad ? 1000 : 0);

        // Set after posting rather than inside the runnable, so only the very first call to loadAd
        // is delayed.
        firstLoad = false;
    }

    final void notifyResult(final AdStatus status) {
        postDelayed2(
                new Runnable() {
                    @Override
                    public void run() {
                        // Keep a loaded ad only when the result is an activity pause
                        if (status != AdStatus.FailedDueToActivityPause || interstitialAd == null) {
                            interstitialAd = null;
                        }

                        Utilities.stopBackgroundTimer();

                        if (listener != null)
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAdResult(status);
                                }
                            }, 500);
                        Log.d(TAG, status.name());
                        // Lets the next queued AdLoadTask proceed; this is the only place in this
                        // class that reopens the gate.
                        readyGate.open();
                    }
                }, 0);
    }

    /**
     * For Failed, starts another attempt while fewer than three have been made, and opens the
     * waiter only after the third. For example, failures on attempts 1 and 2 each retry, and a
     * failure on attempt 3 opens the waiter. Success and the other statuses open the waiter at
     * once.
     */
    private void handleLoadResult(AdStatus status, ConditionVariable waiter, String message) {
        this.loadStatus = status;
        if (status == AdStatus.Success) {
            Log.d(TAG, "success to load. attempt: " + String.valueOf(loadAttempt));

            // Measurments
            AnalyticsTracker.EventBuilder builder = new AnalyticsTracker.EventBuilder();
            builder.setCategory("Measurments");
            builder.setAction("Successful interstitial loaded");
            builder.addDimension(new AnalyticsTracker.Dimension(3, String.valueOf(loadAttempt)));
            AnalyticsTracker.send(builder);

            // Reset here so the next round's first attempt is counted as 1.
            loadAttempt = 0;
            if (waiter == null)
                return;
            waiter.open();
        } else {
            interstitialAd = null;
            if (status == AdStatus.Failed) {
                if (message != null) {
                    Log.d(TAG, "Fail to load: " + message + " attempt: " + String.valueOf(loadAttempt));

                    if (loadStatus == AdStatus.Failed) {
                        AnalyticsTracker.EventBuilder builder = new AnalyticsTracker.EventBuilder();
                        builder.setCategory("Exception");
                        builder.setAction("Failed to load interstitial ad");
                        builder.setLabel(message);
                        builder.addDimension(new AnalyticsTracker.Dimension(3, String.valueOf(loadAttempt)));
                        AnalyticsTracker.send(builder);
                    }
                }
                if (loadAttempt < 3) {
                    loadAd(null);
                    return;
                } else {
                    if (waiter == null)
                        return;
                    waiter.open();
                }
            } else {
                loadAttempt = 0;
                if (waiter == null)
                    return;
                waiter.open();
            }
        }
    }

    /**
     * Lets the manager and its Activity be released after onDestroy; a later getInstance for the
     * same activity builds a new manager.
     */
    private synchronized static void removeInstance(Activity activity) {
        instances.remove(activity);
    }

    private void setWaiter(ConditionVariable waiter) {
        this.loadWaiter = waiter;
    }

    /**
     * True only while the last recorded outcome is Success.
     */
    final boolean isLoaded() {
        return loadStatus == AdStatus.Success;
    }

    public void preloadAd() {
        // new Handler() uses the calling thread's looper, so this must be called from a thread
        // that has one.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadAd(null);
            }
        });
    }

    public void showAd(InterstitialListener listener) {
        showAdDelayed(listener, 0);
    }

    public void showAdDelayed(InterstitialListener listener, long delay) {
        long now = System.currentTimeMillis();
        // Records the request time now, so the delay covers the time spent waiting for the gate
        // and the load, not only the time after loading.
        taskQueue.post(new AdLoadTask(this, now, delay,
                listener));
    }

    public void onPause() {
    }

    public void onResume() {
        destroyed = false;
    }

    /**
     * Stops a pending load from issuing its request; onResume clears the flag again.
     */
    public void onDestroy() {
        destroyed = true;
        removeInstance(activity);
    }

    public void postDelayed2(Runnable r, long duration) {
        // Runs on the main looper; delayed tasks and the ad SDK callbacks therefore share one
        // thread and change the fields above without locking.
        mainScheduler.postOrRun(r, duration);
    }

    @Override
    public void update(Observable observable, Object o) {
        // The cast assumes every notification carries a RemoveAdsEvent. A preload starts only when
        // ads are no longer removed.
        RemoveAdsObservable.RemoveAdsEvent eventData = (RemoveAdsObservable.RemoveAdsEvent) o;
        if (!eventData.removeAds)
            preloadAd();
    }

    /**
     * isActivityPaused is checked right before showing. onAdResult arrives 500 ms after the result
     * is posted, and onAdOpened arrives when the ad appears full screen.
     */
    public interface InterstitialListener {
        boolean isActivityPaused();

        void onAdResult(AdStatus status);

        void onAdOpened();
    }

}
