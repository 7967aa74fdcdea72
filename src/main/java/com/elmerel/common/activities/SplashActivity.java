/*
 * Launch screen that routes an incoming link or shows a delayed splash layout and then opens the
 * home screen. A notification URL extra or a VIEW intent is offered to handleDeepLink first.
 * Otherwise it preloads an interstitial and fetches deferred app link data, whose callback may
 * store a deep-link action and then either shows a splash ad, with adListener navigating, or
 * schedules navigation after splashDelay. navigateToHome and onBackPressed both set
 * navigatedToHome, so after one of them runs a later navigateToHome does nothing. Pause, resume
 * and destroy are forwarded to the shared InterstitialAdManager.
 */
package com.elmerel.common.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.DeepLinkRouter;
import com.elmerel.common.modules.InterstitialAdManager;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.modules.UnsupportedStub;
import com.elmerel.common.utilities.Utilities;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.analytics.GoogleAnalytics;

import app.config.NavigationTarget;
import app.contracts.Marker;
import app.dialogs.WhatsNewDialog;
import app.R;

import java.util.Set;

public class SplashActivity extends androidx.fragment.app.FragmentActivity implements Marker {

    protected String tag = "SplashActivity";
    Runnable deepLinkAction;
    boolean paused = false;
    boolean openedFromNotification = false;

    /**
     * DeepLinkRouter is tried first; the runnable it receives posts finish() 100 ms later on
     * handler, which onCreate creates before any call here. Unrouted http and https URLs open
     * through an external VIEW intent, and any other URL returns false.
     */
    private boolean handleDeepLink(String url, String source) {
        if (new DeepLinkRouter(this).route(
                this,
                url,
                source,
                new Runnable() {
                    @Override
                    public void run() {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 100);
                    }
                }
        )) {
            return true;
        }

        if (url.startsWith("http://") || url.startsWith("https://")) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the query without key. Because getQueryParameter returns only the first value, a
     * repeated name keeps one value; "?a=1&target_url=x&b=2" becomes "?a=1&b=2".
     */
    private Uri removeQueryParameter(Uri uri, String key) {
        final Set<String> params = uri.getQueryParameterNames();
        final Uri.Builder newUri = uri.buildUpon().clearQuery();
        for (final String param : params) {
            if (!param.equals(key)) {
                newUri.appendQueryParameter(param, uri.getQueryParameter(param));
            }
        }
        return newUri.build();
    }

    /**
     * The view is made invisible in initSplashLayout and shown after delay, the same splashDelay
     * that times navigation.
     */
    private void showSplashAfterDelay(int delay) {
        new Handler().postDelayed(new Runnable() {

            public void run() {
                splashView.setVisibility(View.VISIBLE);
            }
        }, delay);
    }

