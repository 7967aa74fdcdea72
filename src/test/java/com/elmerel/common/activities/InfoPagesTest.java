/*
 * Robolectric tests of the info screens: About with its version text and a hidden tap counter,
 * terms of use, privacy policy, the video and website links, and the in-app web views. fromDrawer
 * opens Home and taps a drawer row, and fromSiteLink hands a site address to the splash; both
 * start the providers and return the intent that was started. page fetches the served HTML over
 * HTTP to prove that a loaded address has real content, and assertLinksLeaveTheApp drives the
 * page's WebViewClient to check that outside links go to an ACTION_VIEW intent. TokenFromTest
 * stands in for FirebaseInstanceId and counts requests in a static field, so the token text shows
 * how many times the app asked.
 */
package com.elmerel.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elmerel.dictionary.activities.DictionaryActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.weltevex.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.HostSupport;
import app.R;
import app.WithReplacementServer;
import app.config.NavigationTarget;

/** About, Terms of use, Privacy policy, the website and video links and the in-app web pages. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class InfoPagesTest extends WithReplacementServer {
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each round advances the main looper by one virtual second, then sleeps 100 ms of real time
     * so work on other threads, such as HTTP calls to the replacement server, can finish.
     */
    private static void idle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
    }

    /** The page the replacement server serves at this address (query ignored). */
    private static String page(String url) throws Exception {
        // Fails with the address as the message unless the server answers 200.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // Reads the whole body and decodes it as UTF-8 for contains checks on the HTML.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Opens Home and taps the drawer row of the target; returns the started intent. */
    private static Intent fromDrawer(NavigationTarget target) throws Exception {
        HostSupport.startProviders();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app(), HomeActivity.class)).setup().get();
        idle(1);
        // Clears earlier starts from Home's own setup, so the intent returned is the one from the
        // drawer tap.
        shadowOf(app()).clearNextStartedActivities();
        HostSupport.tapDrawerItem(home, target);
        return HostSupport.nextStartedActivity(2);
    }

    /** A site link as the browser hands it to the app. */
    private static Intent fromSiteLink(String path) throws Exception {
        HostSupport.startProviders();
        // Builds the address the browser would pass; the returned intent is whatever the splash
        // starts for it.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.dictionary.example" + path))).setup();
        return HostSupport.nextStartedActivity(3);
    }

    private static void assertLinksLeaveTheApp(WebView webView) {
        // Calls the client directly with an address outside the site; the screen must start a view
        // intent for it rather than load it in place.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/more");
        Intent out = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/more", out.getDataString());
    }

    @Test
    public void aboutFromTheDrawerShowsTheVersion() throws Exception {
        Intent about = fromDrawer(NavigationTarget.AboutAction);
        assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
        AboutUsActivity screen = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
        assertEquals(screen.getString(R.string.our_mission_statement), ((TextView) screen.findViewById(R.id.about_title)).getText().toString());
        // The version line shows "version 1.0" under the mission statement title.
        assertEquals("version 1.0", ((TextView) screen.findViewById(R.id.about_version)).getText().toString());
        // the site's about link opens the same screen
        assertEquals(AboutUsActivity.class.getName(),
                app().getPackageManager().resolveActivity(fromSiteLink("/info/aboutus"), 0).activityInfo.name);
    }

    /** Play services is not on this device; here the test hands the app its messaging token. */
    @Implements(FirebaseInstanceId.class)
    public static class TokenFromTest {
        /**
         * Incremented on every getInstanceId call and never reset within the class, so the test
         * checks exact counts.
         */
        static int requests;

        @Implementation
        protected Task<InstanceIdResult> getInstanceId() {
            requests++;
            // Returns an already completed task, so the app's listeners receive the result without
            // waiting on Play services.
            return Tasks.forResult(new InstanceIdResult() {
                @Override
                public String getId() {
                    return "instance";
                }

                @Override
                public String getToken() {
                    // Reads requests when called, so after the first request the token is
                    // "token-1" and after the second "token-2".
                    return "token-" + requests;
                }
            });
        }
    }

    @Test
    @Config(shadows = TokenFromTest.class, instrumentedPackages = "com.google.firebase.iid")
    public void everySeventhTapOnTheVersionCopiesTheMessagingToken() throws Exception {
        HostSupport.startProviders();
        AboutUsActivity screen = Robolectric.buildActivity(AboutUsActivity.class, new Intent(app(), AboutUsActivity.class)).setup().get();
        View version = screen.findViewById(R.id.about_version);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // Six taps are not enough: no token is requested and no dialog appears.
        for (int i = 0; i < 6; i++) {
            version.performClick();
        }
        idle(1);
        assertEquals(0, TokenFromTest.requests);
        assertNull(ShadowDialog.getLatestDialog());

        // The seventh tap requests the token, copies it to the clipboard and shows the
        // confirmation dialog.
        version.performClick();
        idle(1);
        Dialog copied = ShadowDialog.getLatestDialog();
        assertTrue(copied.isShowing());
        assertEquals("FCM token added to clipboard", ((TextView) copied.findViewById(R.id.messageView)).getText().toString());
        assertEquals("token-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The counter restarted after the seventh tap, so six more taps leave requests at 1; tap
        // fourteen is the next seventh and yields "token-2".
        for (int i = 0; i < 6; i++) {
            version.performClick();
        }
        assertEquals("the count starts over", 1, TokenFromTest.requests);
        version.performClick();
        idle(1);
        assertEquals("token-2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void termsOfUseOpenTheSiteTermsInTheApp() throws Exception {
        Intent terms = fromSiteLink("/info/termsofuse");
        assertEquals(TOSActivity.class.getName(), app().getPackageManager().resolveActivity(terms, 0).activityInfo.name);
        TOSActivity screen = Robolectric.buildActivity(TOSActivity.class, terms).setup().get();
        WebView webView = screen.findViewById(R.id.web_view);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The terms load from the replacement server's /site path rather than the public host, so
        // page() can fetch the same address.
        assertEquals(server.baseUrl() + "/site/info/termsofuse", url);
        assertTrue(page(url).contains("<h1>Terms of use</h1>"));
        assertLinksLeaveTheApp(webView);
    }

    @Test
    public void privacyPolicyLoadsTheSitePage() throws Exception {
        HostSupport.startProviders();
        PrivacyPolicyActivity screen = Robolectric.buildActivity(PrivacyPolicyActivity.class, new Intent(app(), PrivacyPolicyActivity.class)).setup().get();
        WebView webView = screen.findViewById(R.id.privacy_policy_webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        // Same pattern as the terms: the WebView's last URL is the server's privacy page, and
        // links inside it leave the app.
        assertEquals(server.baseUrl() + "/site/info/privacy", url);
        assertTrue(page(url).contains("<h1>Privacy policy</h1>"));
        assertLinksLeaveTheApp(webView);
    }

    @Test
    public void videoAndWebsiteLinksOpenTheSitePagesInTheBrowser() throws Exception {
        Intent video = fromDrawer(NavigationTarget.VideoAction);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // An intent with no component means no app screen handles it, so the browser opens it.
        assertNull("no screen of the app: the browser opens it", video.getComponent());
        // The video address carries a query; the server ignores it, so page() still gets the video
        // page.
        assertTrue(video.getDataString().startsWith(server.baseUrl() + "/site/video?"));
        assertTrue(page(video.getDataString()).contains("<h1>Video</h1>"));
        // The site's root page links to the privacy page.
        assertTrue(page(server.baseUrl() + "/site/").contains("info/privacy"));
    }

    @Test
    public void sitePagesOpenInTheAppsWebViews() throws Exception {
        HostSupport.startProviders();
        // a site page link the dictionary gets opens in WebViewActivity, marked as opened from the app
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.dictionary.example/pages/help/start"), app(), DictionaryActivity.class);
        DictionaryActivity dictionary = Robolectric.buildActivity(DictionaryActivity.class, link).setup().get();
        Intent web = HostSupport.nextStartedActivity(2);
        assertTrue(dictionary.isFinishing());
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        WebViewActivity webScreen = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals("http://www.dictionary.example/pages/help/start?fromApp=true",
                shadowOf((WebView) webScreen.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Going back from a page opened by link starts Home and closes the web screen.
        webScreen.onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(webScreen.isFinishing());
        // only http(s) pages
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://127.0.0.1/x"), app(), WebViewActivity.class);
        // A non-http(s) address makes WebViewActivity finish at once instead of loading it.
        assertTrue(Robolectric.buildActivity(WebViewActivity.class, other).setup().get().isFinishing());

        // the professional translation link under a machine translation opens WebViewWithBarActivity
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(app(), DictionaryActivity.class).putExtra(SearchManager.QUERY, "big dog");
        DictionaryActivity results = Robolectric.buildActivity(DictionaryActivity.class, search).setup().get();
        ListView list = results.findViewById(R.id.translationList);
        View professional = null;
        // Polls up to ten idle seconds, building each adapter row and keeping the first that has
        // the link layout; rows without it give null from findViewById, so the scan goes on.
        for (int wait = 0; wait < 10 && professional == null; wait++) {
            idle(1);
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount() && professional == null; i++) {
                professional = adapter.getView(i, null, list).findViewById(R.id.targumore_link_layout);
            }
        }
        // Clears earlier starts from the search screen so the next started intent is the link's.
        shadowOf(app()).clearNextStartedActivities();
        professional.performClick();
        Intent bar = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebViewWithBarActivity.class.getName(), bar.getComponent().getClassName());
        WebViewWithBarActivity barScreen = Robolectric.buildActivity(WebViewWithBarActivity.class, bar).setup().get();
        String url = shadowOf((WebView) barScreen.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The bar screen loads the server's translation page and stays open.
        assertEquals(server.baseUrl() + "/site/translation", url);
        assertFalse(barScreen.isFinishing());
        assertTrue(page(url).contains("<h1>Professional translation</h1>"));
    }
}
