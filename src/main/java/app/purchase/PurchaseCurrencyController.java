/*
 * Builds the rows of the coin store: an optional premium offer, paid coin packs with store prices,
 * and free ways to earn coins through quizzes. start() stores a callback and lets
 * PremiumController look up the premium price. The TipListener answer records that price and calls
 * loadSkuDetails, which reconnects billing, fetches coin-pack prices and runs the callback on the
 * UI thread. buildItems() reads the shared fields premiumPrice, skuIds and skuPrices, so it gives
 * the paid rows only after that callback. Click listeners start purchases or navigation and send
 * an analytics event with the row title and current balance.
 */
package app.purchase;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.PremiumItemModel;
import com.elmerel.common.models.PurchaseCurrencyItemModel;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.InAppPurchaseHelper;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.utilities.Utilities;

import app.R;
import app.billing.BillingLifecycle;
import app.config.NavigationTarget;
import app.contracts.TipController;
import app.dialogs.PostPurchaseDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PurchaseCurrencyController {
    private final BaseActivity activity;
    private final String currencyPrefix;
    private final String userTag;
    private final String screenId;


    /**
     * True when the source passed to the constructor is null; it decides which labels
     * PostPurchaseDialog receives.
     */
    private final boolean hasSource;
    private List<String> skuIds;
    private List<String> skuPrices;
    /**
     * Pack sizes from largest to smallest; index i of coinAmounts, coinItemTypes, skuIds and
     * skuPrices all describe the same pack.
     */
    private int[] coinAmounts = new int[]{1000, 500, 200};
    private int[] coinItemTypes = new int[]{R.drawable.coinsLarge, R.drawable.coinsMedium, R.drawable.coinsSmall};
    private String premiumPrice;
    private Runnable onSkusLoaded;
    PremiumController premiumController;

    public PurchaseCurrencyController(BaseActivity activity, String source, String screenId) {
        this.activity = activity;
        currencyPrefix = "com.official.morfix.currency.";
        this.userTag = source;
        this.screenId = screenId;
        hasSource = source == null;
    }

    /**
     * Appends one product id per pack, e.g. 500 gives currencyPrefix + "500". The list is created
     * in start(), so start() must run before this.
     */
    private void loadSkuDetails()
    {
        for (int coinAmount : coinAmounts) {
            skuIds.add(currencyPrefix + coinAmount);
        }

        final BillingLifecycle billing = BillingLifecycle.getInstance();
        BillingLifecycle.getInstance().onDestroy();
        billing.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.d("PurchaseCurrency", "onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    billing.querySkuDetails(new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> list) {

                            // Results move to the UI thread before skuPrices is written and the
                            // callback runs. If list is null neither happens, so onSkusLoaded is
                            // not called.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if(list != null)
                                    {
                                        // Sorts by price in micros, highest first, so prices line
                                        // up with coinAmounts, which lists the largest pack first.
                                        // For example, packs priced 9.99, 4.99 and 1.99 map to
                                        // 1000, 500 and 200 coins.
                                        Collections.sort(list, new Comparator<SkuDetails>() {
                                            @Override
                                            public int compare(SkuDetails o1, SkuDetails o2) {
                                                return Long.compare(o2.getPriceAmountMicros(), o1.getPriceAmountMicros());
                                            }
                                        });



                                        skuPrices = new ArrayList<>();
                                        try
                                        {
                                            for (SkuDetails skuDetails : list)
                                            {
                                                // The premium product is skipped so it does not
                                                // shift the coin-pack indexes.
                                                if(skuDetails.getSku().equals("com.official.morfix.app.premium"))
                                                {
                                                    continue;
                                                }

                                                skuPrices.add(skuDetails.getPrice());
                                                Log.i("PurchaseCurrency","sku = " + skuDetails.getSku() + ", price = " + skuDetails.getPrice());
                                            }

                                            // The callback runs on both the normal and the
                                            // exception path, so the caller learns loading ended
                                            // even after a failure; in that case skuPrices may
                                            // hold fewer entries.
                                            onSkusLoaded.run();
                                        }
                                        catch (Exception ex)
                                        {
                                            ex.printStackTrace();
                                            onSkusLoaded.run();
                                            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), ex);
                                        }
                                    }
                                }
                                });

                        }
                    }, skuIds);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("PurchaseCurrency", "onBillingServiceDisconnected");
            }
        }, new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                Log.d("PurchaseCurrency", "onPurchasesUpdated:");
            }
        });
    }

    /**
     * Each row is either a model object or a String section title.
     */
    public ArrayList<Object> buildItems()
    {

        ArrayList<Object> items = new ArrayList<>();


        int startIndex = 0;

        // When a free user has a premium price, the premium row takes the first slot and
        // startIndex 1 drops the largest pack, so the list shows premium, then 500 and 200 coins.
        if(Utilities.isFreeUser() && premiumPrice != null)
        {
            items.add(new PremiumItemModel(premiumPrice, new PremiumClickListener()));
            startIndex = 1;
        }

        // skuPrices.get(i) and skuIds.get(i) need at least coinAmounts.length entries in each
        // list.
        if(skuPrices != null && skuPrices.size() > 0) {
            for (int i = startIndex; i < coinAmounts.length; i++) {
                items.add(new PurchaseCurrencyItemModel(coinItemTypes[i], coinAmounts[i], skuPrices.get(i), new PurchaseClickListener(skuIds.get(i), coinAmounts[i], "Buy%1$dCoins")));

            }
        }

        // All three quiz rows use the same coin value derived from the server's score setting, and
        // the score itself goes into each row's text.
        int scoreForCoins = BritannicaAppliction.getInstance().serverSettings.Config_score_for_coins;
        int coins = Utilities.scoreToCoins(scoreForCoins);
        items.add(activity.getString(R.string.earnCoinsTitle));

        items.add(new PurchaseCurrencyItemModel(R.drawable.coinsSmall, coins, activity.getString(R.string.earnCoinsByGrammarQuiz, scoreForCoins), new NavigationClickListener(NavigationTarget.QuickQuizesMetaActivity, coins, "Get%1$dCoinsByGrammarQuiz")));
        items.add(new PurchaseCurrencyItemModel(R.drawable.coinsSmall, coins, activity.getString(R.string.earnCoinsByVocabularyQuiz, scoreForCoins), new NavigationClickListener(NavigationTarget.WordListMetaDataActivity, coins, "Get%1$dCoinsByVocabularyQuiz")));
        items.add(new PurchaseCurrencyItemModel(R.drawable.coinsSmall, coins, activity.getString(R.string.earnCoinsByPersonalQuiz, scoreForCoins), new NavigationClickListener(NavigationTarget.MyZoneActivity, coins, "Get%1$dCoinsByPersonalQuiz")));

        return items;
    }

    /**
     * Only the premium lookup starts here; coin-pack prices load after PremiumController answers
     * through TipListener.
     */
    public void start(Runnable onSkusLoaded)
    {

        this.onSkusLoaded = onSkusLoaded;


            skuIds = new ArrayList<>();

            premiumController = new PremiumController(new TipListener(), activity);
            premiumController.connectBilling();

    }

    /**
     * Always returns false, so activity results are never consumed here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    /**
     * Base listener for every coin row. It reads the row's itemTitle text and replaces line breaks
     * with spaces. It then sends that text with the formatted label (e.g. "Buy%1$dCoins" with 500
     * gives "Buy500Coins") and the current balance.
     */
    private class CoinItemClickListener implements View.OnClickListener {
        private final int coinAmount;
        private final String trackingLabel;
        public CoinItemClickListener(int coinAmount, String trackingLabel)
        {

            this.coinAmount = coinAmount;
            this.trackingLabel = trackingLabel;
        }
        @Override
        public void onClick(View v) {
            TextView text = v.findViewById(R.id.itemTitle);
            String balance = text.getText().toString();
            AnalyticsTracker.sendEvent("VirtualCurrency", String.format(trackingLabel, coinAmount), balance.replace('\n', ' '), DataRefresher.getInstance().getBalance());
        }
    }

    /**
     * Receives PremiumController's results. Both reset and showTip continue to the coin-pack price
     * query, with showTip first recording the premium price; dismiss2 restarts the activity after
     * a premium purchase.
     */
    class TipListener implements TipController {
        @Override
        public void reset() {
            loadSkuDetails();
        }

        @Override
        public void showTip(String price, boolean purchased) {

            // The purchased flag is not used here; whether the premium row appears depends instead
            // on Utilities.isFreeUser() in buildItems.
            premiumPrice = price;
            loadSkuDetails();
        }

        @Override
        public void dismiss2() {
            Utilities.restartActivity(activity);
        }
    }


    private class NavigationClickListener extends CoinItemClickListener {
        NavigationTarget target;
        public NavigationClickListener(NavigationTarget target, int coinAmount, String trackingLabel)
        {
            super(coinAmount, trackingLabel);
            this.target = target;
        }
        @Override
        public void onClick(View v) {
            // Navigation starts before the base class sends the analytics event.
            IntentNavigator.startActivity(target, activity);
            super.onClick(v);
        }
    }


    private class PurchaseClickListener extends CoinItemClickListener {
        private final String skuId;

        public PurchaseClickListener(String skuId, int coinAmount, String trackingLabel)
        {
            super(coinAmount, trackingLabel);

            this.skuId = skuId;
        }

        @Override
        public void onClick(View v) {
            Log.i("PurchaseCurrency","purchase " + skuId);

            try {

                InAppPurchaseHelper.getInstance().purchase(activity, skuId, false, new InAppPurchaseHelper.PurchaseCallback() {
                    @Override
                    public void onComplete() {
                        // The coin count comes from the product id itself, e.g. currencyPrefix +
                        // "200" gives a delta of 200.
                        DataRefresher.getInstance().addCurrencyDelta(Integer.parseInt(skuId.replace(currencyPrefix, "")));

                        // Only users who are not logged in get the dialog. A null source passes
                        // screenId and "ActionbarClick"; otherwise the dialog gets the source tag
                        // and "Help".
                        if(!ApplicationData.getInstance().getUserDetails().isLoggedInUser())
                        {
                            new PostPurchaseDialog(activity, hasSource ? screenId : userTag, hasSource ? "ActionbarClick" : "Help").show();
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The analytics event is sent even if starting the purchase threw.
            super.onClick(v);
        }
    }


    private class PremiumClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The analytics event is sent after the purchase flow is asked to start, tagged with
            // screenId.
            premiumController.purchasePremium();
            AnalyticsTracker.sendEvent("VirtualCurrency", "PremiumClickedFromCoinsScr", screenId);
        }
    }

}
