/*
 * Checks SplashActivity.canShowSplashAd against inputs the test sets directly: the counted starts
 * and the last-use time in shared preferences, the version whose news were shown, and two server
 * settings. The activity is only created, not started, so each case just changes one input and
 * asks for the decision again.
 */
package com.elmerel.common.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.ServerSettingsDataModel;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import app.HostSupport;
import app.dialogs.WhatsNewDialog;

/** The splash interstitial: every Nth counted start, after the cooldown, not in a version whose news were not shown yet. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SplashInterstitialRulesTest {

    @Test
    public void splashInterstitialEveryNthStartAfterTheCooldown() throws Exception {
        HostSupport.startProviders();
        Context app = RuntimeEnvironment.getApplication();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create().get();
        ServerSettingsDataModel settings = BritannicaAppliction.getInstance().serverSettings;
        settings.Config_Ads_Interstital_OnAppStart_ShowAfterXAppStarts = 3;
        settings.Config_Ad_Interstital_X_Minute_In_Background = 5;
        // Marking the current version's news as shown lifts that block, so the start counter
        // decides the first cases.
        SharedPrefsHelper.putInt(WhatsNewDialog.shownVersionKey, Utilities.getVersionCode(app));

        // With an ad every 3rd start, a counter of 5 gives no ad and 6 gives one.
        SharedPrefsHelper.putInt("PREF_APP_LOAD_COUNTER_KEY", 5);
        assertFalse(splash.canShowSplashAd());
        SharedPrefsHelper.putInt("PREF_APP_LOAD_COUNTER_KEY", 6);
        assertTrue(splash.canShowSplashAd());

        // last used 4 minutes ago: within the 5 minute cooldown; 6 minutes ago: past it
        SharedPrefsHelper.putLong("PREF_PREVIOUS_USAGE_TIME", System.currentTimeMillis() - 4 * 60 * 1000);
        assertFalse(splash.canShowSplashAd());
        SharedPrefsHelper.putLong("PREF_PREVIOUS_USAGE_TIME", System.currentTimeMillis() - 6 * 60 * 1000);
        assertTrue(splash.canShowSplashAd());

        // the news of this version not shown yet, or the splash ad switched off (0 starts)
        SharedPrefsHelper.putInt(WhatsNewDialog.shownVersionKey, Utilities.getVersionCode(app) - 1);
        // A shown-news version one below the current version code blocks the ad even though the
        // counter and cooldown allow it.
        assertFalse(splash.canShowSplashAd());
        SharedPrefsHelper.putInt(WhatsNewDialog.shownVersionKey, Utilities.getVersionCode(app));
        // Zero starts between ads turns the splash ad off with every other condition met.
        settings.Config_Ads_Interstital_OnAppStart_ShowAfterXAppStarts = 0;
        assertFalse(splash.canShowSplashAd());
    }
}
