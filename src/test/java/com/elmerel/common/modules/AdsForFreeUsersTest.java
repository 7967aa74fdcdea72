package com.elmerel.common.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static app.HostSupport.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.android.billingclient.api.*;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.utilities.Utilities;
import com.elmerel.dictionary.activities.DictionaryActivity;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.weltevex.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;

import app.HostSupport;
import app.R;
import app.WithReplacementServer;
import app.billing.BillingLifecycle;
import app.config.AppConfig;
import app.purchase.PremiumController;

/** Interstitials, the bottom banner, native ads in results and the consent request, for free users only. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AdsForFreeUsersTest extends WithReplacementServer {

    private static int adsShown() {
        return (int) ShadowLog.getLogsForTag("SplashAdProvider").stream().filter(l -> l.msg.equals("The ad was shown.")).count();
    }


    private static AdManagerAdView banner(Activity activity) {
        ViewGroup main = activity.findViewById(R.id.main_layout);
        for (int i = 0; i < main.getChildCount(); i++) {
            if (main.getChildAt(i) instanceof AdManagerAdView && main.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (AdManagerAdView) main.getChildAt(i);
            }
        }
        return null;
    }

    /** Searches from Home's search box and returns the results list once it is filled. */
    private static ListView search(HomeActivity home, String word) throws Exception {
        ((AutoCompleteTextView) home.findViewById(R.id.ID_SEARCH_INPUT)).setText(word);
        home.findViewById(R.id.ID_SEARCH_BTN).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        ListView results = Robolectric.buildActivity(DictionaryActivity.class, intent).setup().get().findViewById(R.id.translationList);
        assertTrue("no results for " + word, idleUntil(15, () -> results.getAdapter() != null));
        return results;
    }

    @Test
    public void freeUserStartsTheAppAndSearchesPastTheInterstitialCount() throws Exception {
        HostSupport.startProviders();
        // a device in Germany: Home asks for consent with the consent form
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        HostSupport.startHome();
        HostSupport.startHome();
        assertEquals(0, adsShown());
        // the replacement service's settings, which Home fetched, show the splash interstitial every 2nd counted start
        HomeActivity home = HostSupport.startHome().get();
        assertEquals(1, adsShown());
        assertNotNull(banner(home));
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, UserMessagingPlatform.getConsentInformation(home).getConsentStatus());

        // every 5th search (the count restarted with the splash ad) shows one; the search runs once it is closed
        for (int i = 1; i <= 4; i++) {
            search(home, "house");
        }
        assertEquals(1, adsShown());
        ListView results = search(home, "house");
        assertEquals(2, adsShown());
        assertTrue(results.getAdapter().getCount() > 3);
        assertTrue(results.getAdapter().getView(2, null, results) instanceof NativeAdView);
        assertEquals(2, SharedPrefsHelper.getIntOrDefault(AppConfig.numOfTranslationsForAdPrefKey, 1));
    }

    @Test
    public void wordOfTheDayInterstitialEveryThirdClickAndAFailedOneStillOpensTheWord() throws Exception {
        HostSupport.startProviders();
        ActivityController<HomeActivity> controller = HostSupport.startHome();
        HomeActivity home = controller.get();
        View card = home.findViewById(R.id.ID_TERM_OF_THE_DAY_CARD);
        for (int click = 1; click <= 2; click++) {
            card.performClick();
            assertEquals("WOTD-HomePage", shadowOf(home).getNextStartedActivity().getStringExtra("caller"));
        }
        card.performClick();
        assertTrue(idleUntil(10, () -> adsShown() == 1));
        assertNull(shadowOf(home).getNextStartedActivity());
        // the ad's full screen pauses Home; back on Home the word opens
        controller.pause().resume();
        assertEquals("WOTD-HomePage", shadowOf(home).getNextStartedActivity().getStringExtra("caller"));

        // no ad unit from the service: the load fails and the third click opens the word all the same
        BritannicaAppliction.getInstance().serverSettings.Config_google_interstitial_dfp_2022 = "";
        for (int click = 1; click <= 3; click++) {
            card.performClick();
            assertTrue(idleUntil(10, () -> shadowOf(home).peekNextStartedActivity() != null));
            assertEquals("WOTD-HomePage", shadowOf(home).getNextStartedActivity().getStringExtra("caller"));
        }
        assertEquals(1, adsShown());
    }

    /** The store's part, which no store plays here: it acknowledges the purchase it reported. */
    private static class AcknowledgingStore extends BillingClient {
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            listener.onAcknowledgePurchaseResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build());
        }
        public boolean isReady() { return true; }
        public int getConnectionState() { return ConnectionState.CONNECTED; }
        public BillingResult isFeatureSupported(String feature) { return null; }
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { return null; }
        public Purchase.PurchasesResult queryPurchases(String type) { return null; }
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) { }
        public void endConnection() { }
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) { }
        public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) { }
        public void queryPurchasesAsync(String type, PurchasesResponseListener listener) { }
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) { }
        public void startConnection(BillingClientStateListener listener) { }
    }

    @Test
    @Config(instrumentedPackages = "app.purchase") // a sandbox (class loader) of its own: the purchase stays in the app's process-wide purchase helper
    public void paidUserSeesNoAds() throws Exception {
        HostSupport.startProviders();
        HomeActivity home = HostSupport.startHome().get();
        assertNotNull(banner(home));
        // premium is bought as PremiumController buys it once the store lists it; the store then reports the purchase
        BillingClient connecting = BillingLifecycle.getInstance().billingClient;
        InAppPurchaseHelper.getInstance().purchase(home, PremiumController.premiumSku, false, () -> { });
        assertTrue(idleUntil(5, () -> BillingLifecycle.getInstance().billingClient != connecting));
        BillingLifecycle.getInstance().billingClient = new AcknowledgingStore();
        home.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtra("RESPONSE_CODE", 0)
                .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(
                        "{\"productId\": \"" + PremiumController.premiumSku + "\", \"purchaseToken\": \"token-1\", \"purchaseState\": 0, \"acknowledged\": false}")))
                .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.singletonList("signature"))));
        assertTrue(idleUntil(3, () -> !Utilities.isFreeUser()));

        // the next starts (the 3rd would have the splash ad) and a search at the interstitial count show no ad of any kind
        HostSupport.startHome();
        HomeActivity paidHome = HostSupport.startHome().get();
        assertNull(banner(paidHome));
        SharedPrefsHelper.putInt(AppConfig.numOfTranslationsForAdPrefKey, 5);
        ListView results = search(paidHome, "house");
        for (int row = 0; row < results.getAdapter().getCount(); row++) {
            assertFalse(results.getAdapter().getView(row, null, results) instanceof NativeAdView);
        }
        assertEquals(0, adsShown());
    }
}
