/*
 * Turns each incoming Firebase message into a system notification. The title and body come from
 * the message's notification part when present. A FirebaseNotificationUrl data entry is passed as
 * an extra to the splash activity, and the sound follows the sound preference. On Android O and
 * later the channel is created with the same sound before posting.
 */
package com.elmerel.common.modules;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.utilities.Utilities;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService  {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Context context = BritannicaAppliction.getInstance();

        NotificationManager notifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder has no channel yet; setChannelId below supplies it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMessaging","Notification Message Body: " + remoteMessage.getNotification().getBody());
            builder.setContentTitle(remoteMessage.getNotification().getTitle());
            builder.setContentText(remoteMessage.getNotification().getBody());
        }


        builder.setLargeIcon(
                BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.notificationLargeIcon));

        builder.setSmallIcon(R.drawable.notificationSmallIcon);

        // Stays null when sound is off, so the channel below is then created without sound.
        Uri notififcationSound = null;
        if(SharedPrefsHelper.getBooleanOrDefault(context.getString(R.string.prefNotificationSoundKey), true)) {
            notififcationSound = Uri
                    .parse("android.resource://"
                            + context.getPackageName() + "/" + R.raw.notificationSound);
            builder.setSound(notififcationSound);
        }

        PackageManager manager = getPackageManager();
        // Tapping the notification opens the splash activity.
        Intent myIntent = Utilities.createIntentByName(context, "com.elmerel.common.activities.SplashActivity", true);

        if(remoteMessage.getData().size() > 0
                && remoteMessage.getData().get("FirebaseNotificationUrl") != null) {
            Log.d("MyFirebaseMessaging", "Url: " + remoteMessage.getData().get("FirebaseNotificationUrl"));
            myIntent.putExtra("FirebaseNotificationUrl", remoteMessage.getData().get("FirebaseNotificationUrl"));
        }

        // Request code 1 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent, so
        // only the newest URL extra is delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        // Creating a channel whose id already exists leaves its sound unchanged, so the sound
        // preference applies only when the channel is first created.
        String CHANNEL_ID = "Firebase_Channel" ;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.app.NotificationChannel mChannel = new android.app.NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.firebaseChannelName),
                    NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setSound(notififcationSound, android.app.Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notifManager.createNotificationChannel(mChannel);
        }
        builder.setChannelId(CHANNEL_ID);

        // The term-of-the-day notification also uses id 1, so each of the two replaces the other.
        notifManager.notify(1, builder.build());
    }
}
