/*
 * Shows a preference screen from R.xml.settings backed by the "LOGIN_DATA" shared preferences.
 * Each onResume prunes entries that do not apply: change password, choose level, premium entries
 * under AppConfig.hidePremiumPrefs, and the website link. It also updates the premium entry's
 * state, adds a confirmation dialog to the language switch, and then gives every leaf preference
 * one shared click listener. That listener matches the clicked key against resource strings to
 * open a screen or apply a toggle, and sends an analytics event for every click. Confirming a
 * language change stores the choice and restarts the process.
 */
package app.account.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.util.Log;
import android.view.View;

import app.R;
import app.config.AppConfig;
import app.config.NavigationTarget;
import app.dialogs.MessageDialog;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.AnalyticsHelper;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;
import com.elmerel.common.views.MySwitchPreference;

public class SettingsFragment extends PreferenceFragment {
    /**
     * Keys are compared in a fixed order and the first match wins. A key that matches none is
     * still logged below.
     */
    private Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            String toggleString = "";
            if (preference instanceof MySwitchPreference) {
                // Only switch preferences get a "key was set to text" description for analytics.
                toggleString = preference.getKey() + " was set to " + ((MySwitchPreference) preference).getCurrentText();
            }
            NavigationTarget target = null;
            if (SettingsFragment.this.getActivity().getString(R.string.pref_about).equals(preference.getKey())) {
                target = NavigationTarget.AboutAction;
                IntentNavigator.startActivity(target, SettingsFragment.this.getActivity());
            } else if (SettingsFragment.this.getActivity().getString(R.string.pref_terms_of_use).equals(preference.getKey())) {
                target = NavigationTarget.TermOfUseAction;
                IntentNavigator.startActivity(target, SettingsFragment.this.getActivity());
            } else if (SettingsFragment.this.getActivity().getString(R.string.pref_change_password).equals(preference.getKey())) {
                target = NavigationTarget.ChangePasswordActivity;
                IntentNavigator.startActivity(target, SettingsFragment.this.getActivity());
            } else if (SettingsFragment.this.getActivity().getString(R.string.pref_premium).equals(preference.getKey())) {
                Utilities.promptPremium(SettingsFragment.this.getActivity());
            } else if (SettingsFragment.this.getActivity().getString(R.string.pref_choose_level).equals(preference.getKey())) {
                target = NavigationTarget.ChooseLevelActivity;
                IntentNavigator.startActivity(target, SettingsFragment.this.getActivity());
            } else if (SettingsFragment.this.getActivity().getString(R.string.pref_show_dialog).equals(preference.getKey())) {
                IntentNavigator.showDialog(SettingsFragment.this.getActivity());
            } else if (SettingsFragment.this.getActivity().getString(R.string.pref_observers).equals(preference.getKey())) {
                // The cast assumes the observers preference is a MySwitchPreference. The same
                // holds for remove ads below.
                Utilities.setObserversEnabled(((MySwitchPreference) preference).isChecked());
            } else if (SettingsFragment.this.getActivity().getString(R.string.pref_website).equals(preference.getKey())) {
                target = NavigationTarget.GoToWebsiteAction;
                IntentNavigator.startActivity(target, SettingsFragment.this.getActivity());
            } else if (SettingsFragment.this.getActivity().getString(R.string.pref_privacy_policy).equals(preference.getKey())) {
                target = NavigationTarget.PrivacyPolicyActivity;
                IntentNavigator.startActivity(target, SettingsFragment.this.getActivity());
            } else if (SettingsFragment.this.getActivity().getString(R.string.pref_remove_ads).equals(preference.getKey())) {
                AnalyticsHelper.setAdsRemoved(((MySwitchPreference) preference).isChecked());
            } else if (SettingsFragment.this.getActivity().getString(R.string.pref_purchase_premium).equals(preference.getKey())) {
                Utilities.startPurchasePremium(SettingsFragment.this.getActivity());
            }
            // toggleString still holds the literal assigned above only when the preference was not
            // a MySwitchPreference, and then the bare key is logged.
            if (toggleString == "") {
                toggleString = preference.getKey();
            }
            AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.settingsActivity, "SettingClickedAction", toggleString);
            // Returning true marks the click as handled.
            return true;
        }
    };

    /**
     * Walks the tree depth-first. Groups are recursed into and get no listener themselves. Only
     * leaves get the shared listener.
     */
    private void attachClickListeners(PreferenceGroup preferenceGroup) {
        for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
            Preference preference = preferenceGroup.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                attachClickListeners((PreferenceGroup) preference);
            } else {
                preference.setOnPreferenceClickListener(this.clickListener);
                Log.i(SettingsFragment.class.getSimpleName(), "pref name = " + preference.getTitle());
            }
        }
    }

    private void setupPreferences() {
        // Choose level is removed on every call, unconditionally.
        hideLoginPreferenceIfNeeded();
        removePreferenceByKey(getActivity().getString(R.string.pref_choose_level));
        // The handler returns false, so the framework does not change the switch value itself. The
        // value is stored only when the confirm button is pressed, and cancel leaves everything as
        // it was.
        findPreference(getActivity().getString(R.string.pref_language)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                MessageDialog.ButtonAction[] buttons = {new MessageDialog.ButtonAction(new View.OnClickListener() {
                    public void onClick(View view) {
                        // newValue is the switch's proposed Boolean value.
                        SharedPrefsHelper.putString(SettingsFragment.this.getActivity().getString(R.string.pref_language_text), ((MySwitchPreference) preference).getTextFor((Boolean) newValue));
                        SharedPrefsHelper.putBoolean(SettingsFragment.this.getActivity().getString(R.string.pref_language), (Boolean) newValue);
                        SharedPrefsHelper.putBoolean("LANGUAGE_PREF_SET", true);
                        SharedPrefsHelper.commitEdits();
                        // Preferences are committed and the language applied before restartApp
                        // ends the process, so the new value is in place when the app relaunches.
                        Utilities.updateLanguage(BritannicaAppliction.getInstance());
                        SettingsFragment.this.restartApp();
                    }
                }, SettingsFragment.this.getActivity().getString(R.string.dialog_confirm), false, true), new MessageDialog.ButtonAction(new View.OnClickListener() {
                    public void onClick(View view) {
                    }
                }, SettingsFragment.this.getActivity().getString(R.string.dialog_cancel))};
                Utilities.showMessageDialog(SettingsFragment.this.getActivity(), null, SettingsFragment.this.getActivity().getString(R.string.language_change_message), true, buttons);
                return false;
            }
        });
        // A free user gets the premium entry enabled. For a premium user the entry is stored as
        // true, prefixed with a check mark and disabled. The isEnabled check stops the mark from
        // being added again, since this runs on every onResume.
        boolean premium = !Utilities.isFreeUser();
        Preference premiumPreference = findPreference(getString(R.string.pref_premium));
        if (!premium) {
            premiumPreference.setEnabled(true);
        } else if (premiumPreference.isEnabled()) {
            SharedPrefsHelper.putBoolean(getString(R.string.pref_premium), true);
            premiumPreference.setTitle("✓" + premiumPreference.getTitle());
            premiumPreference.setEnabled(false);
        }
        if (AppConfig.hidePremiumPrefs) {
            removePreferenceByKey(getActivity().getString(R.string.pref_premium));
            removePreferenceByKey(getActivity().getString(R.string.pref_remove_ads));
            removePreferenceByKey(getActivity().getString(R.string.pref_premium_extra));
        }
        // With no website URL, the website entry is removed from the info category rather than
        // from the screen root.
        if (AppConfig.websiteUrl == null) {
            removePreferenceFromCategory(getActivity().getString(R.string.pref_website), (PreferenceCategory) findPreference(getActivity().getString(R.string.pref_category_info)));
        }
    }

    public void hideLoginPreferenceIfNeeded() {
        // Change password is removed for users who are not logged in and for Facebook users.
        if (!ApplicationData.getInstance().getUserDetails().isLoggedInUser() || ApplicationData.getInstance().getUserDetails().isFaceBookUser) {
            removePreferenceByKey(getActivity().getString(R.string.pref_change_password));
        }
    }

    void removePreferenceByKey(String key) {
        removePreferenceFromCategory(key, null);
    }

    /**
     * A null category removes the preference from the screen root. A key that is not found is
     * ignored.
     */
    void removePreferenceFromCategory(String key, PreferenceCategory preferenceCategory) {
        Preference preference = findPreference(key);
        if (preference != null) {
            if (preferenceCategory == null) {
                getPreferenceScreen().removePreference(preference);
            } else {
                preferenceCategory.removePreference(preference);
            }
        }
    }

    public void restartApp() {
        Intent launchIntentForPackage = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
        // Any earlier intent with request code 123456 is replaced.
        PendingIntent relaunch = PendingIntent.getActivity(getActivity(), 123456, launchIntentForPackage, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // State is saved here because System.exit below ends the process without the usual
        // shutdown callbacks.
        ApplicationData.getInstance().saveState();
        // The launch fires 100 ms later. This method then ends the current process.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, relaunch);
        System.exit(0);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The file name must be set before addPreferencesFromResource, so that the inflated
        // preferences read and write "LOGIN_DATA".
        getPreferenceManager().setSharedPreferencesName("LOGIN_DATA");
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pruning runs before listeners are attached, so removed entries get none. Both steps
        // repeat on every resume.
        setupPreferences();
        attachClickListeners(getPreferenceScreen());
    }
}
