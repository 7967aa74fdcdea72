/*
 * Schedules the two daily alarms, one for the reminder notification and one for the term of the
 * day, and schedules both again on boot. getNotificationTime and getWotdTime compute today's
 * trigger time. scheduleAlarm moves that time a day ahead when needed and registers a broadcast to
 * NotificationReceiver or GetTermOfTheDayReceiver. From API 23 each alarm fires once, so those
 * receivers call back here with forceNextDay true to book the next day; on older versions a daily
 * repeating alarm is used.
 */
package com.elmerel.common.modules;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.elmerel.common.application.BritannicaAppliction;

import app.R;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {

    /**
     * Does nothing when the notifications preference is off (default on). Both alarms use request
     * code 0 but target different receiver classes, so their PendingIntents stay distinct and
     * scheduling one replaces only its own.
     */
    private static void scheduleAlarm(Context context, boolean forceNextDay, final Calendar calendar, Intent intent )
    {
        try
        {
            if( !  SharedPrefsHelper.getBooleanOrDefault(context.getString(R.string.prefNotificationsKey ), true)  )
            {
                Log.i("BootReceiver", "notification disabled");
                return;
            }
            Log.i("BootReceiver", "set alarm");

            // move to the next day when forced or when today's time has already passed
            if (forceNextDay || calendar.getTimeInMillis() < System.currentTimeMillis() )
                calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);

            AlarmManager alarmManager = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);


            // Below API 23 an inexact daily repeat is set; from API 23 a one-shot alarm that may
            // fire while the device is idle is set, and its receiver must renew it.
            if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                        alarmIntent);
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
            }


        }catch ( Exception e )
        {
            // Failures are only printed, so the alarm is simply not set.
            e.printStackTrace();
        }
    }
    /**
     * The first call stores the current time as the term-of-the-day time; later calls keep its
     * time of day but move it to today's year and day. For example, a stored 08:15 from an earlier
     * day gives 08:15 today.
     */
    public static Calendar getWotdTime(){

        Calendar calendar = Calendar.getInstance();

        long time = SharedPrefsHelper.getLong("WOTD_RECEIVER_TIME", 0);
        if (time == 0)
        {
            SharedPrefsHelper.putLong("WOTD_RECEIVER_TIME", calendar.getTimeInMillis());
        }
        else
        {
            int nowYear = calendar.get(Calendar.YEAR);
            int nowDay = calendar.get(Calendar.DAY_OF_YEAR);

            calendar.setTimeInMillis(time);

            calendar.set(Calendar.YEAR,nowYear);
            calendar.set(Calendar.DAY_OF_YEAR,nowDay);
        }

        return calendar;
    }
    /**
     * Today at the server-configured hour with minute 0; seconds and milliseconds keep their
     * current values.
     */
    public static Calendar getNotificationTime(){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, BritannicaAppliction.getInstance().serverSettings.Config_wotd_notif_hour);
        calendar.set(Calendar.MINUTE, 0);
        return calendar;
    }

    static public void scheduleTermOfTheDay(Context context, boolean forceNextDay)
    {
        Calendar calendar = getWotdTime();
        Intent intent = new Intent( context , GetTermOfTheDayReceiver.class);
        scheduleAlarm(context, forceNextDay, calendar, intent);
    }

    static public void scheduleNotification(Context context, boolean forceNextDay)
    {
        Calendar calendar = getNotificationTime();
        Intent intent = new Intent( context , NotificationReceiver.class);
        scheduleAlarm(context, forceNextDay, calendar, intent);
    }

    /**
     * Schedules both daily alarms, as a boot does.
     */
    static public void scheduleReminders(Context context, boolean forceNextDay)
    {
        scheduleNotification(context, forceNextDay);
        scheduleTermOfTheDay(context, forceNextDay);
    }

    /**
     * Turns this receiver on or off, so the alarms are scheduled again after a reboot only while
     * it is on.
     */
    static public void setEnabled(Context context, boolean enabled)
    {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * On boot it first shows a notification if one is due, then books both alarms without skipping
     * today.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("BootReceiver", "onReceive");

        NotificationReceiver.checkAndShowNotification(context, false);
        scheduleNotification(context, false);
        scheduleTermOfTheDay(context, false);
    }
}
