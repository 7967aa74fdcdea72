/*
 * Checks a cold start from the launcher in a single test: the launch intent must target the
 * splash, the splash shows its placeholder background while it waits, then it starts Home. Home
 * must show its search box and its word-of-the-day card, and tapping the drawer's settings entry
 * must start the settings screen. The replacement server runs only for the length of the test and
 * is stopped in finally, even when an assertion fails.
 */
package com.weltevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.elmerel.common.activities.SettingsActivity;
import com.elmerel.common.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import app.HostSupport;
import app.R;
import app.config.NavigationTarget;
import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStartTest {

    @Test
    public void launcherEndsOnHomeWhoseDrawerOpensScreens() throws Exception {
        // Started before the providers and the splash, so their first requests find the server.
        ReplacementServer server = ReplacementServer.start(8089);
        try {
            HostSupport.startProviders();
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The manifest's launcher filter must point at the splash.
            assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
            // while it waits, the splash shows its placeholder art
            assertEquals(R.drawable.splash_background, shadowOf(splash.getWindow().getDecorView().getBackground()).getCreatedFromResId());

            // The splash starts Home only after its work, so it gets the longest wait.
            Intent next = HostSupport.nextStartedActivity(20);
            assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
            // Takes and drops whatever Home starts by itself as it opens, so the next intent read
            // is the one the drawer starts.
            HostSupport.nextStartedActivity(2);
            assertTrue(home.findViewById(R.id.ID_SEARCH_INPUT).isShown());
            assertTrue(home.findViewById(R.id.ID_TERM_OF_THE_DAY_CARD).isShown());

            // The drawer tap goes through the navigation target, as a user's tap on the settings
            // entry would.
            HostSupport.tapDrawerItem(home, NavigationTarget.SettingsActivity);
            Intent opened = HostSupport.nextStartedActivity(2);
            assertNotNull(opened);
            assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
