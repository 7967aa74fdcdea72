/*
 * Receives a loaded consent form and shows it over HomeActivity only while the stored consent
 * status is REQUIRED. The dismiss listener it passes calls back into HomeActivity.showConsentForm.
 * Each dismissal therefore reloads the form, and the status check here decides again whether to
 * show it.
 */
package com.weltevex.activities;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

class HomeActivity$ConsentFormLoadListener implements UserMessagingPlatform.OnConsentFormLoadSuccessListener {

    final HomeActivity homeActivity;
    final ConsentInformation consentInformation;

    HomeActivity$ConsentFormLoadListener(HomeActivity homeActivity, ConsentInformation consentInformation) {
        this.homeActivity = homeActivity;
        this.consentInformation = consentInformation;
    }

    @Override
    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            consentForm.show(homeActivity,
                    new HomeActivity$ConsentFormLoadListener$ConsentFormDismissListener(this));
        }
    }
}
