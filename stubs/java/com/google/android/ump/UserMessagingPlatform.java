// Stand-in for the User Messaging Platform (UMP consent SDK, not served by any registry): only the members this app calls.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Consent entry point. There is no consent service here; it decides as the real one does by where
 * the device is, taken from its SIM country: in the EEA, the UK and Switzerland consent is REQUIRED
 * and a form is available, elsewhere it is NOT_REQUIRED and loading a form fails. A form shows
 * nothing: show() records the consent (OBTAINED) and reports the dismissal. Results are posted to
 * the main looper.
 */
public final class UserMessagingPlatform {
    private static ConsentInformation consentInformation;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) {
            consentInformation = new LocalConsentInformation();
        }
        return consentInformation;
    }

    public static void loadConsentForm(Context context, final OnConsentFormLoadSuccessListener onSuccess,
                                       final OnConsentFormLoadFailureListener onFailure) {
        final LocalConsentInformation information = (LocalConsentInformation) getConsentInformation(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (information.isConsentFormAvailable()) {
                    onSuccess.onConsentFormLoadSuccess(new ConsentForm() {
                        @Override
                        public void show(Activity activity, final OnConsentFormDismissedListener listener) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    information.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
                                    listener.onConsentFormDismissed(null);
                                }
                            });
                        }
                    });
                } else {
                    onFailure.onConsentFormLoadFailure(new FormError(3, "No available form can be built."));
                }
            }
        });
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private static final class LocalConsentInformation implements ConsentInformation {
        private static final List<String> REGULATED = Arrays.asList("at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi",
                "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se",
                "is", "li", "no", "gb", "ch");
        private int consentStatus = ConsentStatus.UNKNOWN;
        private boolean regulated;

        @Override
        public synchronized int getConsentStatus() {
            return consentStatus;
        }

        synchronized void setConsentStatus(int consentStatus) {
            this.consentStatus = consentStatus;
        }

        @Override
        public synchronized boolean isConsentFormAvailable() {
            return regulated;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             final OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            final String country = telephony == null || telephony.getSimCountryIso() == null ? "" : telephony.getSimCountryIso().toLowerCase(Locale.ROOT);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (LocalConsentInformation.this) {
                        regulated = REGULATED.contains(country);
                        if (consentStatus != ConsentStatus.OBTAINED) {
                            consentStatus = regulated ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
                        }
                    }
                    onSuccess.onConsentInfoUpdateSuccess();
                }
            });
        }

        @Override
        public synchronized void reset() {
            consentStatus = ConsentStatus.UNKNOWN;
            regulated = false;
        }
    }
}
