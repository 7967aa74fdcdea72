/*
 * Builds a Google Ad Manager banner view for an activity and drives its loading, hiding and
 * teardown, plus a one-time static start-up of conversion reporting, the Facebook SDK and Flurry
 * analytics. createBannerAd must run first, because hide, destroy and loadAd act only on the view
 * it stores and do nothing while that view is null. A banner that fails to load collapses itself.
 * FragmentTabManager calls loadAd on every tab change, so a shared instance gets a fresh ad
 * request each time.
 */
package com.elmerel.common.utilities;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.AnalyticsTracker;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import app.R;
import app.config.AppConfig;
import app.contracts.Marker;

public class AdBanner
{
    /**
     * Set only by createBannerAd; a second call replaces it without destroying the earlier view.
     */
    AdManagerAdView adView;
    /**
     * Private and never reassigned in this class, so every banner built here gets the adBackground
     * colour.
     */
    private boolean showBackground = true;

    private static String TAG = "AdsManager";

    /**
     * Set only after every step below succeeds; if one throws, the flag stays false and the next
     * call repeats all steps.
     */
    private static boolean sdkInitialized;

    public static synchronized void initSdks()
    {
        if (sdkInitialized)
            return;

        AdWordsConversionReporter.reportWithConversionId(BritannicaAppliction.getInstance().getApplicationContext().getApplicationContext(), "YOUR_ADWORDS_CONVERSION_ID", AppConfig.admobId, "0.00", false);

        FacebookSdk.sdkInitialize(BritannicaAppliction.getInstance().getApplicationContext());
        // Flurry starts only when the server settings carry a key; conversion reporting and
        // Facebook initialisation run regardless.
        String flurryApiKey = BritannicaAppliction.getInstance().serverSettings.Config_flurry_api_key;
        if (flurryApiKey != null)
            new FlurryAgent.Builder().withLogEnabled(true).withLogLevel(Log.VERBOSE).build(BritannicaAppliction.getInstance(), flurryApiKey);

        sdkInitialized = true;
    }

    public AdBanner(boolean showUpBar, Activity context, Marker marker, boolean isAd, String query)
    {
    }

    /**
     * Returns the configured view for the caller to place in a layout, or null if building it
     * threw; no ad is requested until loadAd.
     */
    public AdManagerAdView createBannerAd(Activity activity)
    {
        try
        {
            adView = new AdManagerAdView(activity);

            adView.setAdUnitId(BritannicaAppliction.getInstance().serverSettings.Config_google_banner_ad_tag_2022);
            // Width fills the parent and height is 50 dp converted to pixels, the height of the
            // standard 320x50 BANNER size set below.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) Utilities.dpToPx(activity, 50f));
            params.gravity = Gravity.CENTER;

            if (showBackground)
            {
                adView.setBackgroundColor(activity.getResources().getColor(R.color.adBackground));
            }

            adView.setLayoutParams(params);
            adView.setAdSizes(AdSize.BANNER);
            adView.setAdListener(new AdListener()
            {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError)
                {
                    Log.w(TAG, "failed to load banner, code: " + loadAdError);
                    // GONE rather than INVISIBLE so the empty slot takes no layout space; nothing
                    // here makes it visible again after a later successful load.
                    adView.setVisibility(View.GONE);
                }
            });
            return adView;
        }
        catch (Exception e)
        {
            try
            {
                AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
                Log.d(TAG, e.toString());
            }
            // reporting the failure may itself throw
            catch (Exception e2)
            {
                AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e2);

                Log.d(TAG, e2.toString());
            }
            // Callers must check for null before adding the view to a layout.
            return null;
        }
    }

    public void hide()
    {
        if (adView != null)
            adView.setVisibility(View.GONE);
    }

    public void destroy()
    {
        Log.i("banner","ad destroyed");
        if (adView != null)
            adView.destroy();
    }

    public void pause()
    {
    }

    public void resume()
    {
    }

    /**
     * Each call sends a new request with default targeting, replacing whatever the view currently
     * shows.
     */
    public void loadAd()
    {
        if (adView != null)
        {
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();

            adView.loadAd(adRequest);
        }
    }
}
