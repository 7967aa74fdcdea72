/*
 * Builds an account settings screen from an XML resource, backed by the "LOGIN_DATA" shared
 * preferences file. On every resume, refreshPreferences removes, enables or relabels entries, and
 * then attachListeners walks the preference tree to attach one of two shared listeners to each
 * leaf. The click listener maps a key to a navigation target or a direct action. The change
 * listener stores language, observer and ad choices. Both listeners send an analytics event, and
 * list preferences open their dialog through ThemedDialogFragment.
 */
package app.account.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationManagerCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import androidx.core.view.ViewCompat;

import app.R;
import app.config.AppConfig;
import app.config.NavigationTarget;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.modules.AnalyticsHelper;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;

import java.util.Arrays;

public class SettingsFragment2 extends PreferenceFragmentCompat {
    /**
     * Compares the clicked key against string-resource keys in order, and the first match wins.
     * Keys that set a target are opened through IntentNavigator after the chain, while actions
     * handled inline leave target null. An unknown key still produces the analytics event, and
     * returning true marks the click as handled.
     */
    Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            NavigationTarget target;
            if (getActivity().getString(R.string.pref_about).equals(preference.getKey()))
                target = NavigationTarget.AboutAction;
            else if (getActivity().getString(R.string.pref_terms_of_use).equals(preference.getKey()))
                target = NavigationTarget.TermOfUseAction;
            else if (getActivity().getString(R.string.pref_change_password).equals(preference.getKey()))
                target = NavigationTarget.ChangePasswordActivity;
            else if (getActivity().getString(R.string.pref_premium_prompt).equals(preference.getKey())) {
                Utilities.promptPremium(getActivity());
                target = null;
            } else if (getActivity().getString(R.string.pref_choose_level).equals(preference.getKey()))
                target = NavigationTarget.ChooseLevelActivity;
            else if (getActivity().getString(R.string.pref_show_dialog).equals(preference.getKey())) {
                IntentNavigator.showDialog(getActivity());
                target = null;
            } else if (getActivity().getString(R.string.pref_website).equals(preference.getKey()))
                target = NavigationTarget.GoToWebsiteAction;
            else if (getActivity().getString(R.string.pref_privacy_policy).equals(preference.getKey()))
                target = NavigationTarget.PrivacyPolicyActivity;
            else if (getActivity().getString(R.string.pref_notifications).equals(preference.getKey())) {
                // On API 21 and above this opens the app's notification settings with its package
                // and uid as extras. On API 19 it falls back to the app details screen. API 20 and
                // anything below 19 start nothing.
                if (Build.VERSION.SDK_INT >= 21) {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("app_package", getActivity().getPackageName());
                    intent.putExtra("app_uid", getActivity().getApplicationInfo().uid);
                    startActivity(intent);
                } else if (Build.VERSION.SDK_INT == 19) {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    startActivity(intent);
                }
                target = null;
            } else if (getActivity().getString(R.string.pref_upgrade).equals(preference.getKey())) {
                Utilities.startPurchasePremium(getActivity());
                target = null;
            } else
                target = null;

