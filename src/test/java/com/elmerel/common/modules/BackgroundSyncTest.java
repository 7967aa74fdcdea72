package com.elmerel.common.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.HostSupport.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.TextView;

import com.elmerel.common.application.BritannicaAppliction;
import com.weltevex.activities.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;


import app.HostSupport;
import app.R;
import app.config.AppConfig;
import stubs.server.ReplacementServer;

/** Settings refresh, coin and game sync with the game service, topic sync, event tracking. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BackgroundSyncTest {
    private ReplacementServer server;
    private HomeActivity home;

    @Before
    public void startServer() {
        server = ReplacementServer.start(8089);
    }

    /** The login and the coin balance live in process-wide singletons: log out as the drawer does, for the tests after. */
    @After
    public void logOutAndStopServer() throws Exception {
        if (home != null) {
            LoginHelper.logout(home, 2);
            idleUntil(5, () -> !ApplicationData.getInstance().getUserDetails().isLoggedInUser() && DataRefresher.getInstance().getBalance() == 50);
        }
        server.stop();
    }


    /** Starts the app from the launcher and logs in as the login screen does; the game service holds 120 coins for this user. */
    private HomeActivity startAndLogIn() throws Exception {
        HostSupport.startProviders();
        home = HostSupport.startHome().get();
        LoginHelper.loginWithCredentials("demo@example.com", "secret1", home, 1, false);
        assertTrue(idleUntil(10, () -> DataRefresher.getInstance().getBalance() == 120));
        return home;
    }

    private static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void homeRefreshesSettingsAndLoginSyncsCoinsResultsAndTopics() throws Exception {
        HomeActivity home = startAndLogIn();
        // Home stored the service's settings reply for the next start
        assertTrue(SharedPrefsHelper.getStringOrDefault("PREF_DEFAULT_PREFERENCES", "").contains(server.baseUrl() + "/mw"));
        // the game syncs (vocabulary and quick quiz results, image game progress) were answered by the game service
        assertTrue(idleUntil(5, () -> ApplicationData.getInstance().getUserDetails().isFirstVocabularyResultUpdateDone()
                && ApplicationData.getInstance().getUserDetails().isFirstQuickQuizResultUpdateDone()
                && !SharedPrefsHelper.getBooleanOrDefault("IMAGE_GAME_RESET", true)));
        TextView coins = home.getCurrencyView().findViewById(R.id.k1);
        assertTrue(idleUntil(5, () -> "120".equals(coins.getText().toString())));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalyticsHelper").stream().anyMatch(l -> l.msg.equals("event: LoggedIn")));

        // the app's update reaches UpgradeVersionReceiver, which re-applies the topics (Firebase Messaging, without Play
        // services, only queues them) and then logs the new version
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        assertTrue(idleUntil(5, () -> ShadowLog.getLogsForTag("UpgradeVersionReceiver").stream().anyMatch(l -> l.msg.equals("version: 1"))));
    }

    @Test
    public void coinsChangedOfflineOrInAFailedSyncAreSentWithTheNextChange() throws Exception {
        startAndLogIn();
        // the same user's other device adds 100 coins on the service
        new CurrencyUpdaterTask(observable -> { }, 50, 100).start();
        idleUntil(2, () -> false);
        assertEquals(120, DataRefresher.getInstance().getBalance());

        setOnline(false);
        DataRefresher.getInstance().addCurrencyDelta(10);
        DataRefresher.getInstance().addCurrencyDelta(-3);
        idleUntil(1, () -> false);
        assertEquals(127, DataRefresher.getInstance().getBalance());
        setOnline(true);
        DataRefresher.getInstance().addCurrencyDelta(5);
        // the kept 7 and the new 5 go to the service, whose 232 becomes the balance
        assertTrue(idleUntil(5, () -> DataRefresher.getInstance().getBalance() == 232));

        // online but the service is down: the coin is kept for the next sync
        server.stop();
        DataRefresher.getInstance().addCurrencyDelta(1);
        idleUntil(3, () -> false);
        assertEquals(233, DataRefresher.getInstance().getBalance());
        server = ReplacementServer.start(8089);
        DataRefresher.getInstance().addCurrencyDelta(0);
        // the restarted service starts again from its 120
        assertTrue(idleUntil(5, () -> DataRefresher.getInstance().getBalance() == 121));
    }

    @Test
    public void settingsEntryOfThisApiLevelWinsOverTheDefaultOne() {
        ServerSettingsTask task = new ServerSettingsTask(AppConfig.appSettingsUrl, observable -> { }, 1L);
        task.save(task.load("[{\"API\": -10, \"Config_SplashScreen_SplashTimeMiliSec\": 1500},"
                + " {\"API\": " + Build.VERSION.SDK_INT + ", \"Config_SplashScreen_SplashTimeMiliSec\": 2500}]"));
        assertEquals(2500, BritannicaAppliction.getInstance().serverSettings.Config_SplashScreen_SplashTimeMiliSec);

        task.save(task.load("[{\"API\": " + (Build.VERSION.SDK_INT - 1) + ", \"Config_SplashScreen_SplashTimeMiliSec\": 3000},"
                + " {\"API\": -10, \"Config_SplashScreen_SplashTimeMiliSec\": 1500}]"));
        assertEquals(1500, BritannicaAppliction.getInstance().serverSettings.Config_SplashScreen_SplashTimeMiliSec);
        // the whole reply is kept for the next start
        assertTrue(SharedPrefsHelper.getStringOrDefault("PREF_DEFAULT_PREFERENCES", "").contains("3000"));
    }
}
