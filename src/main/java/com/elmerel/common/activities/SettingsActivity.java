/*
 * Hosts a SettingsFragment2 and relays two base-class hooks to it: onLoadComplete calls its
 * markUpdateSeen, and onDialogsDismissed calls its hidePasswordPrefIfGuest.
 */
package com.elmerel.common.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.R;
import app.account.ui.SettingsFragment2;

public class SettingsActivity extends BaseActivity {
    private SettingsFragment2 settingsFragment;

    @Override
    protected void onLoadComplete() {

        // The null check covers a hook call made before onCreate assigns the fragment.
        if (settingsFragment != null) {
           settingsFragment.markUpdateSeen();
        }
    }

    @Override
    protected void onDialogsDismissed() {
        if (settingsFragment != null) {
            settingsFragment.hidePasswordPrefIfGuest();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        FragmentManager manager = getSupportFragmentManager();

        // A new fragment replaces the container's content on every onCreate, and the field always
        // refers to the latest one.
        settingsFragment = new SettingsFragment2();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.settings_container, settingsFragment);
        transaction.commit();
    }

    @Override
    protected String getSubtitle() {
        return "";
    }

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.settings_title);
    }

}