            if (target != null)
                IntentNavigator.startActivity(target, getActivity());
            // Sent for every click, with the raw preference key as the label.
            AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.settingsActivity, "SettingClickedAction", preference.getKey());
            return true;
        }
    };

    Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            // Built before any branch runs, so every change is logged; e.g. key "lang" with value
            // "en" gives "lang was set to en".
            String label = String.format("%s was set to %s", preference.getKey(), o.toString());

            // The language is stored as a boolean that is true only for "en", plus a marker that a
            // language was chosen. The edits are committed before the language is applied and the
            // activity is restarted.
            if (getActivity().getString(R.string.pref_language).equals(preference.getKey())) {
                SharedPrefsHelper.putBoolean(getActivity().getString(R.string.pref_language_english), o.equals("en"));
                SharedPrefsHelper.putBoolean("LANGUAGE_PREF_SET", true);
                SharedPrefsHelper.commitEdits();
                Utilities.updateLanguage(BritannicaAppliction.getInstance());

                Utilities.restartActivity(getActivity());
            } else if (getActivity().getString(R.string.pref_observers).equals(preference.getKey())) {
                // The casts require the observers and remove-ads preferences to produce Boolean
                // values; any other value type throws ClassCastException.
                Utilities.setObserversEnabled((Boolean) o);
            } else if (getActivity().getString(R.string.pref_remove_ads).equals(preference.getKey())) {
                AnalyticsHelper.setAdsRemoved((Boolean) o);
            }

            AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.settingsActivity, "SettingClickedAction", label);
            // Returning true lets the preference save the new value.
            return true;
        }
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come before addPreferencesFromResource so the inflated preferences read and write
        // the "LOGIN_DATA" file rather than the default one.
        getPreferenceManager().setSharedPreferencesName("LOGIN_DATA");
        addPreferencesFromResource(R.xml.account_settings2);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before attachListeners, so listeners are set only on entries that survive the
        // pruning. Running on each resume also refreshes state changed elsewhere, such as
        // notification permission or premium status.
        refreshPreferences();

        attachListeners(this.getPreferenceScreen());
        this.getListView().setVerticalScrollBarEnabled(true);
    }

    /**
     * Depth-first walk: groups such as categories are recursed into and get no listener
     * themselves.
     */
    private void attachListeners(PreferenceGroup prefGroup) {
        prefGroup.getPreferenceCount();
        for (int i = 0; i < prefGroup.getPreferenceCount(); ++i) {
            Preference pref = prefGroup.getPreference(i);
            if (pref instanceof PreferenceGroup) {
                attachListeners((PreferenceGroup) pref);
            } else {
                // plain preferences act on click, all others on value change
                if (pref.getClass().equals(Preference.class)) {
                    pref.setOnPreferenceClickListener(clickListener);
                } else {
                    pref.setOnPreferenceChangeListener(changeListener);
                }
                Log.i(getClass().getSimpleName(), "pref name = " + pref.getTitle());
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.getListView().setVerticalScrollBarEnabled(true);
        // Settings version 5 forces layout direction 1, which ViewCompat defines as right-to-left.
        if (AppConfig.getSettingsVersion() == 5)
            ViewCompat.setLayoutDirection(this.getListView(), 1);
    }

    /**
     * Order of steps: guest check, removal of choose-level, upgrade state, dev-only entries,
     * website, language summary, then notifications.
     */
    private void refreshPreferences() {
        hidePasswordPrefIfGuest();

        // Removed on every refresh whatever the user's state, so the choose-level click branch is
        // not reachable from this screen.
        removePreference(getActivity().getString(R.string.pref_choose_level));

        // Free users get the upgrade entry enabled. Premium users get it disabled, with a
        // check-mark prefix and a stored flag. The isEnabled guard means the mark is added only
        // once across resumes, e.g. "Upgrade" becomes "✓Upgrade" on the first resume and stays
        // that way after.
        boolean isPremiumUser = !Utilities.isFreeUser();
        String updateKey = getString(R.string.pref_upgrade);
        Preference updatePref = findPreference(updateKey);
        if (updatePref != null) {
            if (!isPremiumUser) {
                updatePref.setEnabled(true);
            } else {
                if (updatePref.isEnabled()) {
                    SharedPrefsHelper.putBoolean(getString(R.string.pref_upgrade), true);
                    updatePref.setTitle("\u2713" + updatePref.getTitle());
                    updatePref.setEnabled(false);
                }
            }
        }

        // Outside dev mode, the premium prompt, remove-ads and debug entries are dropped.
        if (!AppConfig.devMode) {
            removePreference(getActivity().getString(R.string.pref_premium_prompt));
            removePreference(getActivity().getString(R.string.pref_remove_ads));
            removePreference(getActivity().getString(R.string.pref_debug));
        }

        // With no website URL configured, the website entry is removed from its category.
        if (AppConfig.websiteUrl == null) {
            removePreferenceFromCategory(getActivity().getString(R.string.pref_website), (PreferenceCategory) findPreference(getActivity().getString(R.string.pref_category_website)));
        }

        String languageKey = getActivity().getString(R.string.pref_language);
        // The cast requires the language key to name a ListPreference; if the key is absent,
        // findPreference returns null and setValue throws.
        ListPreference lp = (ListPreference) findPreference(languageKey);
        lp.setValue(SharedPrefsHelper.getString(languageKey));
        // If getValue() is not found in getEntryValues(), indexOf returns -1 and the array access throws. If it
        // equals the second element of getEntryValues(), the second element of getEntries() is used.
        lp.setSummary(lp.getEntries()[Arrays.asList(lp.getEntryValues()).indexOf(lp.getValue())]);

        // The notifications entry stays only on API 19 and above, and only when the server pattern
        // matches; otherwise it is removed from its category.
        if (Build.VERSION.SDK_INT >= 19 && isNotificationToggleSupported()) {
            final boolean notificationsEnabled = NotificationManagerCompat.from(getActivity()).areNotificationsEnabled();
            final Preference notify = findPreference(getString(R.string.pref_notifications));
            // Passes the inverse of the enabled state, so dependent preferences are disabled while
            // system notifications are off.
            notify.notifyDependencyChange(!NotificationManagerCompat.from(getActivity()).areNotificationsEnabled());
            notify.setTitle(getString(notificationsEnabled ? R.string.notifications_enabled : R.string.notifications_disabled));
        } else
            removePreferenceFromCategory(getActivity().getString(R.string.pref_notifications), (PreferenceCategory) findPreference(getActivity().getString(R.string.pref_category_notifications)));
    }

    /**
     * Offers password change only to logged-in users who are not Facebook users.
     */
    public void hidePasswordPrefIfGuest() {
        if (!(ApplicationData.getInstance().getUserDetails().isLoggedInUser())
                || ApplicationData.getInstance().getUserDetails().isFaceBookUser) {
            removePreference(getActivity().getString(R.string.pref_change_password));
        }
    }

    /**
     * Prepends the check mark on each call, without the isEnabled guard or the stored flag used in
     * refreshPreferences. It requires the upgrade entry to be present.
     */
    public void markUpdateSeen() {
        Preference updatePref = findPreference(getString(R.string.pref_upgrade));
        updatePref.setEnabled(false);
        updatePref.setTitle("\u2713" + updatePref.getTitle());
    }

    void removePreference(String pref) {
        removePreferenceFromCategory(pref, null);
    }

    /**
     * Does nothing when the key is not found. A null category means the group returned by getPreferenceScreen().
     */
    void removePreferenceFromCategory(String pref, PreferenceCategory c) {
        Preference p = findPreference(pref);
        if (p != null) {
            PreferenceGroup group = c;
            // A null category, including one that findPreference did not find, falls back to the
            // root screen.
            if (c == null) {
                group = getPreferenceScreen();
            }
            group.removePreference(p);
        }
    }

    /**
     * The server map links app version codes to a regex that is matched against the SDK_INT
     * string. The loop requires keys to iterate in ascending order and stops at the first key
     * above the version code. Example: keys 100, 200 and 300 with version code 250 select the
     * pattern under 200. If every key is above the version code, key stays 0 and the pattern
     * stored under 0 is used.
     */
    boolean isNotificationToggleSupported() {
        if (BritannicaAppliction.getInstance().serverSettings.Config_ShowDisableAllNotificationsForApiVersions == null) {
            return false;
        }

        // use the pattern stored under the highest key not above the app's version code
        int versionCode = Utilities.getVersionCode(BritannicaAppliction.getInstance());
        Integer key = 0;
        for (Integer apiVersion : BritannicaAppliction.getInstance().serverSettings.Config_ShowDisableAllNotificationsForApiVersions.keySet()) {
            if (apiVersion.intValue() > versionCode) {
                break;
            }
            key = apiVersion;
        }
        return String.valueOf(Build.VERSION.SDK_INT).matches(BritannicaAppliction.getInstance().serverSettings.Config_ShowDisableAllNotificationsForApiVersions.get(key));
    }

    /**
     * List preferences use ThemedDialogFragment. Setting this fragment as the target lets the
     * dialog look up the preference by its key. Other preference types get the default handling.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference pref) {
        if (pref instanceof ListPreference) {
            final PreferenceDialogFragmentCompat df = ThemedDialogFragment.newInstance(pref.getKey());
            df.setTargetFragment(this, 0);
            df.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(pref);
        }
    }
}
