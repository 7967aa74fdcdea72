/*
 * Shows the term-of-the-day notification at most once per scheduled slot. onReceive runs on the
 * daily alarm or, through ConnectionReciver, on connectivity changes, and calls
 * checkAndShowNotification. That method compares the latest slot time with the
 * LAST_NOTIFICATION_TIMESTAMP preference, fetches the term with WordOfTheDayTask and posts it
 * through showNotification. Outside dev mode it enables ConnectionReciver while offline so a later
 * connection retries, and disables it once a fetch starts. The static running flag blocks a second
 * fetch while one is in progress.
 */
package com.elmerel.common.modules;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.BaseTermOfTheDayModel;
import com.elmerel.common.utilities.Utilities;

import app.R;
import app.config.AppConfig;
import app.contracts.Observable2;
import app.contracts.Observer2;

import java.util.Calendar;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Same logic registered as a separate component, so it can be switched on and off by itself to
     * react to connectivity.
     */
    public static class ConnectionReciver extends NotificationReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("NotificationReceiver", "onReceive ConnectionReciver ");

            super.onReceive(context, intent);
        }
    }

    /**
     * Set when a fetch starts; cleared when the fetch brings no term, after posting in
     * showNotification, or when showNotification throws.
     */
    private static boolean running = false;

    /**
     * forceToShow skips only the once-per-slot check; the enabled, running and connectivity checks
     * still apply.
     */
    public static void checkAndShowNotification(Context context, boolean forceToShow)
    {
        if( !  SharedPrefsHelper.getBooleanOrDefault(context.getString(R.string.prefNotificationsKey ), true)  )
        {
            Log.i("NotificationReceiver", "notification disabled");
            return;
        }
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isConnected = Utilities.isConnected();

        ComponentName receiver = new ComponentName(context, ConnectionReciver.class);

        long timestamp = System.currentTimeMillis();
        //now we need to show this notification, only if last notifiacation was before this time.
        final Calendar calendar = BootReceiver.getNotificationTime();
        calendar.set(Calendar.MILLISECOND, 0); // clear the ms part
        calendar.set(Calendar.SECOND, 0); // clear the sec part
        if (calendar.getTimeInMillis() > System.currentTimeMillis()) // not reached yet today: use yesterday's time
            calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 1);
        // Example: with hour 9 and the time now 08:30, the slot is yesterday 09:00:00, and the
        // fetch runs only if the stored slot is earlier than that, so each slot is shown once.
        if (!running && isConnected && (forceToShow || calendar.getTimeInMillis() > SharedPrefsHelper.getLong("LAST_NOTIFICATION_TIMESTAMP", 0) ))
        {
            Log.i("NotificationReceiver", "GetTermOfTheDayTask");
            running = true;
            new WordOfTheDayTask(new Observer2() {
                @Override
                public void onUpdate(Observable2 observable) {
                    if ( !observable.isEmpty()) {
                        WordOfTheDayTask t = (WordOfTheDayTask) observable;
                        if (t.term != null)
                        {
                            // Stores the slot time rather than the current time, so the next slot
                            // is compared against it.
                            SharedPrefsHelper.putLong("LAST_NOTIFICATION_TIMESTAMP", calendar.getTimeInMillis() );
                            showNotification(t.term);
                            return;
                        }
                    }
                    // No term: the flag is cleared so a later call can try again, and the stored
                    // slot stays as it was.
                    running = false;
                }
            }, 0L).start();

            if( !AppConfig.devMode ) {
                //disable myself ( connection is ok now)
                PackageManager pm = context.getPackageManager();
                pm.setComponentEnabledSetting(receiver,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
        else
        {
            Log.i("NotificationReceiver" , "doesnt show notification . is connected:" + String.valueOf(isConnected) + " after 24 hours:" + String.valueOf(calendar.getTimeInMillis() > SharedPrefsHelper.getLong("LAST_NOTIFICATION_TIMESTAMP", 0)) + " last time notification:" + String.valueOf(SharedPrefsHelper.getLong("LAST_NOTIFICATION_TIMESTAMP", 0)) + " current time:" + String.valueOf(timestamp) +  " s_running :" + String.valueOf(running));
            if( !AppConfig.devMode ) {
                // Offline outside dev mode: ConnectionReciver is enabled so a connectivity
                // broadcast comes back into onReceive.
                if (!isConnected) {
                    Log.i("NotificationReceiver", "set network connection reciever");
                    PackageManager pm = context.getPackageManager();
                    pm.setComponentEnabledSetting(receiver,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                }
            }
        }



    }

    /**
     * With a coloured term, and text before the %ColoredTerm% placeholder, the placeholder becomes
     * a space plus the term: "Word: %ColoredTerm%" with "apple" gives "Word:  apple". With nothing
     * before it, the header string, a newline and the term are used instead. Without a coloured
     * term it returns the trimmed sentence, or null.
     */
    private static String buildNotificationText(BaseTermOfTheDayModel term, Context context)
    {
        if( !term.getColoredTerm().equals("") )
        {
            String[] splits = term.getSentenceToShow().split("%ColoredTerm%");
            if(splits.length > 0 && !splits[0].isEmpty() )
            {
                return term.getSentenceToShow().replace("%ColoredTerm%" , " " + term.getColoredTerm());
            }
            else
            {
                return context.getString(R.string.wotdNotificationHeader) + "\n" + term.getColoredTerm() ;
            }

        }
        else
        {
            return term.getSentenceToShow() != null ?  term.getSentenceToShow().trim() : null;
        }
    }

    /**
     * Returns without posting when there is no sentence or no built text. Tapping opens the
     * dictionary activity as a search for the term, carrying the term object and the server
     * setting for an interstitial ad.
     */
    public static void showNotification(BaseTermOfTheDayModel term)
    {
        if( term.getSentenceToShow() == null )
        {
            return;
        }

        try
        {
            String text = "";
            if ( term.getColoredTerm().isEmpty() )
                text = term.getSentenceToShow();
            else
                text = term.getColoredTerm();

            Context context = BritannicaAppliction.getInstance();
            NotificationManager notifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder2 = new NotificationCompat.Builder(context);

            text = buildNotificationText(term , context);
            if( text == null )
            {
                Log.i("NotificationReceiver", "contextText == null");
                return;
            }


            builder2.setContentTitle(context.getString(
                    R.string.wotdNotificationTitle));
            builder2.setContentText(text);

            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(text);

            builder2.setStyle(bigStyle);

            builder2.setLargeIcon(
                    BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.notificationLargeIcon));

            builder2.setSmallIcon(R.drawable.notificationSmallIcon);
            if(SharedPrefsHelper.getBoolean(context.getString(R.string.prefNotificationSoundKey, Boolean.TRUE))) {
                Uri notififcationSound = Uri
                        .parse("android.resource://"
                                + context.getPackageName() + "/" + R.raw.notificationSound);
                builder2.setSound(notififcationSound);
            }

            Intent intent = Utilities.createIntentByName( context, "com.elmerel.dictionary.activities.DictionaryActivity" , true);
            intent.setAction("android.intent.action.SEARCH");
            intent.putExtra("fromNotification", true);
            intent.putExtra("query", term.getTermToSearch());
            intent.putExtra("WITH_INTERSTITAL_AD_INTENT_EXTRA",
                    BritannicaAppliction.getInstance().serverSettings.Config_Show_Interstital_Notification);
            intent.putExtra("caller", "WOTD-Notification");

            // The whole term object is put as an extra, so it must be Parcelable or Serializable
            // to compile.
            intent.putExtra("wotd", term);
            // Request code 1 with FLAG_CANCEL_CURRENT replaces the pending intent of an earlier
            // term.
            PendingIntent nullIntent = PendingIntent.getActivity(context, 1, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            builder2.setContentIntent(nullIntent);
            builder2.setAutoCancel(true);

            String CHANNEL_ID = "WOTD_Channel" ;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                android.app.NotificationChannel mChannel = new android.app.NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.wotdChannelName),
                        NotificationManager.IMPORTANCE_DEFAULT);
                notifManager.createNotificationChannel(mChannel);
            }
            builder2.setChannelId(CHANNEL_ID);

            // Id 1 replaces any earlier notification with that id, including the one for push
            // messages.
            notifManager.notify(1, builder2.build());
            Log.i("NotificationReceiver", "showNotification time:" + String.valueOf(SharedPrefsHelper.getLong("LAST_NOTIFICATION_TIMESTAMP", 0)) );
            running = false;
        }
        catch (Exception e) {
            // A failure only clears the flag; nothing is posted or logged.
            running = false;
        }
    }


    /**
     * From API 23 the one-shot alarm is first booked for the next day. A connectivity broadcast
     * passes forceToShow false, so it shows only a missed slot; any other broadcast, such as the
     * alarm, forces the fetch.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {

        Log.i(this.getClass().getSimpleName(), "onReceive");
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  )
        {
            BootReceiver.scheduleNotification(context, true);
        }

        if( SharedPrefsHelper.getBooleanOrDefault(context.getString(R.string.prefNotificationsKey ), true) == false )
            return;

        checkAndShowNotification(context, !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) );
    }

}
