/*
 * Looks up the premium product's price, and whether the user already owns it, through the shared
 * BillingLifecycle connection, then reports both to a TipController. connectBilling() chains three
 * asynchronous steps: set up the connection, query details for premiumSku and keep the matching
 * SkuDetails, then query purchases. The last step runs on the main thread and calls showTip with
 * the price and ownership flag, or reset if anything throws. purchasePremium() relies on that
 * lookup for skuDetails. When InAppPurchaseHelper reports completion, it grants the premium
 * benefits and calls dismiss2.
 */
package app.purchase;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.elmerel.common.modules.AnalyticsHelper;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.InAppPurchaseHelper;
import com.elmerel.common.modules.RemoveAdsManager;

import app.billing.BillingLifecycle;
import app.contracts.TipController;

import java.util.Arrays;
import java.util.List;

public class PremiumController {
    /**
     * Product id matched against both the queried details and each purchase's SKU list.
     */
    public static String premiumSku = "com.official.morfix.app.premium";

    private final TipController listener;

    private final Activity activity;
    private List<String> skuList = Arrays.asList(premiumSku);
    private SkuDetails skuDetails;

    /**
     * Reset to false and recomputed on every purchase query, so it reflects only the latest
     * result.
     */
    boolean premiumOwned;

    public PremiumController(TipController listener, Activity activity) {

        this.listener = listener;
        this.activity = activity;
    }

    public void connectBilling() {

        BillingLifecycle.getInstance().startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                final String debugMessage = billingResult.getDebugMessage();
                Log.d("PremiumController", "onBillingSetupFinished: " + responseCode + " " + debugMessage);
                // On any other setup response nothing further runs, so the listener gets neither
                // showTip nor reset.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    BillingLifecycle.getInstance().querySkuDetails(new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                            Log.i("PremiumController", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);

                            if (list != null) {
                                // The first entry whose SKU equals premiumSku wins. If none
                                // matches or the list is null, skuDetails keeps its previous
                                // value, which is null until a match has been found.
                                for (SkuDetails skuDetails : list) {
                                    if (premiumSku.equals(skuDetails.getSku())) {

                                        PremiumController.this.skuDetails = skuDetails;
                                        break;
                                    }
                                }

                            }

                            BillingLifecycle.getInstance().queryPurchases(
                                    new PurchasesResponseListener() {
                                        @Override
                                        public void onQueryPurchasesResponse(BillingResult billingResult, final List<Purchase> list) {
                                            // update purchases in UI on the main thread

                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // If no premium SkuDetails was found, this throws a
                                                        // NullPointerException, which the catch turns into
                                                        // an exception log and a call to listener.reset().
                                                        String price = skuDetails.getPrice();
                                                        premiumOwned = false;
                                                        // A purchase counts when any of its SKUs equals
                                                        // premiumSku. For example, purchases with SKU lists
                                                        // [a coin pack] and [premiumSku] set the flag to
                                                        // true; a null list throws and falls to the catch.
                                                        for (Purchase purchase : list) {
                                                            if(purchase.getSkus().contains(premiumSku))
                                                            {
                                                                premiumOwned = true;
                                                            }
                                                        }
                                                        listener.showTip(price, premiumOwned);
                                                    } catch (Exception e) {
                                                        // Failures in this block end in reset() rather than
                                                        // showTip, so the listener still hears back once the
                                                        // purchase query has answered.
                                                        AnalyticsTracker.logException(activity, e);
                                                        listener.reset();
                                                    }



                                                }
                                            });
                                        }

                                    });
                        }
                    }, skuList);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("PremiumController", "onBillingServiceDisconnected");
            }
        }, new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                Log.d("PremiumController", "onPurchasesUpdated:");
            }
        });

    }


    /**
     * Buys premiumSku through InAppPurchaseHelper. Any exception thrown while starting the flow is
     * only logged, and the listener is not called.
     */
    public void purchasePremium() {
        try {
            BillingFlowParams.Builder builder =
                    BillingFlowParams.newBuilder();
            builder.setSkuDetails(skuDetails);
            builder.build();
            InAppPurchaseHelper.getInstance().purchase(activity, premiumSku, false, new InAppPurchaseHelper.PurchaseCallback() {
                @Override
                public void onComplete() {
                    // On completion ads are switched off, 500 coins are added to the balance and
                    // analytics purchase topics are updated. dismiss2 then lets the listener
                    // react; TipListener in PurchaseCurrencyController restarts the activity.
                    RemoveAdsManager.getInstance().setRemoveAds(true);
                    DataRefresher.getInstance().addCurrencyDelta(500);
                    AnalyticsHelper.updatePurchaseTopics(true);
                    listener.dismiss2();
                }
            });
        } catch (Exception ex) {

            Log.e("PremiumController", ex.getMessage());
        }

    }

}
