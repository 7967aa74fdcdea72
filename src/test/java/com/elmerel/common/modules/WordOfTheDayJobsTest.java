/*
 * Covers the daily word-of-the-day notification, push notifications routed through the splash
 * screen and the per-day word cache, against a replacement server on port 8089. Before and after
 * each test, newProcess opens PersonalQuizTeaserCreator's cacheReady condition and clears
 * ApplicationData's static instance through reflection, so no test sees state an earlier one left
 * in statics. Expected words are fetched straight from the server with served for the current day
 * of the year, and compared with what the notification, the dictionary screen and the WOTD_CACHE
 * preferences hold.
 */
package com.elmerel.common.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.HostSupport.idle;
import static app.HostSupport.waitUntil;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.elmerel.common.activities.SplashActivity;
import com.weltevex.activities.HomeActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.TermOfTheDayModel;
import com.elmerel.dictionary.activities.DictionaryActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.HostSupport;
import app.R;
import stubs.server.ReplacementServer;

/** The word-of-the-day notification, push notifications and the per-day word-of-the-day cache they and Home's card rest on. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WordOfTheDayJobsTest {
    private ReplacementServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Day of the year from the default calendar; it is both the server's DayNum and the first
     * cache key.
     */
    private final int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

    @Before
    public void start() throws Exception {
        // Statics are reset first, then the server and providers start, so the app begins without
        // state from another test.
        newProcess();
        server = ReplacementServer.start(8089);
        HostSupport.startProviders();
    }

    @After
    public void stop() throws Exception {
        newProcess();
        // server is null when a test stopped it itself, as the cache test does.
        if (server != null) server.stop();
    }

    /** The app's in-memory state of an earlier test goes, as with a new process (statics outlive a Robolectric test). */
    private static void newProcess() throws Exception {
        Field teaserLoad = PersonalQuizTeaserCreator.class.getDeclaredField("cacheReady");
        teaserLoad.setAccessible(true);
        ((android.os.ConditionVariable) teaserLoad.get(PersonalQuizTeaserCreator.getInstance())).open();
        Field instance = ApplicationData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Null in the static instance field drops the ApplicationData an earlier test filled.
        instance.set(null, null);
    }

    // The boot sets both daily alarms; the notification alarm posts the word of the day, whose tap
    // opens the word in the dictionary; offline, the connectivity receiver is turned on to try again.
    @Test
    public void dailyNotificationOpensTheWordOfTheDay() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The boot broadcast must both schedule the alarms and, as the wait shows, post
        // notification 1.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitUntil(() -> shadowOf(notifications).getNotification(1) != null, 5);
        List<String> receivers = new ArrayList<>();
        ShadowAlarmManager.ScheduledAlarm notificationAlarm = null;
        // Each scheduled alarm's PendingIntent names its receiver class; the NotificationReceiver
        // one is kept to be fired by hand later.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            String receiver = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
            receivers.add(receiver);
            if (receiver.equals(NotificationReceiver.class.getName())) notificationAlarm = alarm;
        }
        assertTrue(receivers.contains(GetTermOfTheDayReceiver.class.getName()));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(notificationAlarm.triggerAtTime);
        // The notification alarm must fire at the hour given by the server settings'
        // Config_wotd_notif_hour.
        assertEquals(BritannicaAppliction.getInstance().serverSettings.Config_wotd_notif_hour, at.get(Calendar.HOUR_OF_DAY));

        // Cancelling first means notification 1 can only reappear through the alarm sent next.
        notifications.cancelAll();
        notificationAlarm.operation.send();
        waitUntil(() -> shadowOf(notifications).getNotification(1) != null, 5);
        Notification posted = shadowOf(notifications).getNotification(1);
        org.json.JSONObject word = served(today).getJSONObject(0);
        assertEquals(app.getString(R.string.wotdNotificationTitle), shadowOf(posted).getContentTitle().toString());
        // The expected text is the served sentence with %ColoredTerm% replaced by a space and the
        // coloured term, so "%ColoredTerm% is a noun" with term dog becomes " dog is a noun".
        assertEquals(word.getString("SentenceToShow").replace("%ColoredTerm%", " " + word.getString("ColoredTerm")), shadowOf(posted).getContentText().toString());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // The tap intent carries the term to search as the SearchManager.QUERY extra;
        // DictionaryActivity built from it must show a title starting with that term.
        assertEquals(word.getString("TermToSearch"), tap.getStringExtra(SearchManager.QUERY));
        DictionaryActivity d = Robolectric.buildActivity(DictionaryActivity.class, tap).setup().get();
        waitUntil(() -> d.findViewById(R.id.titleText) != null, 10);
        assertTrue(((android.widget.TextView) d.findViewById(R.id.titleText)).getText().toString().startsWith(word.getString("TermToSearch")));

        // A null active network makes the device look offline; after one idle round the
        // ConnectionReciver component's enabled setting must read enabled.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        notificationAlarm.operation.send();
        idle(1);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, NotificationReceiver.ConnectionReciver.class)));
    }

    // A push message becomes a notification whose tap opens the splash, which routes the message's link.
    @Test
    public void pushNotificationOpensItsLink() throws Exception {
        // setupService creates the service through its lifecycle; onMessageReceived is then called
        // directly with only the FirebaseNotificationUrl data key.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("FirebaseNotificationUrl", "http://www.dictionary.example/dictionary/apple").build());
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, tap).setup();
        Intent routed = HostSupport.nextStartedActivity(3);
        assertEquals(Intent.ACTION_VIEW, routed.getAction());
        // The http link's path dictionary/apple comes back as a VIEW intent on the app's
        // com.elmerel.dictionary scheme.
        assertEquals("com.elmerel.dictionary://dictionary/apple", routed.getDataString());
    }

    // A push message with no link opens Home.
    @Test
    public void pushWithNoLinkOpensHome() throws Exception {
        // The splash is built directly with an empty FirebaseNotificationUrl extra, without going
        // through the messaging service.
        Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class).putExtra("FirebaseNotificationUrl", "")).setup();
        assertEquals(HomeActivity.class.getName(), HostSupport.nextStartedActivity(20).getComponent().getClassName());
    }

    // Rule: the words the server sends are kept one per day from today, today's is then read without a
    // request, and with nothing kept, failed requests stop at the daily limit.
    @Test
    public void wordOfTheDayIsCachedPerDay() throws Exception {
        List<WordOfTheDayTask> done = new ArrayList<>();
        // The first task finds an empty cache and requests the server; the callback adds each
        // finished task to done.
        new WordOfTheDayTask(o -> done.add((WordOfTheDayTask) o), 0L).start();
        waitUntil(() -> done.size() == 1, 5);
        SharedPreferences cache = app.getSharedPreferences("WOTD_CACHE", Context.MODE_PRIVATE);
        JSONArray served = served(today);
        // Each served entry k is kept as Gson JSON of a TermOfTheDayModel under the key today + k;
        // on day 100 a three-word reply fills keys 100, 101 and 102.
        for (int k = 0; k < served.length(); k++) {
            TermOfTheDayModel kept = new Gson().fromJson(cache.getString(String.valueOf(today + k), null), TermOfTheDayModel.class);
            assertEquals(served.getJSONObject(k).getString("TermToSearch"), kept.getTermToSearch());
        }
        WordOfTheDayTask cached = new WordOfTheDayTask(o -> done.add((WordOfTheDayTask) o), 0L);
        // A cached word is delivered within start itself: done holds two entries with no waiting,
        // and no attempts counter is written for today.
        cached.start();
        assertEquals(2, done.size());
        assertEquals(served.getJSONObject(0).getString("TermToSearch"), cached.term.getTermToSearch());
        assertFalse(cache.contains("numOfAttempts-" + today));

        server.stop();
        server = null;
        // With the server gone and the cache cleared, each of the three tasks fails, and done
        // grows to 3, 4 and 5 entries.
        cache.edit().clear().apply();
        for (int i = 0; i < 3; i++) {
            new WordOfTheDayTask(o -> done.add((WordOfTheDayTask) o), 0L).start();
            int expected = 3 + i;
            waitUntil(() -> done.size() == expected, 5);
        }
        // Only two attempts are counted although three tasks ran, and the tasks at indexes 3 and 4
        // both report errors.
        assertEquals(2, cache.getInt("numOfAttempts-" + today, 0));
        assertTrue(done.get(3).hasError() && done.get(4).hasError());
    }

    /**
     * Fetches the server's JSON array for a day number with a plain GET; it is the reference the
     * cached and shown words are compared with.
     */
    private static JSONArray served(int day) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8089/dict/GetWordOfTheDay?DayNum=" + day).openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
