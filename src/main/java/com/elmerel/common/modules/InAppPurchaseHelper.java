/*
 * Tracks which Google Play in-app products the user keeps and runs the purchase flow through the
 * shared BillingLifecycle. The kept SKU list is loaded from shared preferences as a JSON array
 * when the singleton is built. saveOwnedSkus writes it back each time a purchase is restored or
 * acknowledged. Both the constructor and purchase close any ready billing connection and open a
 * new one. The constructor's connection only restores kept purchases, while the one opened by
 * purchase launches the buy screen and settles the result by consuming or acknowledging it.
 * hasOwnedSku answers from the stored list alone.
 */
package com.elmerel.common.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.Handler;
import android.util.Log;

import app.billing.BillingLifecycle;
import app.config.AppConfig;
import app.purchase.PremiumController;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.elmerel.common.application.BritannicaAppliction;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InAppPurchaseHelper {


      /**
       * Built on class load, so the preference read and the first billing connection happen when
       * the class is first used.
       */
      private static InAppPurchaseHelper instance = new InAppPurchaseHelper();
      private ConditionVariable billingReady = new ConditionVariable();
      /**
       * Every SKU stored from a kept purchase, persisted under PREF_GOOGLE_INAPP_OWNED_SKUS;
       * saveOwnedSkus only adds, so the list never shrinks.
       */
      private List<String> ownedSkus;
      private SkuDetails selectedSkuDetails;

      private InAppPurchaseHelper() {
            super();
            billingReady.open();
            Type itemsListType = new TypeToken<ArrayList<String>>() {
            }.getType();
            // A missing preference gives an empty list through the "[]" default.
            ownedSkus = new Gson().fromJson(SharedPrefsHelper.getStringOrDefault("PREF_GOOGLE_INAPP_OWNED_SKUS", "[]"), itemsListType);
            initBilling(true);
      }

      /**
       * disconnectBilling passes false to initBilling, whose work all sits inside the init branch,
       * so this call leaves the connection as it is and just returns the singleton.
       */
      public static InAppPurchaseHelper getInstance() {
            instance.disconnectBilling();
            return instance;
      }

      // A kept purchase adds to what is owned, so buying a list keeps remove ads.
      private void saveOwnedSkus(List<String> bought) {
            // Removing first keeps each SKU once and moves rebought ones to the end: owned [a, b]
            // with bought [b, c] becomes [a, b, c].
            ownedSkus.removeAll(bought);
            ownedSkus.addAll(bought);
            Gson mapper = new Gson();
            Log.d("GPInAppPurchaseHelper", "skus: " + mapper.toJson(ownedSkus));
            SharedPrefsHelper.putString("PREF_GOOGLE_INAPP_OWNED_SKUS", mapper.toJson(ownedSkus));
      }


      /**
       * With init true, it closes a ready connection and opens a new one. Once setup returns OK,
       * it stores every restored purchase whose first SKU is a kept kind; purchases made while
       * this connection is open are only logged. With init false it does nothing.
       */
      private void initBilling(boolean init) {


            if (init) {

                  if (BillingLifecycle.getInstance().billingClient != null && BillingLifecycle.getInstance().billingClient.isReady())
                        BillingLifecycle.getInstance().onDestroy();

                  BillingLifecycle.getInstance().startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                              int response = billingResult.getResponseCode();
                              Log.d("GPInAppPurchaseHelper", "onBillingSetupFinished: " + response + " " + billingResult.getDebugMessage());

                              if (response == BillingClient.BillingResponseCode.OK) {
                                    BillingLifecycle.getInstance().queryPurchases(new PurchasesResponseListener() {
                                          @Override
                                          public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                      if (list != null) {
                                                            for (Purchase purchase : list
                                                            ) {
                                                                  // Only the first SKU decides, but all SKUs of that
                                                                  // purchase are stored.
                                                                  if (staysOwned(purchase.getSkus().get(0))) {
                                                                        saveOwnedSkus(purchase.getSkus());
                                                                  }
                                                            }
                                                      }
                                                }
                                          }
                                    });

                              }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                              Log.d("GPInAppPurchaseHelper", "onBillingServiceDisconnected");

                        }
                  }, new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                              Log.d("GPInAppPurchaseHelper", "onPurchasesUpdated:");


                        }
                  });
            }
      }

      private void disconnectBilling() {
            initBilling(false);
      }

      // Premium, remove ads and a bought list are kept; every other SKU (coins) is consumed.
      private static boolean staysOwned(String sku) {
            // A fixed premium SKU string is matched exactly; remove-ads and list-package SKUs are
            // matched by the prefixes set in AppConfig.
            return sku.equals("com.official.morfix.app.premium") || sku.startsWith(AppConfig.noAdsSku) || sku.startsWith(AppConfig.listPackagePrefix);
      }

      /**
       * Returns true as soon as a stored SKU matches. If none does, the result is buyIfNeeded when
       * PremiumController.premiumSku is stored, and false otherwise. With only that SKU stored and
       * a matcher that rejects it, buyIfNeeded true gives true and false gives false.
       */
      public boolean hasOwnedSku(SkuMatcher skuMatcher, boolean buyIfNeeded) {
            boolean isOwned = ownedSkus.contains(PremiumController.premiumSku) ? buyIfNeeded : false;
            for (String sku : ownedSkus
            ) {
                  if (skuMatcher.matches(sku)) {
                        return true;


                  }
            }

            Log.d("checkOwnedSku", "isOwned " + isOwned);
            return isOwned;
      }

      /**
       * Always returns false, whatever the request or result code.
       */
      public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

            return false;
      }


      /**
       * Runs in hops: a runnable posted through the application's data manager posts back to the
       * activity's main looper. That runnable reopens the billing connection, asks for the details
       * of sku and launches the buy screen. Results arrive in the purchases-updated listener,
       * which may call callback once for each qualifying SKU in each purchase. Nothing calls
       * callback when setup, the detail query or the purchase does not return OK.
       */
      public void purchase(Activity activity, String sku, boolean allowFree, PurchaseCallback callback) {
            final List<String> skuList = Arrays.asList(sku);
            final Handler handler = new Handler(activity.getMainLooper());


            BritannicaAppliction.getDataManager().post(new Runnable() {
                  @Override
                  public void run() {
                        handler.post(new Runnable() {

                              @Override
                              public void run() {

                                    // A ready connection is closed before the new one is started
                                    // with this call's listeners.
                                    if (BillingLifecycle.getInstance().billingClient != null && BillingLifecycle.getInstance().billingClient.isReady())
                                          BillingLifecycle.getInstance().onDestroy();

                                    BillingLifecycle.getInstance().startConnection(new BillingClientStateListener() {
                                          @Override
                                          public void onBillingSetupFinished(BillingResult billingResult) {
                                                int response = billingResult.getResponseCode();
                                                Log.d("GPInAppPurchaseHelper", "onBillingSetupFinished: " + response + " " + billingResult.getDebugMessage());

                                                if (response == BillingClient.BillingResponseCode.OK) {
                                                      BillingLifecycle.getInstance().querySkuDetails(new SkuDetailsResponseListener() {
                                                            @Override
                                                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {

                                                                  // selectedSkuDetails is set only when a returned
                                                                  // entry's SKU equals sku. Otherwise it keeps its
                                                                  // value from an earlier call, and that value goes to
                                                                  // the flow builder.
                                                                  if (list != null) {
                                                                        for (SkuDetails details : list
                                                                        ) {

                                                                              if (sku.equals(details.getSku()))
                                                                                    selectedSkuDetails = details;

                                                                        }

                                                                        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
                                                                        flowParamsBuilder.setSkuDetails(selectedSkuDetails);
                                                                        final BillingFlowParams flowParams = flowParamsBuilder.build();
                                                                        // The buy screen is launched over the activity
                                                                        // passed to purchase.
                                                                        BillingLifecycle.getInstance().launchBillingFlow(activity, flowParams);
                                                                  }
                                                            }
                                                      }, skuList);
                                                }
                                          }

                                          @Override
                                          public void onBillingServiceDisconnected() {
                                                Log.d("GPInAppPurchaseHelper", "onBillingServiceDisconnected");

                                          }
                                    }, new PurchasesUpdatedListener() {
                                          @Override
                                          public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                                                int res = billingResult.getResponseCode();
                                                if (res == BillingClient.BillingResponseCode.OK) {
                                                      if (list != null) {
                                                            for (Purchase purchase : list
                                                            ) {
                                                                  for (String s : purchase.getSkus()
                                                                  ) {
                                                                        // A SKU that is not a kept kind is consumed, so it
                                                                        // can be bought again and is never added to the
                                                                        // stored list.
                                                                        if (!staysOwned(s)) {

                                                                              //consume item
                                                                              BillingLifecycle.getInstance().consumePurchase(purchase.getPurchaseToken(), new ConsumeResponseListener() {
                                                                                    @Override
                                                                                    public void onConsumeResponse(BillingResult billingResult, String outToken) {
                                                                                          // callback runs straight from the consume listener,
                                                                                          // with no switch to the UI thread, and only when the
                                                                                          // consume succeeds and the purchase state is 1.
                                                                                          if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                                                                //consume is success
                                                                                                if (purchase.getPurchaseState() == 1) {
                                                                                                      Log.d("GPInAppPurchaseHelper", "onConsumeResponse: " + billingResult + " " + outToken);
                                                                                                      callback.onComplete();
                                                                                                }

                                                                                          }

                                                                                    }
                                                                              });
                                                                        } else if (purchase.getPurchaseState() == 1) {
                                                                              // A kept SKU in state 1 is acknowledged once. When
                                                                              // acknowledgement succeeds, its purchase's SKUs are
                                                                              // stored and callback runs on the UI thread; an
                                                                              // already acknowledged purchase gets neither.
                                                                              if (!purchase.isAcknowledged()) {


                                                                                    AcknowledgePurchaseParams.Builder ackBuilder = AcknowledgePurchaseParams.newBuilder();
                                                                                    ackBuilder.setPurchaseToken(purchase.getPurchaseToken());
                                                                                    final AcknowledgePurchaseParams ackOptions = ackBuilder.build();
                                                                                    BillingLifecycle.getInstance().acknowledgePurchase(ackOptions, s, new AcknowledgePurchaseResponseListener() {
                                                                                          @Override
                                                                                          public void onAcknowledgePurchaseResponse(BillingResult result) {

                                                                                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                                                                                      saveOwnedSkus(purchase.getSkus());
                                                                                                      activity.runOnUiThread(new Runnable() {
                                                                                                            @Override
                                                                                                            public void run() {
                                                                                                                  callback.onComplete();
                                                                                                            }
                                                                                                      });
                                                                                                }


                                                                                          }
                                                                                    });
                                                                              }
                                                                        }
                                                                  }

                                                            }
                                                      }
                                                }
                                          }
                                    });


                              }
                        });
                  }
            });


      }

      /**
       * Predicate that hasOwnedSku applies to each stored SKU in turn.
       */
      public interface SkuMatcher {
            boolean matches(String sku);
      }

      /**
       * Called by purchase after a successful consume or acknowledgement.
       */
      public interface PurchaseCallback {
            void onComplete();
      }
}
