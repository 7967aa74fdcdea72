/*
 * Reuses the contact screen for upgrade requests, replacing only its title and subtitle with
 * upgrade strings, while setEnabled2 just delegates.
 */
package com.elmerel.common.activities;

import app.R;

public class UpgradePersonalListByRepresentativeActivity extends ContactUsActivity {
    @Override
    public void setEnabled2(boolean popup) {
        super.setEnabled2(popup);
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.upgrade_word_list_subtitle);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.upgrade_word_list_title);
    }
}
