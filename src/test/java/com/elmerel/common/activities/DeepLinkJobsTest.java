/*
 * Robolectric tests of deep links: link() turns a path into an ACTION_VIEW intent on the site
 * host, SplashActivity is built with it, and the intent the splash starts is read back through
 * HostSupport.nextStartedActivity, which route() does in one call. Several tests then build the
 * target activity from that intent and wait for text the replacement server supplies. Login state
 * and the ApplicationData singleton are static and outlive a test, so @After resets both, and
 * @Before starts the providers for each test. The cases cover game and list routes, replaying a
 * guest's link after login, query parsing, app link data, the browser and dictionary fallbacks,
 * and lists that are empty or gone.
 */
package com.elmerel.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static app.HostSupport.shows;
import static app.HostSupport.waitUntilShown;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;

import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.LoginHelper;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.dictionary.activities.DictionaryActivity;
import com.weltevex.activities.MultiChoiceActivity;
import com.weltevex.activities.MyZoneActivity;
import com.weltevex.activities.QuickQuizesMetaActivity;
import com.weltevex.activities.QuizGameActivtiy;
import com.weltevex.activities.QuizTabActivity;
import com.weltevex.activities.WordListMetaDataActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import app.HostSupport;
import app.R;
import app.WithReplacementServer;

