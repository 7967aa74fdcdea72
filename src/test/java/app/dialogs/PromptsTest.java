/*
 * Robolectric tests, run with the main looper paused, that drive real activities (Home, or About
 * Us used as a bare host) and check which dialogs appear, what they show, and what they store. The
 * helpers share state across steps. ShadowDialog keeps a list of every shown dialog, so tests
 * reset it before each phase to limit `latest` to that phase. Persistent counters and timestamps
 * live in SharedPrefsHelper, and the coin balance lives in DataRefresher. Static or singleton
 * fields that the tests change, such as the upgrade-skip flag and the last quiz score, are put
 * back in `finally` blocks.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmerel.common.activities.AboutUsActivity;
import com.elmerel.common.activities.SplashActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.ServerSettingsDataModel;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.weltevex.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.Consumer;
import java.util.concurrent.TimeUnit;

import app.HostSupport;
import app.R;
import app.WithReplacementServer;

/** The share, rate, upgrade, what's-new and tutorial prompts, and the message dialogs, each shown when its rule says. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PromptsTest extends WithReplacementServer {
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * With the looper paused, posted work runs only when the test advances the clock. This call
     * moves virtual time forward by `millis` and runs every task that falls due in that span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static HomeActivity home(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume. The one-second idle then
        // lets delayed posts run, such as a dialog Home shows after it starts.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        idle(1000);
        return home;
    }

    /** The last dialog of this type still on screen, or null. */
    private static <T extends Dialog> T latest(Class<T> type) {
        T found = null;
        // A dialog stays in the shown list after it is dismissed, so the isShowing check skips
        // closed ones. When several still show, the last one in the list wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) found = type.cast(dialog);
        }
        return found;
    }

    private static Activity host() throws Exception {
        HostSupport.startProviders();
        // About Us here serves only as a running activity for dialogs to attach to; the providers
        // are started before it is built.
        return Robolectric.buildActivity(AboutUsActivity.class, new Intent(app(), AboutUsActivity.class)).setup().get();
    }

    @Test
    public void whatsNewShowsOnHomeOnceAfterAnUpdate() throws Exception {
        HostSupport.startProviders();
        home(new Intent(app(), HomeActivity.class));
        WhatsNewDialog whatsNew = latest(WhatsNewDialog.class);
        assertNotNull("first start of version 1", whatsNew);
        // Three entries are expected for version 1, and the version is recorded at 1 under
        // shownVersionKey. That stored value is what keeps the second start from showing the
        // dialog again.
        assertEquals(3, ((LinearLayout) whatsNew.findViewById(R.id.whats_new_items)).getChildCount());
        assertEquals(1, SharedPrefsHelper.getInt(WhatsNewDialog.shownVersionKey));
        whatsNew.findViewById(R.id.whats_new_got_it).performClick();
        assertFalse(whatsNew.isShowing());

        // The reset clears the first start's dialogs, so the null check below sees only what the
        // second Home shows.
        ShadowDialog.reset();
        home(new Intent(app(), HomeActivity.class));
        assertEquals("already shown in this version", null, latest(WhatsNewDialog.class));
    }

    /**
     * Opens Home, lets it take the settings from the server, applies what the server is to say
     * (as its settings reply would) and brings Home back to the front, where the prompt is decided.
     */
    private static HomeActivity homeAfterServerSays(Consumer<ServerSettingsDataModel> serverSays) throws Exception {
        ServerSettingsDataModel bundled = BritannicaAppliction.getInstance().serverSettings;
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent(app(), HomeActivity.class)).setup();
        // The loop waits until the application holds a new settings object, which is an identity
        // check against the bundled one. Each pass idles 100 ms of looper time and sleeps 20 ms of
        // real time, so work off the main thread can finish. It gives up after 100 passes; in that
        // case the lambda edits whichever object is current.
        for (int i = 0; i < 100 && BritannicaAppliction.getInstance().serverSettings == bundled; i++) {
            idle(100);
            Thread.sleep(20);
        }
        // The settings object is changed in place, as though the server's reply had carried these
        // values.
        serverSays.accept(BritannicaAppliction.getInstance().serverSettings);
        ShadowDialog.reset();
        // Pausing and resuming makes Home decide its prompt again, now with the edited settings.
        // The reset just before means only a dialog from this resume is found.
        controller.pause().resume();
        idle(500);
        return controller.get();
    }

    @Test
    public void outdatedAppIsSentToTheStoreFromHome() throws Exception {
        HostSupport.startProviders();
        // upgradeSkipped is static, so it outlives a single test; it is cleared here so the prompt
        // can appear.
        BetaUpgradeDialog.upgradeSkipped = false;
        HomeActivity home = homeAfterServerSays(settings -> settings.Config_Latest_App_Version = "2");
        BetaUpgradeDialog upgrade = latest(BetaUpgradeDialog.class);
        assertNotNull(upgrade);
        upgrade.findViewById(R.id.upgrade_button).performClick();
        idle(100);
        // The Upgrade button opens the store's market: URI for this package and finishes Home.
        assertEquals("market://details?id=" + app().getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void upgradeSkipsLastForTheProcessUntilTheLimitAndBetasNeedPermission() throws Exception {
        HostSupport.startProviders();
        BetaUpgradeDialog.upgradeSkipped = false;
        try {
            HomeActivity home = homeAfterServerSays(settings -> {
                settings.Config_allow_upgrade_skip_times = 1;
                settings.Config_Latest_App_Version = "2";
            });
            // Cancelling counts as a skip: the counter reaches 1 and Home stays open. The static
            // flag then hides the prompt for the rest of this run, as the next check shows.
            latest(BetaUpgradeDialog.class).cancel();
            idle(100);
            assertEquals(1, SharedPrefsHelper.getInt("TIMES_UPGRADE_SKIPPED"));
            assertFalse(home.isFinishing());
            homeAfterServerSays(settings -> settings.Config_Latest_App_Version = "2");
            assertEquals("skipped for this run", null, latest(BetaUpgradeDialog.class));

            // a beta the server no longer allows is asked again; past the skip limit the store opens
            shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.1b2";
            HomeActivity again = homeAfterServerSays(settings -> {
                settings.Config_allow_upgrade_skip_times = 1;
                settings.Config_allow_beta = false;
            });
            // The skip limit of 1 was already used by the earlier cancel. This time cancelling
            // sends the user to the store and finishes Home instead of being allowed.
            latest(BetaUpgradeDialog.class).cancel();
            idle(100);
            assertEquals("market://details?id=" + app().getPackageName(), shadowOf(again).getNextStartedActivity().getDataString());
            assertTrue(again.isFinishing());

            // The flag is cleared so the prompt is decided afresh; with betas allowed, no dialog
            // should come.
            BetaUpgradeDialog.upgradeSkipped = false;
            homeAfterServerSays(settings -> settings.Config_allow_beta = true);
            assertEquals("betas allowed, version current", null, latest(BetaUpgradeDialog.class));
        } finally {
            // Restores the static flag even when an assertion fails, so later tests start
            // unskipped.
            BetaUpgradeDialog.upgradeSkipped = false;
        }
    }

    @Test
    public void shareOfferIsShownOncePerPeriodUntilSharedTwice() throws Exception {
        Activity host = host();
        new ShareAppDialog(host).show();
        ShareAppDialog share = latest(ShareAppDialog.class);
        assertEquals("Share the app with friends and get 100 coins!", ((TextView) share.findViewById(R.id.shareMessageView)).getText().toString());
        int coins = DataRefresher.getInstance().getBalance();
        share.findViewById(R.id.shareButton).performClick();
        assertFalse(share.isShowing());
        // Sharing closes the dialog, adds exactly 100 coins, and after 300 ms of idle starts an
        // ACTION_SEND chooser from the application context.
        assertEquals(coins + 100, DataRefresher.getInstance().getBalance());
        idle(300);
        assertEquals(Intent.ACTION_SEND, shadowOf(app()).getNextStartedActivity().getAction());

        ShadowDialog.reset();
        new ShareAppDialog(host).show();
        assertEquals("shown less than 30 days ago", null, latest(ShareAppDialog.class));
        // A timestamp exactly 30 days back is accepted at the next show, so an age of 30 days
        // counts as a full period.
        long monthAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);
        SharedPrefsHelper.putLong("PREF_LAST_TIME_SHARE_APP_DIALOG_WAS_SHOWN", monthAgo);
        new ShareAppDialog(host).show();
        latest(ShareAppDialog.class).findViewById(R.id.shareButton).performClick();

        ShadowDialog.reset();
        // The period has elapsed again, yet the dialog stays away: two shares end the offer for
        // good.
        SharedPrefsHelper.putLong("PREF_LAST_TIME_SHARE_APP_DIALOG_WAS_SHOWN", monthAgo);
        new ShareAppDialog(host).show();
        assertEquals("shared twice: never again", null, latest(ShareAppDialog.class));
    }

    @Test
    public void rateOfferComesAfterGoodGamesOncePerMonthUntilRated() throws Exception {
        Activity host = host();
        // The shared quiz score is saved here and restored in `finally`, because the singleton
        // outlives this test.
        int score = ApplicationData.getInstance().lastQuizScore;
        // A one-element array lets the lambda count how many times the dialog was dismissed.
        final int[] dismissed = {0};
        Runnable onDismiss = () -> dismissed[0]++;
        try {
            ApplicationData.getInstance().lastQuizScore = 70;
            // Games scoring 70 do not count. After them it still takes three refused good games
            // and a fourth shown one, so only scores at or above the threshold add to the count.
            for (int i = 0; i < 4; i++) {
                assertFalse("score below 80", RateUsDialog.showIfEligible(host, "vocab", onDismiss));
            }
            ApplicationData.getInstance().lastQuizScore = 90;
            for (int game = 1; game <= 3; game++) {
                assertFalse("game " + game, RateUsDialog.showIfEligible(host, "vocab", onDismiss));
            }
            assertTrue("every 4th good game", RateUsDialog.showIfEligible(host, "vocab", onDismiss));
            RateUsDialog rate = latest(RateUsDialog.class);
            assertEquals("Rate us and get 200 coins!", ((TextView) rate.findViewById(R.id.rateMessageView)).getText().toString());
            rate.findViewById(R.id.laterButton).performClick();
            idle(100);
            assertEquals(1, dismissed[0]);
            // Four more good games would reach the every-fourth count again, but the mark for this
            // month blocks the dialog.
            for (int game = 1; game <= 4; game++) {
                assertFalse("once a month", RateUsDialog.showIfEligible(host, "vocab", onDismiss));
            }

            // The key joins the Calendar month index (0 to 11) with the year; writing 0 under it
            // clears this month's mark.
            SharedPrefsHelper.putInt("RATE_US_SHOWN_MONTH" + java.util.Calendar.getInstance().get(java.util.Calendar.MONTH)
                    + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), 0);
            assertTrue("a new month", RateUsDialog.showIfEligible(host, "quickquizzes", onDismiss));
            int coins = DataRefresher.getInstance().getBalance();
            // Rating adds 200 coins and closes the dialog, which runs onDismiss a second time.
            // With no Play Store app, the store's web page is opened.
            latest(RateUsDialog.class).findViewById(R.id.rateButton).performClick();
            idle(100);
            assertEquals(coins + 200, DataRefresher.getInstance().getBalance());
            assertEquals("no Play Store here: its web page", "https://play.google.com/store/apps/details?id=" + app().getPackageName(),
                    shadowOf(app()).getNextStartedActivity().getDataString());
            assertEquals(2, dismissed[0]);
            // Both gates are forced open (a high game count and a cleared month), and the dialog
            // still refuses: rating ends the offer.
            SharedPrefsHelper.putInt("GAMES_WITHOUT_RATE_US", 10);
            SharedPrefsHelper.putInt("RATE_US_SHOWN_MONTH" + java.util.Calendar.getInstance().get(java.util.Calendar.MONTH)
                    + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), 0);
            assertFalse("rated: never again", RateUsDialog.showIfEligible(host, "vocab", onDismiss));
        } finally {
            ApplicationData.getInstance().lastQuizScore = score;
        }
    }

    @Test
    public void tutorialLinkShowsTheThreePageTutorialOnHome() throws Exception {
        HostSupport.startProviders();
        // A site link opened through Splash should forward to Home carrying the tutorial request.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.dictionary.example/Dialogs/ShareTutorial"))).setup();
        Intent intent = HostSupport.nextStartedActivity(3);
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        HomeActivity home = home(intent);
        // The tutorial is a dialog fragment that Home adds under the tag "dialog".
        TutorialDialogFragment tutorial = (TutorialDialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(tutorial.getDialog().isShowing());
        TextView next = tutorial.getView().findViewById(R.id.nextButton);
        View back = tutorial.getView().findViewById(R.id.backButton);
        // On page 1 Back is hidden; it appears on page 2, and on page 3 Next reads as the finish
        // label.
        assertEquals(View.GONE, back.getVisibility());
        next.performClick();
        assertEquals(View.VISIBLE, back.getVisibility());
        next.performClick();
        assertEquals(home.getString(R.string.finishLabel), next.getText().toString());
        next.performClick();
        idle(500);
        // After Finish, the fragment's dialog is either released or no longer showing; either
        // passes.
        assertTrue(tutorial.getDialog() == null || !tutorial.getDialog().isShowing());
    }

    @Test
    public void singleMessageDialogKeepsOneMessageAndTimedOnesCloseThemselves() throws Exception {
        Activity host = host();
        final boolean[] closed = {false};
        SingleMessageDialog.showMessageWithAction(host, "First", false, false, () -> closed[0] = true);
        Dialog first = latest(SingleMessageDialog.class);
        assertEquals(host.getString(R.string.DialogTitle), ((TextView) first.findViewById(R.id.headingView)).getText().toString());
        // An empty message is ignored, so the first dialog stays open.
        SingleMessageDialog.showMessage(host, "", false);
        assertTrue("an empty message shows nothing", first.isShowing());
        LinearLayout buttons = first.findViewById(R.id.buttonContainer);
        // The last button in the container closes the dialog and runs the action passed in.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        assertFalse(first.isShowing());
        assertTrue(closed[0]);

        SingleMessageDialog.showMessage(host, "Second", false);
        Dialog second = latest(SingleMessageDialog.class);
        SingleMessageDialog.showNotice(host, "Third");
        Dialog third = latest(SingleMessageDialog.class);
        // Showing a notice closes the message that is open, so only one message shows at a time.
        assertFalse("one message at a time", second.isShowing());
        assertEquals(host.getString(R.string.TimedDialogTitle), ((TextView) third.findViewById(R.id.headingView)).getText().toString());
        // Six seconds of looper time is enough for the timed notice to dismiss itself.
        idle(6000);
        assertFalse("a timed message closes itself", third.isShowing());
    }
}
