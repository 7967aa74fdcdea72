package com.elmerel.common.activities;

import app.core.base.StringIds;

/**
 * Contact-us form reused for upgrading the word list. Only the titles differ; completion handling
 * stays with the parent.
 */
public class UpgradePersonalListByRepresentativeActivity extends ContactUsActivity {
    @Override
    public void onRequestFinished(boolean popup) {
        super.onRequestFinished(popup);
    }

    @Override
    protected String getSubtitle() {
        return getString(StringIds.upgrade_word_list_subtitle);
    }

    @Override
    protected String getTitleText() {
        return getString(StringIds.upgrade_word_list_title);
    }
}
