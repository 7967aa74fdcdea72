/*
 * Adds a banner ad to a supplied container for free users and starts loading it, returning whether
 * a banner was added. createBottomPanel takes the banner from the activity, which must be a
 * BaseActivity, and passes it to createBottomPanelWithAd. Any exception inside that method is
 * logged to analytics and gives false.
 */
package com.elmerel.common.modules;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.utilities.AdBanner;
import com.elmerel.common.utilities.Utilities;
import com.google.android.gms.ads.admanager.AdManagerAdView;

public class BottomSectionManager {

    private static String TAG = "BottomSectionManager";
    private Activity activity;
    private ViewGroup container;
    public BottomSectionManager(Activity activity, ViewGroup container, LayoutInflater inflater){
        this.activity = activity;
        this.container = container;

    }

    public boolean createBottomPanel(){

        // The cast throws ClassCastException if the activity is not a BaseActivity. This line is
        // outside the try block, so that exception reaches the caller.
        BaseActivity templateActivity = (BaseActivity)activity;
        return createBottomPanelWithAd(templateActivity.adManager);
    }


    public boolean createBottomPanelWithAd(AdBanner adBanner){
        boolean result = false;
        try {
            Log.d("WelteVexBanner", "BottomSectionManager.createBottomPanel");
            // With a null container or a paid user, nothing is added and the result stays false.
            if (container != null) {
                boolean isFreeAcount = Utilities.isFreeUser();

                if (isFreeAcount){
                    Log.d("WelteVexBanner", "BottomSectionManager.createBottomPanel != null");


                    AdManagerAdView view =adBanner.createBannerAd(activity);

                    // The view is attached before loadAd is called, so the ad loads into a banner
                    // that is already in the layout.
                    container.addView(view);

                    adBanner.loadAd();
                    // true is set only after both addView and loadAd have returned without
                    // throwing.
                    result = true;

                }
            }

        }
        catch(Exception e){
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(),e);
            Log.e(TAG,"[BottomSectionManager.createBottomPanel] exception=" + e.toString());
        }



        return result;
    }


}
