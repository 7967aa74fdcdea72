/*
 * Drives the Settings screen under Robolectric with a paused main looper. It opens the screen from
 * Home's drawer or directly, finds the SettingsFragment2 among the activity's fragments, clicks
 * preference rows through the fragment's RecyclerView and reads what was started from the
 * application shadow. The three tests cover what each entry opens or toggles for a guest, the
 * screen restarting on a language change, and who gets the change-password entry.
 */
package com.elmerel.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elmerel.common.models.UserDetails;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.utilities.Utilities;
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

import app.HostSupport;
import app.R;
import app.WithReplacementServer;
import app.account.ui.SettingsFragment2;
import app.account.ui.ThemedDialogFragment;
import app.config.NavigationTarget;

/** The Settings screen the drawer opens, each entry doing what SettingsFragment2 does. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsActivityTest extends WithReplacementServer {
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * With the looper paused, posted work runs only when the test advances it; one second of
     * looper time lets pending messages and short delays run before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Returns the first SettingsFragment2 attached to the activity, or null if there is none;
     * callers dereference the result directly, so a screen without the fragment fails with a
     * NullPointerException.
     */
    private static SettingsFragment2 fragment(SettingsActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment2) {
                return (SettingsFragment2) f;
            }
        }
        return null;
    }

    /**
     * findPreference gives null when the key is not in the fragment's hierarchy, which the tests
     * use to assert that an entry is hidden.
     */
    private static Preference pref(SettingsActivity activity, int keyRes) {
        return fragment(activity).findPreference(activity.getString(keyRes));
    }

    /** Clicks the entry's row in the settings list and returns the activity it started, or null. */
    private static Intent click(SettingsActivity activity, int keyRes) {
        RecyclerView list = fragment(activity).getListView();
        // The adapter position comes from the preference object itself, so it follows whatever
        // entries are hidden; the preference must exist here or the lookup fails.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(pref(activity, keyRes));
        list.scrollToPosition(position);
        // Without a measure and layout pass the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition would return null; the exact 1080 by 2400 size gives it
        // a screen to fill after scrolling to the row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2400);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        // getNextStartedActivity consumes the intent, so each click reports only what it started
        // itself.
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * setup runs the activity through its lifecycle to resumed; the controller is returned so a
     * test can reach a recreated activity through get().
     */
    private static ActivityController<SettingsActivity> openSettings() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app(), SettingsActivity.class)).setup();
        idle();
        return controller;
    }

    @Test
    public void drawerSettingsEntriesOpenWhatTheCodeOpens() throws Exception {
        HostSupport.startProviders();
        // An empty UserDetails makes the user a guest for this test.
        ApplicationData.getInstance().setUserDetails(new UserDetails(), false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app(), HomeActivity.class)).setup().get();
        idle();
        // Drops the intents Home started while it was set up, so the drawer tap's intent is the
        // one found next.
        shadowOf(app()).clearNextStartedActivities();
        HostSupport.tapDrawerItem(home, NavigationTarget.SettingsActivity);
        Intent opened = HostSupport.nextStartedActivity(2);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        idle();

        // a guest in the production build: no change password, no debug entries
        assertNull(pref(settings, R.string.pref_change_password));
        assertNull(pref(settings, R.string.pref_remove_ads));
        assertNull(pref(settings, R.string.pref_choose_level));

        Intent notifications = click(settings, R.string.pref_notifications);
        // The notifications entry opens the system's per-app notification settings and names this
        // package in the app_package extra.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notifications.getAction());
        assertEquals(app().getPackageName(), notifications.getStringExtra("app_package"));

        assertTrue(Utilities.hasObservers());
        // Two clicks check that the switch flips both its own checked state and
        // Utilities.hasObservers, and they leave it on for the steps that follow.
        click(settings, R.string.pref_observers);
        assertFalse(((SwitchPreferenceCompat) pref(settings, R.string.pref_observers)).isChecked());
        assertFalse("sounds are off", Utilities.hasObservers());
        click(settings, R.string.pref_observers);
        assertTrue(Utilities.hasObservers());

        assertEquals(AboutUsActivity.class.getName(), click(settings, R.string.pref_about).getComponent().getClassName());
        assertEquals(TOSActivity.class.getName(), click(settings, R.string.pref_terms_of_use).getComponent().getClassName());
        assertEquals(PrivacyPolicyActivity.class.getName(), click(settings, R.string.pref_privacy_policy).getComponent().getClassName());
        Intent website = click(settings, R.string.pref_website);
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        // server comes from WithReplacementServer, so the website link must be built from that
        // server's base URL.
        assertTrue(website.getDataString().startsWith(server.baseUrl() + "/site/?"));

        // no store answers here, so the free user stays free and can try again
        assertNull(click(settings, R.string.pref_upgrade));
        assertTrue(Utilities.isFreeUser());
        assertTrue(pref(settings, R.string.pref_upgrade).isEnabled());
    }

    @Test
    public void languageSwitchRestartsTheScreenInTheChosenLanguage() throws Exception {
        HostSupport.startProviders();
        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity before = controller.get();
        assertEquals("English", pref(before, R.string.pref_language).getSummary());

        click(before, R.string.pref_language);
        // The language entry shows its list in a ThemedDialogFragment under the tag the preference
        // library uses for its dialogs; item 1 of that dialog's list is then picked.
        assertTrue(before.getSupportFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG") instanceof ThemedDialogFragment);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        idle();

        // controller.get returns the recreated activity, so a different instance proves the screen
        // was restarted.
        SettingsActivity after = controller.get();
        assertTrue("the screen was restarted", after != before);
        assertFalse(Utilities.isEnglishLanguage(app()));
        // Java may report Hebrew under its legacy code iw, so the code is turned into he before
        // comparing.
        assertEquals("he", app().getResources().getConfiguration().getLocales().get(0).getLanguage().replace("iw", "he"));
        assertEquals("עברית", pref(after, R.string.pref_language).getSummary());
        assertEquals("right-to-left settings", 5, Utilities.getSettingsVersion());

        // Picking item 0 switches back to English, which the last assertions check and which
        // leaves English for other tests.
        click(after, R.string.pref_language);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        idle();
        assertTrue(Utilities.isEnglishLanguage(app()));
        assertEquals("English", pref(controller.get(), R.string.pref_language).getSummary());
        assertEquals(3, Utilities.getSettingsVersion());
    }

    @Test
    public void changePasswordIsOfferedOnlyToSignedInEmailUsers() throws Exception {
        HostSupport.startProviders();
        UserDetails user = new UserDetails("demo@example.com", "demo@example.com", "ZGVtb0BleGFtcGxlLmNvbTpzZWNyZXQx");
        // A user with an email address is set as the signed-in user before the screen is opened,
        // so the screen lists the change-password entry.
        ApplicationData.getInstance().setUserDetails(user, false);
        try {
            SettingsActivity settings = openSettings().get();
            assertNotNull(pref(settings, R.string.pref_change_password));
            assertEquals(ChangePasswordActivity.class.getName(), click(settings, R.string.pref_change_password).getComponent().getClassName());

            // The same user object is marked as a Facebook user, and a newly opened screen no
            // longer lists the entry.
            user.isFaceBookUser = true;
            assertNull(pref(openSettings().get(), R.string.pref_change_password));
        } finally {
            // The finally block restores a guest, so a failed assertion cannot leave a signed-in
            // user in the shared ApplicationData instance for later checks.
            ApplicationData.getInstance().setUserDetails(new UserDetails(), false);
        }
        assertNull(pref(openSettings().get(), R.string.pref_change_password));
    }
}
