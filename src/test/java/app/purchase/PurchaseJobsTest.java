package app.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static app.HostSupport.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.*;
import com.elmerel.common.activities.PurchaseCurrencyActivity;
import com.elmerel.common.activities.SplashActivity;
import com.elmerel.common.activities.UpdateMyWordListSizeActivity;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.InAppPurchaseHelper;
import com.elmerel.common.modules.LoginHelper;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;
import com.weltevex.activities.HomeActivity;
import com.weltevex.activities.QuizTabActivity;
import com.weltevex.activities.WordListMetaDataActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import app.HostSupport;
import app.R;
import app.WithReplacementServer;
import app.adapters.WordListPagerAdapter;
import app.billing.BillingLifecycle;
import app.config.AppConfig;
import app.config.NavigationTarget;
import app.dialogs.PremiumPromptDialog;
import app.dialogs.UpgradeOptionsDialog;

/** Coins, Premium, a paid list, remove ads, a larger "My words" list: each from where the app offers it, unpaid. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PurchaseJobsTest extends WithReplacementServer {
    @Before
    public void startProviders() throws Exception {
        HostSupport.startProviders();
        // what an earlier test of this class bought is not this one's: a new process reads the owned SKUs from its (empty) settings
        Field owned = InAppPurchaseHelper.class.getDeclaredField("ownedSkus");
        owned.setAccessible(true);
        owned.set(InAppPurchaseHelper.getInstance(), new ArrayList<String>());
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher start, or a site link opened with the app; returns the activity Splash starts. */
    private static Intent splash(String sitePath) throws Exception {
        Intent intent = sitePath == null ? app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + app().getString(R.string.website_host) + sitePath));
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        return HostSupport.nextStartedActivity(20);
    }

    private static HomeActivity home(Intent intent) throws Exception {
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        HostSupport.nextStartedActivity(2);
        return home;
    }

    private interface Action {
        void run() throws Exception;
    }

    /** Runs an action and checks it asked the billing library, which, with no store here, reported billing unavailable. */
    private static void reachesTheBillingLibraryUnpaid(String tag, Action action) throws Exception {
        BillingClient before = BillingLifecycle.getInstance().billingClient;
        ShadowLog.clear();
        action.run();
        assertTrue(idleUntil(5, () -> BillingLifecycle.getInstance().billingClient != before));
        assertFalse(BillingLifecycle.getInstance().billingClient.isReady());
        assertTrue(ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith("onBillingSetupFinished: "
                + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)));
        assertTrue(Utilities.isFreeUser());
    }

    /** The store's part, which no store plays here: it connects, prices the SKUs asked, takes the purchase flow, and
     *  acknowledges and consumes the purchases it reports (a consumed purchase cannot be consumed again). */
    private static class Store extends BillingClient {
        static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
        static final java.util.Set<String> consumed = new java.util.HashSet<>();
        PurchasesUpdatedListener listener;
        String launched;
        boolean ready;
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) { listener.onAcknowledgePurchaseResponse(OK); }
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            listener.onConsumeResponse(consumed.add(params.getPurchaseToken()) ? OK
                    : BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_NOT_OWNED).build(), params.getPurchaseToken());
        }
        public boolean isReady() { return ready; }
        public int getConnectionState() { return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED; }
        public BillingResult isFeatureSupported(String feature) { return null; }
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { launched = params.zzj().get(0).getSku(); return OK; }
        public Purchase.PurchasesResult queryPurchases(String type) { return null; }
        public void endConnection() { }
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) { }
        public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) { }
        public void queryPurchasesAsync(String type, PurchasesResponseListener listener) { listener.onQueryPurchasesResponse(OK, new ArrayList<>()); }
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            java.util.List<SkuDetails> details = new ArrayList<>();
            try {
                for (String sku : params.getSkusList()) {
                    int dollars = sku.equals(PremiumController.premiumSku) ? 19 : Integer.parseInt("0" + sku.replaceAll("\\D", "")) / 100;
                    details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", "inapp").put("price", "$" + dollars + ".99")
                            .put("price_amount_micros", dollars * 1000000L + 990000).put("price_currency_code", "USD").toString()));
                }
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            listener.onSkuDetailsResponse(OK, details);
        }
        public void startConnection(BillingClientStateListener listener) { ready = true; listener.onBillingSetupFinished(OK); }
    }

    /** Where the app takes its BillingClient (the billing library's builder), the test's store is built, with the app's listener. */
    @Implements(BillingClient.Builder.class)
    public static class StoreBuilder {
        @RealObject BillingClient.Builder builder;
        private PurchasesUpdatedListener listener;
        @Implementation protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return builder; }
        @Implementation protected BillingClient build() { Store store = new Store(); store.listener = listener; return store; }
    }

    private static Store store() {
        return (Store) BillingLifecycle.getInstance().billingClient;
    }

    /** The store reports the user's completed purchase to the app's listener. */
    private static void storeReportsCompleted(String sku) throws Exception {
        store().listener.onPurchasesUpdated(Store.OK, Collections.singletonList(new Purchase(new JSONObject().put("productId", sku)
                .put("purchaseToken", "token-" + sku).put("purchaseState", 0).put("acknowledged", false).toString(), "signature")));
    }

    /** The store reports a completed purchase of the SKU through the billing library's broadcast, as Play does. */
    private static void storeReportsPurchase(String sku) throws Exception {
        BillingLifecycle.getInstance().billingClient = new Store();
        app().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtra("RESPONSE_CODE", 0)
                .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(
                        "{\"productId\": \"" + sku + "\", \"purchaseToken\": \"token-" + sku + "\", \"purchaseState\": 0, \"acknowledged\": false}")))
                .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.singletonList("signature"))));
        idleUntil(1, () -> false);
    }

    /** The coin view in the action bar opens the coin store, which asks the billing library for its prices. */
    @Test
    public void coinViewOpensTheStoreWhichAsksTheBillingLibrary() throws Exception {
        HomeActivity home = home(splash(null));
        int coins = DataRefresher.getInstance().getBalance();
        PurchaseCurrencyActivity[] store = new PurchaseCurrencyActivity[1];
        reachesTheBillingLibraryUnpaid("PremiumController", () -> {
            home.getCurrencyView().performClick();
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals(PurchaseCurrencyActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals("HomeActivity", opened.getStringExtra("EXTRA_PREVIOUS_SCREEN"));
            store[0] = Robolectric.buildActivity(PurchaseCurrencyActivity.class, opened).setup().get();
        });
        // no store answered: no prices, so the store lists nothing to buy and keeps its progress shown
        PurchaseCurrencyActivity screen = store[0];
        assertNull(((ListView) screen.findViewById(R.id.purchase_list)).getAdapter());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.purchase_progress).getVisibility());
        assertEquals(coins, DataRefresher.getInstance().getBalance());
    }

    /** With a store, it lists the packages and Premium; a bought package adds its coins once, synced; Premium removes ads and adds 500. */
    @Test
    @Config(shadows = StoreBuilder.class, instrumentedPackages = "com.android.billingclient.api.BillingClient$Builder")
    public void withAStoreTheCoinViewListsThePackagesAndABoughtPackageAddsItsCoinsOnce() throws Exception {
        HomeActivity home = logIn(home(splash(null)));
        int coins = DataRefresher.getInstance().getBalance();
        home.getCurrencyView().performClick();
        PurchaseCurrencyActivity screen = Robolectric.buildActivity(PurchaseCurrencyActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.purchase_list);
        assertTrue(idleUntil(5, () -> list.getAdapter() != null));
        // Premium first (in the 1000 coins' place), then the 500 and 200 packages at the store's prices
        assertEquals("$19.99", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.premiumButton)).getText().toString());
        View fiveHundred = list.getAdapter().getView(1, null, list);
        assertEquals("$5.99", ((TextView) fiveHundred.findViewById(R.id.currencyButton)).getText().toString());

        fiveHundred.performClick();
        assertTrue(idleUntil(5, () -> "com.official.morfix.currency.500".equals(store().launched)));
        storeReportsCompleted("com.official.morfix.currency.500");
        storeReportsCompleted("com.official.morfix.currency.500"); // reported again: already consumed, no more coins
        idleUntil(2, () -> false);
        assertEquals(coins + 500, DataRefresher.getInstance().getBalance());
        // sent to the game service, whose count (answered from its own state) is the new balance
        assertTrue(ShadowLog.getLogsForTag("VirtualCurrencyUpdater").stream()
                .anyMatch(l -> l.msg.equals("_CurrencyUpdaterTask._Model.Coins: " + (coins + 500) + " delta: 500")));

        assertTrue(Utilities.isFreeUser());
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(idleUntil(5, () -> PremiumController.premiumSku.equals(store().launched)));
        storeReportsCompleted(PremiumController.premiumSku);
        assertTrue(idleUntil(3, () -> !Utilities.isFreeUser()));
        assertTrue(idleUntil(3, () -> DataRefresher.getInstance().getBalance() == coins + 1000));
    }

    /** The /Premium link offers Premium, whose price is asked of the billing library; with no store there is no product to buy. */
    @Test
    public void premiumLinkOffersPremiumWhichAsksTheBillingLibraryAndCannotBuyWithoutAStore() throws Exception {
        reachesTheBillingLibraryUnpaid("PremiumController", () -> home(splash("/Premium")));
        Dialog prompt = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PremiumPromptDialog).findFirst().orElse(null);
        assertTrue(prompt.isShowing());
        assertTrue(HostSupport.shows(prompt.getWindow().getDecorView(), app().getString(R.string.premiumPromptText)));
        // Buy: the purchase needs the product the store would have listed; none came, so no purchase starts
        BillingClient asked = BillingLifecycle.getInstance().billingClient;
        int coins = DataRefresher.getInstance().getBalance();
        prompt.findViewById(R.id.okButton).performClick();
        idleUntil(2, () -> false);
        assertTrue(BillingLifecycle.getInstance().billingClient == asked);
        assertTrue(prompt.isShowing());
        assertTrue(Utilities.isFreeUser());
        assertEquals(coins, DataRefresher.getInstance().getBalance());
    }

    /** Remove ads from the drawer and from the /RemoveAds link; a completed purchase turns the ads off. */
    @Test
    public void drawerAndLinkRemoveAdsReachTheBillingLibraryAndThePurchaseHidesTheBanner() throws Exception {
        HomeActivity home = home(splash(null));
        reachesTheBillingLibraryUnpaid("GPInAppPurchaseHelper", () -> HostSupport.tapDrawerItem(home, NavigationTarget.RemoveAdsAction));
        reachesTheBillingLibraryUnpaid("GPInAppPurchaseHelper", () -> home(splash("/RemoveAds")));

        // the store reports the purchase, which is acknowledged; the screen it was bought on drops its banner
        assertNotNull(banner(home));
        storeReportsPurchase(AppConfig.noAdsSku);
        assertNull(banner(home));
    }

    /** Removed ads stay removed: after the purchase from the /RemoveAds link the user is not free and a new Home has no banner. */
    @Test
    public void removedAdsStayRemovedOnANewHome() throws Exception {
        reachesTheBillingLibraryUnpaid("GPInAppPurchaseHelper", () -> home(splash("/RemoveAds")));
        storeReportsPurchase(AppConfig.noAdsSku);
        assertFalse(Utilities.isFreeUser());
        assertNull(banner(home(splash(null))));
    }

    /** A list bought on its own stays open on a new visit, and remove ads stays bought. */
    @Test
    @Config(shadows = StoreBuilder.class, instrumentedPackages = "com.android.billingclient.api.BillingClient$Builder")
    public void aListBoughtOnItsOwnStaysOpenAndAdsStayRemoved() throws Exception {
        HomeActivity home = home(splash(null));
        HostSupport.tapDrawerItem(home, NavigationTarget.RemoveAdsAction);
        assertTrue(idleUntil(5, () -> AppConfig.noAdsSku.equals(store().launched)));
        storeReportsCompleted(AppConfig.noAdsSku);
        assertTrue(idleUntil(3, () -> !Utilities.isFreeUser()));
        SharedPrefsHelper.putString("levelChosen", "system3");
        currentList(home).performClick();
        assertTrue(idleUntil(5, () -> (AppConfig.listPackagePrefix + 3).equals(store().launched)));
        storeReportsCompleted(AppConfig.listPackagePrefix + 3);
        assertEquals(QuizTabActivity.class.getName(), HostSupport.nextStartedActivity(3).getComponent().getClassName());

        BillingClient before = store();
        currentList(home).performClick();
        assertEquals(QuizTabActivity.class.getName(), HostSupport.nextStartedActivity(3).getComponent().getClassName());
        assertTrue(store() == before);
        assertFalse(Utilities.isFreeUser());
    }

    /** The Advanced level's list is a paid one; a free user tapping it is offered Premium, and once Premium is
     *  bought it opens on the screen recreated after the purchase. */
    @Test
    @Config(shadows = StoreBuilder.class, instrumentedPackages = "com.android.billingclient.api.BillingClient$Builder")
    public void aPaidListOffersPremiumAndOpensOncePremiumIsBought() throws Exception {
        home(splash(null)).findViewById(R.id.ID_WORD_LIST_TILE).performClick();
        SharedPrefsHelper.putString("levelChosen", "system3");
        ActivityController<WordListMetaDataActivity> lists = Robolectric.buildActivity(WordListMetaDataActivity.class, HostSupport.nextStartedActivity(1)).setup();
        HostSupport.nextStartedActivity(1);
        shownList(lists.get()).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof PremiumPromptDialog && prompt.isShowing());
        assertNull(HostSupport.nextStartedActivity(1));
        prompt.findViewById(R.id.okButton).performClick();
        assertTrue(idleUntil(5, () -> PremiumController.premiumSku.equals(store().launched)));
        WordListMetaDataActivity before = lists.get();
        storeReportsCompleted(PremiumController.premiumSku);
        assertTrue(idleUntil(3, () -> lists.get() != before));
        assertFalse(Utilities.isFreeUser());
        HostSupport.nextStartedActivity(1);
        View card = shownList(lists.get());
        assertEquals(View.GONE, card.findViewById(R.id.lockedIndicator).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.t2).getVisibility());
        card.performClick();
        assertEquals(QuizTabActivity.class.getName(), HostSupport.nextStartedActivity(3).getComponent().getClassName());
        assertEquals(PremiumController.premiumSku, store().launched);
    }

    /** The word lists from Home's tile: the row of the list the pager shows. */
    private static View currentList(HomeActivity home) throws Exception {
        home.findViewById(R.id.ID_WORD_LIST_TILE).performClick();
        WordListMetaDataActivity lists = Robolectric.buildActivity(WordListMetaDataActivity.class, HostSupport.nextStartedActivity(1)).setup().get();
        HostSupport.nextStartedActivity(1);
        return shownList(lists);
    }

    private static View shownList(WordListMetaDataActivity lists) {
        ViewPager pager = lists.findViewById(R.id.wordListsPager);
        return ((WordListPagerAdapter) pager.getAdapter()).createFragment(pager.getCurrentItem()).getView().findViewById(R.id.listRow);
    }

    private static AdManagerAdView banner(Activity activity) {
        ViewGroup main = activity.findViewById(R.id.main_layout);
        for (int i = 0; i < main.getChildCount(); i++) {
            if (main.getChildAt(i) instanceof AdManagerAdView && main.getChildAt(i).isShown()) return (AdManagerAdView) main.getChildAt(i);
        }
        return null;
    }

    /** Logs the seed user in as the login screen does (the lists an earlier test of this class loaded are dropped first). */
    private static HomeActivity logIn(HomeActivity home) throws Exception {
        ApplicationData.getInstance().setListsMetaData(null);
        LoginHelper.loginWithCredentials("demo@example.com", "secret1", home, 1, false);
        assertTrue(idleUntil(10, () -> ApplicationData.getInstance().getListsMetaData() != null
                && ApplicationData.getInstance().getUserDetails().getUserListDataModel() != null));
        return home;
    }

    /** A call to the user service as the seed user with the given password. */
    private static HttpURLConnection userService(String path, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/drupal" + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + LoginHelper.encodeCredentials("demo@example.com", password));
        return c;
    }

    /** The My-words limit the user service holds for the seed user. */
    private static int serviceLimit(String password) throws Exception {
        try (InputStream in = userService("/restws/getlist/all/private", password).getInputStream()) {
            JSONArray lists = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
            for (int i = 0; i < lists.length(); i++) {
                if ("user".equals(lists.getJSONObject(i).getString("type"))) return lists.getJSONObject(i).getInt("max_length");
            }
            return -1;
        }
    }

    /** The seed user's password is changed on another device. */
    private static void changePassword(String from, String to) throws Exception {
        HttpURLConnection c = userService("/user/password-change", from);
        c.setDoOutput(true);
        c.getOutputStream().write(new JSONObject().put("password_current", from).put("password_new", to).toString().getBytes("UTF-8"));
        try (InputStream in = c.getInputStream()) {
            assertEquals("success", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** The words screen from the Purchase/Words link; the package showing the words is tapped and paid through PayPal. */
    private static UpdateMyWordListSizeActivity wordsScreenPayingWithPayPal(String words) throws Exception {
        Intent link = splash("/Purchase/Words");
        assertEquals(UpdateMyWordListSizeActivity.class.getName(), app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        UpdateMyWordListSizeActivity screen = Robolectric.buildActivity(UpdateMyWordListSizeActivity.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup packages = screen.findViewById(R.id.WordListSizeContent);
        for (int i = 0; i < packages.getChildCount(); i++) {
            if (HostSupport.shows(packages.getChildAt(i), words)) tap(screen, packages.getChildAt(i));
        }
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options instanceof UpgradeOptionsDialog);
        options.getWindow().getDecorView().findViewWithTag("PayPal").performClick();
        return screen;
    }

    /** A finger taps the middle of the view where the screen shows it; the window hands the touch to what is there. */
    private static void tap(Activity screen, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** PayPal's activity returns its confirmation of the payment it was handed. */
    private static Intent payPalConfirms(Intent payment) {
        Parcel proof = Parcel.obtain();
        for (String s : new String[]{"approved", "PAY-1", "2026-12-16T18:00:00Z", "sale", "TX-1"}) proof.writeString(s);
        proof.setDataPosition(0);
        Parcel p = Parcel.obtain();
        p.writeString("mock");
        p.writeParcelable(payment.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT), 0);
        p.writeParcelable((ProofOfPayment) ProofOfPayment.CREATOR.createFromParcel(proof), 0);
        p.setDataPosition(0);
        return new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, (PaymentConfirmation) PaymentConfirmation.CREATOR.createFromParcel(p));
    }

    /** A logged-in user opens Purchase/Words, picks a package and pays with PayPal; the confirmed payment raises the limit. */
    @Test
    public void purchaseWordsLinkReachesPayPalWithThePackageAndTheConfirmationRaisesTheLimit() throws Exception {
        logIn(home(splash(null)));
        int limit = ApplicationData.getInstance().getUserDetails().getWordsLimit(), service = serviceLimit("secret1");
        UpdateMyWordListSizeActivity screen = wordsScreenPayingWithPayPal("+200");
        Intent payment = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        PayPalPayment thing = payment.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        assertEquals(18, thing.toJSONObject().getInt("amount"));
        assertEquals("USD", thing.toJSONObject().getString("currency_code"));

        // the user cancels in PayPal: the packages can be chosen again, nothing changed
        View buttons = screen.findViewById(R.id.PurchasePackageButton2);
        assertFalse(buttons.isEnabled());
        shadowOf(screen).receiveResult(payment, Activity.RESULT_CANCELED, null);
        assertTrue(buttons.isEnabled());

        shadowOf(screen).receiveResult(payment, Activity.RESULT_OK, payPalConfirms(payment));
        assertTrue(idleUntil(10, () -> ApplicationData.getInstance().getUserDetails().getWordsLimit() == limit + 200));
        assertEquals(service + 200, serviceLimit("secret1"));
        assertTrue(dialogSays(screen.getString(R.string.UpgradeSuccessMessage)));
    }

    /** A failed confirmation: the user's password was changed elsewhere, so the service refuses the new limit; a report is sent. */
    @Test
    public void aRefusedLimitKeepsTheLimitAndReportsThePayment() throws Exception {
        logIn(home(splash(null)));
        int limit = ApplicationData.getInstance().getUserDetails().getWordsLimit(), service = serviceLimit("secret1");
        changePassword("secret1", "changed-elsewhere");
        try {
            UpdateMyWordListSizeActivity screen = wordsScreenPayingWithPayPal("+100");
            Intent payment = shadowOf(screen).getNextStartedActivityForResult().intent;
            shadowOf(screen).receiveResult(payment, Activity.RESULT_OK, payPalConfirms(payment));
            assertTrue(idleUntil(20, () -> dialogSays(screen.getString(R.string.PaymentErrorReportSent))));
            assertEquals(limit, ApplicationData.getInstance().getUserDetails().getWordsLimit());
            assertEquals(service, serviceLimit("changed-elsewhere"));
        } finally {
            changePassword("changed-elsewhere", "secret1");
        }
    }

    private static boolean dialogSays(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && text.equals(((TextView) dialog.findViewById(R.id.messageView)).getText().toString());
    }
}
