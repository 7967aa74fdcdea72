/*
 * Wraps the Play Billing client in one shared, eagerly created instance for selling in-app
 * products. Callers get the instance and call startConnection to build and connect the client.
 * They then use it to query product details and owned purchases, launch the purchase screen, and
 * acknowledge or consume purchases. Every one of those reads billingClient, so startConnection has
 * to run first. Purchase updates that reach onPurchasesUpdated with a success code pass through
 * processPurchases into purchasesLiveData for observers, and onDestroy closes a ready connection.
 */
package app.billing;

import android.app.Activity;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.elmerel.common.application.BritannicaAppliction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements both the purchase-update and consume callbacks, so the instance itself can be handed
 * to startConnection or consumePurchase as the listener.
 */
public class BillingLifecycle implements PurchasesUpdatedListener,
        ConsumeResponseListener {
    private static final String TAG = "BillingLifecycle";

    /**
     * Eight SKUs; the last four are the same list SKUs as AppConfig's purchasableListSkus, so a
     * new list must be added in both places. The double-brace initializer fills an anonymous
     * ArrayList subclass, and the unmodifiable wrapper makes add or remove throw
     * UnsupportedOperationException.
     */
    public static final List<String> productIds = Collections.unmodifiableList(new ArrayList<String>() {
        {
            add("com.official.morfix.premium");
            add("com.official.morfix.currency.1000");
            add("com.official.morfix.currency.500");
            add("com.official.morfix.currency.200");
            add("com.official.morfix.list.101");
            add("com.official.morfix.list.112");
            add("com.official.morfix.list.37");
             add("com.official.morfix.list.113");
        }
    });

    /**
     * Built when the class loads, so getInstance needs no locking and never returns null.
     */
    private static BillingLifecycle instance = new BillingLifecycle();

    /**
     * Null until startConnection runs, so any method that touches it before then throws
     * NullPointerException.
     */
    public BillingClient billingClient;
    String logTag = "MorfixBilling";
    /**
     * False by default, so logIfEnabled prints nothing unless this is switched on.
     */
    boolean loggingEnabled = false;
    /**
     * Written only by processPurchases through postValue. It can hold null when the library
     * reports success without a list.
     */
    public MutableLiveData<List<Purchase>> purchasesLiveData = new MutableLiveData<>();

    private BillingLifecycle() {
        // created and never kept
        new MutableLiveData<>();
    }

    public static BillingLifecycle getInstance() {
        return instance;
    }

    /**
     * Publishes the list and then tallies acknowledgements. The tally is skipped for null because
     * logAcknowledgementStatus iterates the list.
     */
    private void processPurchases(List<Purchase> purchasesList) {
        Log.d(TAG,
                purchasesList != null ? "processPurchases: " + purchasesList.size() + " purchase(s)" :
                        "processPurchases: with no purchases");
        if (hasPurchaseListChanged(purchasesList)) {
            Log.d(TAG, "processPurchases: Purchase list has not changed");
            return;
        }
        // postValue hands the update to the main thread, so if several posts arrive quickly,
        // observers may see only the latest one.
        purchasesLiveData.postValue(purchasesList);
        if (purchasesList != null) {
            logAcknowledgementStatus(purchasesList);
        }
    }

    /**
     * The outcome arrives asynchronously at the given listener, not at this object.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams
                                            params, String purchaseToken, AcknowledgePurchaseResponseListener listener) {
        Log.d(TAG, "acknowledgePurchase");
        billingClient.acknowledgePurchase(params, listener);
    }

    /**
     * Consuming releases the purchase so the same SKU can be bought again. The result goes to
     * listener asynchronously, and the token is logged only when loggingEnabled is set.
     */
    public void consumePurchase(String purchaseToken, ConsumeResponseListener listener) {
        ConsumeParams.Builder builder = ConsumeParams.newBuilder();
        builder.setPurchaseToken(purchaseToken);
        ConsumeParams param = builder.build();
        billingClient.consumeAsync(param, listener);
        logIfEnabled(purchaseToken);
    }

    /**
     * Dispatches on the response code: 0 (OK) forwards the list, even null, to processPurchases,
     * while 1, 5 and 7 (canceled, developer error, already owned) are only logged. Any other code
     * leaves the switch after the debug line.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));
        switch (responseCode) {
            case 0:
                // Both branches forward the list; the split only adds a log line for null.
                if (list == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                    processPurchases(null);
                } else {
                    processPurchases(list);
                }
                return;
            case 1:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                return;
            case 5:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that " +
                        "Google Play does not recognize the configuration. If you are just " +
                        "getting started, make sure you have configured the application correctly " +
                        "in the Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys.");
                return;
            case 7:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                return;
        }
    }

    /**
     * The null check lets this run even if startConnection never did. A client that is not ready
     * is left untouched.
     */
    public void onDestroy() {
        Log.d("BillingLifecycle", "ON_DESTROY");
        if (billingClient != null && billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    /**
     * Builds a fresh client on every call and stores it in billingClient. Purchase updates go to
     * listener2, which need not be this object, and connection events go to listener.
     * enablePendingPurchases is set before build because the library requires it.
     */
    public void startConnection(BillingClientStateListener listener, PurchasesUpdatedListener listener2) {
        BillingClient.Builder builder = BillingClient.newBuilder(BritannicaAppliction.getInstance());
        builder.setListener(listener2);
        builder.enablePendingPurchases();
        billingClient = builder.build();
        if (!billingClient.isReady()) {
            billingClient.startConnection(listener);
            Log.d(TAG, "BillingClient: Start connection...");
        }
    }

    /**
     * Ignores the result code and only logs the token when logging is enabled.
     */
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        logIfEnabled(purchaseToken);
    }

    // always false, so every purchase list is processed
    public boolean hasPurchaseListChanged(List<Purchase> result) {
        boolean listChanged = false;
        return listChanged;
    }

    /**
     * Returns the raw code from starting the flow. The purchase outcome arrives later through the
     * PurchasesUpdatedListener given to startConnection.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams param) {
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, param);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return responseCode;
    }

    /**
     * Example: three purchases with two acknowledged log acknowledged=2 unacknowledged=1. The list
     * must be non-null.
     */
    public void logAcknowledgementStatus(List<Purchase> purchasesList) {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchasesList) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        Log.d(TAG,
                "logAcknowledgementStatus: acknowledged=" + ack_yes +
                        " unacknowledged=" + ack_no);
    }

    void logIfEnabled(String message) {
        if (loggingEnabled) {
            Log.d(logTag, message);
        }
    }

    /**
     * Asks for owned purchases of type inapp. Results go to listener only and never update
     * purchasesLiveData.
     */
    public void queryPurchases(PurchasesResponseListener listener) {
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: INAPP");
        billingClient.queryPurchasesAsync("inapp", listener);
    }

    /**
     * Looks up store details for the given SKUs, such as productIds, as inapp products; the answer
     * reaches listener asynchronously.
     */
    public void querySkuDetails(SkuDetailsResponseListener listener, List<String> skuList) {
        Log.d(TAG, "querySkuDetails");
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setType("inapp");
        builder.setSkusList(skuList);
        SkuDetailsParams params = builder.build();
        Log.i(TAG, "querySkuDetailsAsync");
        billingClient.querySkuDetailsAsync(params, listener);
    }
}
