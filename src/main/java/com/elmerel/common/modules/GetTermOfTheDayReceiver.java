/*
 * Handles the term-of-the-day alarm: from API 23 it first books tomorrow's alarm, then, when
 * notifications are enabled, starts a WordOfTheDayTask whose result is ignored here.
 */
package com.elmerel.common.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.R;
import app.contracts.Observable2;
import app.contracts.Observer2;

public class GetTermOfTheDayReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(this.getClass().getSimpleName(), "onReceive");
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  )
        {
            BootReceiver.scheduleTermOfTheDay(context, true);
        }

        // The next alarm is booked before this check, so the chain continues while notifications
        // are off.
        if( SharedPrefsHelper.getBooleanOrDefault(context.getString(R.string.prefNotificationsKey ), true) == false )
            return;
        new WordOfTheDayTask(new Observer2() {
            @Override
            public void onUpdate(Observable2 observable) {

            }
        }, 173L).start();
    }

}
