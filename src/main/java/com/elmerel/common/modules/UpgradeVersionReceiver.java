/*
 * Reads the installed version code, which stays 0 if the package lookup fails, and calls
 * AnalyticsHelper.syncTopics on every broadcast it receives.
 */
package com.elmerel.common.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class UpgradeVersionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("UpgradeVersionReceiver", "onReceive");

        int version = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // This runs even when the version lookup failed.
        AnalyticsHelper.syncTopics();

        Log.i("UpgradeVersionReceiver", "version: "+String.valueOf(version));
    }
}