/** Site, push and app links go through the splash to DeepLinkRouter's routes; the rules of route matching. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeepLinkJobsTest extends WithReplacementServer {
    /**
     * Paths that begin with "/" are joined to this base by link(); any other string is used as
     * given.
     */
    private static final String SITE = "http://www.dictionary.example";
    @Before
    public void startProviders() throws Exception {
        HostSupport.startProviders();
    }

    /** The login of one test is not the next test's: a new process starts logged out. */
    @After
    public void newProcess() throws Exception {
        LoginHelper.setLoggedIn(false);
        // Setting the private static field "instance" to null through reflection makes the next
        // test build a fresh ApplicationData, as in a new process; renaming the field breaks this
        // reset.
        Field instance = ApplicationData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    // Each game and list route of the site opens its screen, which shows what the link names; the splash closes.
    @Test
    public void siteLinksOpenTheScreensTheyName() throws Exception {
        // First proves that the manifest sends the site's links to SplashActivity at all, before
        // any route is followed.
        assertEquals(SplashActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/GameList/Games")), 0).activityInfo.name);
        // Each row holds the link path, the activity it must open and a text that screen must
        // show; the "/en/" row shows that a language prefix is accepted and its wordId leads to
        // that item.
        Object[][] routes = {
                {"/GameList/QuickQuizes?category=2", QuickQuizesMetaActivity.class, "Past simple"},
                {"/GameList/QuickQuizes/201", MultiChoiceActivity.class, "Articles"},
                {"/en/GameList/QuickQuizes/202?wordId=2109", MultiChoiceActivity.class, "He ___ his keys."},
                {"/GameList/Games?category=3", QuizGameActivtiy.class, "Hard"},
                {"/GameList/Games/302", MultiChoiceActivity.class, "Level 2"},
                {"/GameList/Vocabulary?category=3", WordListMetaDataActivity.class, "Advanced"},
                {"/GameList/Vocabulary/2/flashcard", QuizTabActivity.class, "Flip card"},
                {"/GameList/Vocabulary/2?wordId=1012", QuizTabActivity.class, "friend"},
                {"/MyZone/lookups", MyZoneActivity.class, "My lookups"},
        };
        for (Object[] route : routes) {
            // A new splash for each row; it must hand off to the row's screen and finish.
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link((String) route[0])).setup().get();
            Intent routed = HostSupport.nextStartedActivity(10);
            assertEquals((String) route[0], ((Class<?>) route[1]).getName(), routed.getComponent().getClassName());
            assertTrue(splash.isFinishing());
            // asSubclass turns the row's Class<?> into the type buildActivity needs.
            Activity screen = Robolectric.buildActivity(((Class<?>) route[1]).asSubclass(Activity.class), routed).setup().get();
            waitUntilShown(screen, (String) route[2]);
        }
    }

    // A guest's My Zone link goes to My Zone and its login popup; after the login the link (with its tab) is followed.
    @Test
    public void guestsMyZoneLinkIsFollowedAfterLogin() throws Exception {
        // The guest case relies on the @After reset: no login carries over from another test.
        Robolectric.buildActivity(SplashActivity.class, link("/MyZone/user/flashcard")).setup();
        Intent myZone = HostSupport.nextStartedActivity(5);
        assertEquals(MyZoneActivity.class.getName(), myZone.getComponent().getClassName());
        ActivityController<MyZoneActivity> zone = Robolectric.buildActivity(MyZoneActivity.class, myZone).setup();
        Intent popup = HostSupport.nextStartedActivity(3);
        assertEquals(LoginDialogActivity.class.getName(), popup.getComponent().getClassName());
        // Pausing My Zone and then the popup puts each next screen in the foreground, as on a
        // device.
        zone.pause();
        ActivityController<LoginDialogActivity> dialog = Robolectric.buildActivity(LoginDialogActivity.class, popup).setup();
        dialog.get().findViewById(R.id.loginButton).performClick();
        Intent loginIntent = HostSupport.nextStartedActivity(2);
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        dialog.pause();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret1");
        // After a successful login, the stored link is replayed: the "flashcard" segment selects
        // the FlashcardView tab, and the "user" list opens as a private list.
        login.findViewById(R.id.login_button).performClick();
        Intent replayed = HostSupport.nextStartedActivity(10);
        assertEquals(QuizTabActivity.class.getName(), replayed.getComponent().getClassName());
        assertEquals("FlashcardView", replayed.getStringExtra("QUIZ_TABS_ACTIVITY_OPENED_WITH_TAB_INTENT"));
        QuizTabActivity words = Robolectric.buildActivity(QuizTabActivity.class, replayed).setup().get();
        waitUntilShown(words, "Flip card");
        assertTrue(words.getListModel().isPrivateList);
    }

    // Rules: the query's category (1-based) is kept 0-based, bad numbers are ignored; a bad wordId is no item link;
    // a Facebook app link's target_url is dropped before matching; other addresses go to the browser.
    @Test
    public void routeMatchingRules() throws Exception {
        // Here category=2 is saved as 1 while list=1 goes into the extra as 1, so only the
        // category is shifted.
        Intent quickQuizzes = route("/GameList/QuickQuizes?category=2&list=1");
        assertEquals(1, SharedPrefsHelper.getIntOrDefault("PREF_QUICK_QUIZ_CATEGORY_NEW_VERSION", -1));
        assertEquals(1, quickQuizzes.getIntExtra("EXTRA_WORDS_LISTS_META_DATA_CURRENT_LIST", -1));
        // A negative category and a non-numeric list are both rejected: the preference keeps the 1
        // from the previous link and the extra is absent.
        Intent ignored = route("/GameList/QuickQuizes?category=-1&list=x");
        assertEquals(1, SharedPrefsHelper.getIntOrDefault("PREF_QUICK_QUIZ_CATEGORY_NEW_VERSION", -1));
        assertFalse(ignored.hasExtra("EXTRA_WORDS_LISTS_META_DATA_CURRENT_LIST"));
        // The vocabulary route saves its category as the string "system2" under levelChosen.
        route("/GameList/Vocabulary?category=2");
        assertEquals("system2", SharedPrefsHelper.getString("levelChosen"));

        // A non-numeric wordId does not make an item link, so the route falls back to the quick
        // quiz list screen.
        assertEquals(QuickQuizesMetaActivity.class.getName(), route("/GameList/QuickQuizes/201?wordId=abc").getComponent().getClassName());
        // The "list" segment opens the ListTabview tab and does not mark the call as coming from a
        // teaser.
        Intent wholeList = route("/GameList/Vocabulary/2/list");
        assertEquals("ListTabview", wholeList.getStringExtra("QUIZ_TABS_ACTIVITY_OPENED_WITH_TAB_INTENT"));
        assertFalse(wholeList.hasExtra("EXTREA_CALLED_FROM_TEASER"));

        // The target link is given both in the query and in the al_applink_data bundle; the route
        // must still match game 301 and pass 301 as lstid.
        Intent appLink = link("/GameList/Games/301?target_url=" + Uri.encode(SITE + "/GameList/Games/301"));
        Bundle applinkData = new Bundle();
        applinkData.putString("target_url", SITE + "/GameList/Games/301");
        appLink.putExtra("al_applink_data", applinkData);
        Robolectric.buildActivity(SplashActivity.class, appLink).setup();
        Intent game = HostSupport.nextStartedActivity(10);
        assertEquals(MultiChoiceActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(301, game.getIntExtra("lstid", 0));

        // An https address on the site host is not matched, so the app returns an intent with no
        // component that carries the address unchanged.
        Intent browser = route("https://www.dictionary.example/GameList/Games");
        assertNull(browser.getComponent());
        assertEquals("https://www.dictionary.example/GameList/Games", browser.getDataString());
        // A language path with one word becomes a dictionary-scheme URI for that word.
        assertEquals("com.elmerel.dictionary://dictionary/house", route("/en/house").getDataString());
    }

    // A user's link to an empty private list ends at the empty-list toast; a site page opens in the web view.
    @Test
    public void emptyListLinkEndsAtItsToastAndSitePagesOpenInTheWebView() throws Exception {
        // Saved login data makes the link that of a logged-in user, so the private list is looked
        // up instead of asking for a login.
        LoginHelper.saveLoginData(false, new JSONObject().put("user", "demo@example.com").put("pass", "secret1"), false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link("/MyZone/problem/list")).setup().get();
        // Waits up to 5 for the splash to finish; no screen may be started, and the empty-list
        // toast is the only result.
        HostSupport.idleUntil(5, splash::isFinishing);
        assertNull(HostSupport.nextStartedActivity(1));
        assertEquals(splash.getString(R.string.empty_list_message), ShadowToast.getTextOfLatestToast());

        Intent page = link("/pages/help/getting-started.html");
        // Site pages under /pages/ resolve to DictionaryActivity, not to the splash.
        assertEquals(DictionaryActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(page, 0).activityInfo.name);
        Robolectric.buildActivity(DictionaryActivity.class, page).setup();
        Intent web = HostSupport.nextStartedActivity(5);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        WebViewActivity view = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertFalse(view.isFinishing());
        // The web view loads the page with fromApp=true added.
        assertEquals(SITE + "/pages/help/getting-started.html?fromApp=true", shadowOf((WebView) view.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    // A link to a game or a word list that is gone ends the splash and opens nothing.
    @Test
    public void linksToListsThatAreGoneEndTheSplash() throws Exception {
        // Neither id 999 is served by the replacement server, so neither route can load its list.
        for (String gone : new String[]{"/GameList/Games/999", "/GameList/Vocabulary/999"}) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link(gone)).setup().get();
            // idleUntil returns whether the condition held in time, and the path is the failure
            // message.
            assertTrue(gone, HostSupport.idleUntil(8, splash::isFinishing));
            assertNull(gone, HostSupport.nextStartedActivity(1));
        }
    }

    private static Intent link(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(path.startsWith("/") ? SITE + path : path));
    }

    /** The screen the splash opens for the link. */
    private static Intent route(String path) throws Exception {
        // The splash itself is discarded; only the intent it started is returned.
        Robolectric.buildActivity(SplashActivity.class, link(path)).setup();
        return HostSupport.nextStartedActivity(10);
    }
}