    private void initSplashLayout() {
        BritannicaAppliction.getInstance().logMessage("splash activity initSplashActions before set layout");
        setContentView(R.layout.activity_splash);

        BritannicaAppliction.getInstance().logMessage("splash activity initSplashActions after set layout");

        splashView = findViewById(R.id.splash_view);
        splashView.setVisibility(View.INVISIBLE);
        splashDelay = BritannicaAppliction.getInstance().serverSettings.Config_SplashScreen_SplashTimeMiliSec;
        showSplashAfterDelay(splashDelay);
        // Lets onBackPressed finish the activity once the layout exists.
        layoutReady = true;
        int alwaysCloseDelay = BritannicaAppliction.getInstance().serverSettings.Config_Ads_Interstital_AlwaysCloseAfterXMiliSec;

        // The notification path skips the ad preload and the deferred-link fetch and goes straight
        // to the timed navigation.
        if (!openedFromNotification) {
            InterstitialAdManager interstitialAdManager = InterstitialAdManager.getInstance(this);
            interstitialAdManager.preloadAd();

            AppLinkData.fetchDeferredAppLinkData(this,
                    new AppLinkData.CompletionHandler() {
                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {

                            // A deferred link replaces plain navigation: navigateToHome runs
                            // deepLinkAction, which starts HomeActivity only if the link is not handled.
                            if (appLinkData != null) {
                                Log.i(SplashActivity.this.tag, "app link data ref: " + appLinkData.getRef());
                                Log.i(SplashActivity.this.tag, "app link data target: " + appLinkData.getTargetUri().toString());
                                final String data = appLinkData.getArgumentBundle().getString("com.facebook.platform.APPLINK_NATIVE_URL");
                                Log.i(SplashActivity.this.tag, "app link native url: " + data);
                                deepLinkAction = new Runnable() {
                                    public void run() {
                                        if (!handleDeepLink(data, "FacebookDeepLink")) {
                                            IntentNavigator.startActivity(NavigationTarget.HomeActivity, SplashActivity.this);
                                            finish();
                                        }
                                    }
                                };
                            }

                            // If the ad path starts without throwing, adListener.onAdResult does
                            // the navigation. If it throws, the timed fallback below runs instead.
                            // Usage time is stored only on the ad path.
                            if (canShowSplashAd()) {
                                try {
                                    loadSplashAd();
                                    Utilities.storeUsageTime();
                                    return;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            scheduleNavigateToHome();
                        }
                    });
        } else {
            scheduleNavigateToHome();
        }
    }

    /**
     * The flag makes every call after the first a no-op, whether it comes from the timer, the ad
     * listener or a stored deep link; a stored deepLinkAction replaces the plain start of
     * HomeActivity.
     */
    private void navigateToHome() {
        if (navigatedToHome)
            return;

        navigatedToHome = true;

        if (deepLinkAction == null) {
            IntentNavigator.startActivity(NavigationTarget.HomeActivity, this);
            finish();
        } else {
            deepLinkAction.run();
        }
    }

    /**
     * super is not called; with no interstitial, back does nothing until the layout is ready, and
     * setting navigatedToHome stops a pending timer from starting HomeActivity after finish.
     */
    public void onBackPressed() {
        if (interstitial != null) {
            interstitial.execute();
        } else {
            if (layoutReady) {
                navigatedToHome = true;
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        BritannicaAppliction.getInstance().logMessage("splash activity onCreate");

        super.onCreate(savedInstanceState);

        // Only a fresh launch at the root of its task resets the cache flag; a restored instance
        // keeps it.
        if (isTaskRoot() && savedInstanceState == null)
            ApplicationData.bLoadStateFromCache = false;

        handler = new Handler();

        // The notification extra takes priority over a VIEW action; a handled link returns before
        // the layout is built, and an unhandled one falls through to the normal start.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("FirebaseNotificationUrl")) {
            String url = getIntent().getExtras().getString("FirebaseNotificationUrl");
            Log.d(tag, "Firebase notification url: " + url);
            openedFromNotification = true;
            if (handleDeepLink(url, "FirebaseNotification"))
                return;
        } else if ("android.intent.action.VIEW".equals(getIntent().getAction())) {
            Uri uri = getIntent().getData();
            // When AppLinks.getTargetUrlFromInboundIntent returns non-null for this intent, target_url is stripped before routing.
            if (bolts.AppLinks.getTargetUrlFromInboundIntent(this, getIntent()) != null) {
                Log.i(tag, "facebook uri: " + uri.toString());
                uri = removeQueryParameter(uri, "target_url");
            }
            String url = uri.toString();
            Log.d(tag, "view url: " + url);
            if (handleDeepLink(url, null))
                return;
        }

        // When the activity was not launched at the root of its task, it finishes without showing
        // the splash.
        if (!isTaskRoot()) {
            finish();
            return;
        } else {
            BritannicaAppliction.getInstance().logMessage("splash activity onCreate after prepareAd");
            BritannicaAppliction.getInstance().setCurrentActivity(this);
            Log.i(getClass().getSimpleName(), "onCreate");

            Utilities.updateLanguage(this);
            BritannicaAppliction.getInstance().logMessage("splash activity onCreate after set localization");

            initSplashLayout();
            BritannicaAppliction.getInstance().logMessage("splash activity onCreate initSplashActions");

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InterstitialAdManager.getInstance(this).onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        InterstitialAdManager.getInstance(this).onPause();
        paused = true;
        Utilities.startBackgroundTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        InterstitialAdManager.getInstance(this).onResume();
        paused = false;
        BritannicaAppliction.getInstance().logMessage("splash activity onResume");

        Utilities.stopBackgroundTimer();

        BritannicaAppliction.getInstance().logMessage("splash activity onResume after stopActivityTransitionTimer ");
        getResources().getString(R.string.tracking_id);

    }

    @Override
    protected void onStart() {
        super.onStart();
        BritannicaAppliction.getInstance().logMessage("splash activity onStart");

        BritannicaAppliction.getInstance().logMessage("splash activity onStart after setUsageTime");
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        BritannicaAppliction.getInstance().logMessage("splash activity onStart after reportActivityStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Every condition must hold. Example: counter 6 with showAfter 3 passes because 6 % 3 == 0,
     * and a 30-minute setting needs more than 1,800,000 ms since the stored usage time. The
     * showAfter > 0 check keeps the modulo from dividing by zero.
     */
    protected boolean canShowSplashAd() {
        int app_loads_counter = SharedPrefsHelper.getIntOrDefault("PREF_APP_LOAD_COUNTER_KEY", 1);
        Log.d("canShowSplash", "app_loads_counter " + app_loads_counter);
        int show_splash_after_x_loads = BritannicaAppliction.getInstance().serverSettings.Config_Ads_Interstital_OnAppStart_ShowAfterXAppStarts;
        Log.d("canShowSplash", "show_splash_after_x_loads " + show_splash_after_x_loads);
        long currentTime = System.currentTimeMillis();
        Log.d("canShowSplash", "currentTime " + currentTime);
        long prevUsageTime = SharedPrefsHelper.getLong("PREF_PREVIOUS_USAGE_TIME", 0);
        Log.d("canShowSplash", "prevUsageTime " + prevUsageTime);
        long minIntervalTimeToShowAd = BritannicaAppliction.getInstance().serverSettings.Config_Ad_Interstital_X_Minute_In_Background * 60 * 1000;
        Log.d("canShowSplash", "minIntervalTimeToShowAd " + minIntervalTimeToShowAd);
        Log.d("canShowSplash", "_OpenWithFireBaseNotification " + openedFromNotification);
        boolean shouldShowAds = Utilities.isFreeUser();
        Log.d("canShowSplash", "shouldShowAds " + shouldShowAds);

        int prevVersion = SharedPrefsHelper.getIntOrDefault(WhatsNewDialog.shownVersionKey, 0);
        boolean shownInThisVersion = prevVersion >= Utilities.getVersionCode(this);
        // After this inversion the value is true when the stored shown version is below the
        // current version code, and that case suppresses the ad.
        shownInThisVersion = !shownInThisVersion;
        Log.d("canShowSplash", "new version " + shownInThisVersion);

        boolean rtn = shouldShowAds && show_splash_after_x_loads > 0
                && app_loads_counter % show_splash_after_x_loads == 0
                && (currentTime - prevUsageTime) > minIntervalTimeToShowAd
                && !openedFromNotification
                && !shownInThisVersion;

        // The cooldown event is sent whenever the interval has not passed, even when another
        // condition already blocks the ad.
        if ((currentTime - prevUsageTime) <= minIntervalTimeToShowAd)
            AnalyticsTracker.sendEvent("Measurments", "SplashNotShownDueToCooldown");
        Log.d("canShowSplash", "rtn " + rtn);
        return rtn;
    }

    /**
     * Milliseconds from server settings, used for the splash reveal, the navigation timer and the
     * ad delay.
     */
    protected int splashDelay;

    protected UnsupportedStub interstitial;
    protected boolean layoutReady;
    protected Handler handler;
    private View splashView;

    protected void scheduleNavigateToHome() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                navigateToHome();
            }
        }, splashDelay);
    }

    /**
     * onAdResult navigates for every AdStatus, so the ad path always leads to navigateToHome;
     * isActivityPaused reports the flag kept by onPause and onResume.
     */
    InterstitialAdManager.InterstitialListener adListener = new InterstitialAdManager.InterstitialListener() {
        public void onAdOpened() {
        }

        public void onAdResult(InterstitialAdManager.AdStatus adStatus) {

            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    if (SplashActivity.this != null) {

                        navigateToHome();
                    }
                }
            };
            callback.run();

        }

        public boolean isActivityPaused() {
            return paused;
        }
    };

    /**
     * The runnable runs synchronously, so an exception from showAdDelayed reaches the caller's
     * catch and falls back to the timed navigation.
     */
    protected void loadSplashAd() {
        Log.d("SplashActivity", "loadSplashAd1");
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                Log.d("SplashActivity", "loadSplashAd2");
                InterstitialAdManager.getInstance(SplashActivity.this).showAdDelayed(adListener, splashDelay);
            }

        };
        callback.run();
    }

    protected boolean navigatedToHome = false;
}
