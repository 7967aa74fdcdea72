/*
 * Tracks and sells the remove-ads entitlement through InAppPurchaseHelper and keeps its state in a
 * RemoveAdsObservable that observers subscribe to. One shared instance is built at class load and
 * collects every SKU that counts as removing ads: the one-time SKU, a numbered range of
 * subscription SKUs, and the premium SKU. hasPurchased checks owned purchases against that list.
 * purchaseRemoveAds buys either the one-time SKU or the current subscription SKU, then records the
 * purchase with several reporting services and restarts the activity.
 */
package com.elmerel.common.modules;

import android.app.Activity;
import android.util.Log;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.Language;
import com.elmerel.common.utilities.Utilities;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

import app.config.AppConfig;
import app.purchase.PremiumController;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Observer;

public class RemoveAdsManager {

	private RemoveAdsObservable removeAdsObservable = new RemoveAdsObservable();
	private static RemoveAdsManager instance  = new RemoveAdsManager();

	public static RemoveAdsManager getInstance() {
		return instance;
	}

	public void addObserver(Observer observer)
	{
		removeAdsObservable.addObserver(observer);
	}

	public void removeObserver(Observer observer)
	{
		removeAdsObservable.deleteObserver(observer);
	}
	/**
	 * Read once, while the instance is built; a later change to the server setting does not change
	 * skus.
	 */
	int subscriptionSkuCount = BritannicaAppliction.getInstance().serverSettings.Config_subscription_sku_num;
	private List<String> skus = new ArrayList<String>();

	 /**
	  * Field initializers run before this body, so subscriptionSkuCount is already set. With a
	  * count of 3 the list is noAdsSku, noAdsSubSku+"1", +"2", +"3" and premiumSku, five entries
	  * in all; a count of 0 or less adds no subscription SKU.
	  */
	 public RemoveAdsManager() {
		skus.add(AppConfig.noAdsSku);
		for (int i = 1 ; i <= subscriptionSkuCount ; i++){
			skus.add(AppConfig.noAdsSubSku + i);
		}
		skus.add(PremiumController.premiumSku);
	}

	public boolean hasPurchased() {

		try {


			// Any owned SKU that appears in skus counts; the current observable state is passed as
			// the helper's second argument.
			boolean hasPurchased = InAppPurchaseHelper.getInstance().hasOwnedSku(new InAppPurchaseHelper.SkuMatcher() {
				@Override
				public boolean matches(String sku)
				{
					if(skus.contains(sku))
					{
						Log.d("hasRemoveAdsPurchased", "sku found " + sku);
						return true;
					}
					else
					{
						return false;
					}
				}
			}, removeAdsObservable.isRemoveAds());

			// The observable is updated only when the check completes. If it throws, the method
			// returns false and the stored state stays as it was.
			removeAdsObservable.setRemoveAds(hasPurchased);
			Log.d("hasRemoveAdsPurchased", "hasPurchased " + hasPurchased);
			return hasPurchased;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}
	public void setRemoveAds(boolean value)
	{
		removeAdsObservable.setRemoveAds(value);
	}

	public void purchaseRemoveAds(final Activity activity , final InAppPurchaseHelper.PurchaseCallback callback) {
		String purchaseSku;
		boolean isSubscription = BritannicaAppliction.getInstance().serverSettings.Config_subscription_enabled;
		// A subscription purchase uses the highest-numbered subscription SKU, read from the server
		// settings at purchase time; a count of 3 buys noAdsSubSku+"3".
		if (isSubscription) {
			purchaseSku = AppConfig.noAdsSubSku + BritannicaAppliction.getInstance().serverSettings.Config_subscription_sku_num ;
		} else {
			purchaseSku = AppConfig.noAdsSku;
		}
		InAppPurchaseHelper.getInstance().purchase(activity, purchaseSku , isSubscription, new InAppPurchaseHelper.PurchaseCallback() {

			@Override
			public void onComplete() {
				// The caller's callback runs first, before the entitlement is set and the purchase
				// is reported.
				if(callback != null)
				callback.onComplete();
				removeAdsObservable.setRemoveAds(true);
				AnalyticsHelper.updatePurchaseTopics(true);
				double price;
				// The reported price depends only on the local language: 34.9 for Hebrew and 7.9
				// otherwise, both logged to Facebook in USD.
				if(AppConfig.localLanguage == Language.Hebrew)
					price = 34.9;
				else
					price = 7.9;

				AdWordsConversionReporter.reportWithConversionId(BritannicaAppliction.getInstance(), "<ADWORDS_CONVERSION_ID>", AppConfig.admobId, price+"", true);
				AppEventsLogger logger = AppEventsLogger.newLogger(activity);
				logger.logPurchase(new BigDecimal(price), Currency.getInstance("USD"));

				AnalyticsTracker.sendEvent("RemoveAds", AnalyticsTracker.EventNames.purchaseFinished, AnalyticsTracker.ActionNames.purchaseSuccessful);

				// The activity restarts last, after every reporting call.
				Utilities.restartActivity(activity);
			}
			
		});
	}	
}
