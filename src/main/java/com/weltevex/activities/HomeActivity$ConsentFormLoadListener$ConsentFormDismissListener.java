/*
 * Reacts to the consent form being closed by asking the owning HomeActivity, reached through the
 * load listener it holds, to load and show the form again with the same consent information.
 */
package com.weltevex.activities;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

class HomeActivity$ConsentFormLoadListener$ConsentFormDismissListener implements ConsentForm.OnConsentFormDismissedListener {

    final HomeActivity$ConsentFormLoadListener loadListener;

    HomeActivity$ConsentFormLoadListener$ConsentFormDismissListener(HomeActivity$ConsentFormLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void onConsentFormDismissed(FormError formError) {
        loadListener.homeActivity.showConsentForm(loadListener.consentInformation);
    }
}
