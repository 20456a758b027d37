/*
 * Receiver that, each time its broadcast arrives, posts one notification titled with the app name.
 * Tapping the notification opens SplashScreenActivity and clears the notification.
 */
package com.ixmevel.khmersongsmusic.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ixmevel.khmersongsmusic.R;
import com.ixmevel.khmersongsmusic.activity.SplashScreenActivity;

/**
 * Posts the daily reminder, which opens the app when tapped.
 */
public class ReminderNotification extends BroadcastReceiver {
    private static final String CHANNEL_ID = "daily_reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; creating a channel whose id already
        // exists only updates it, so repeating this on every receive keeps a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, SplashScreenActivity.class);
        // Request code 0 with an equal Intent returns the same PendingIntent on every call.
        PendingIntent pending = PendingIntent.getActivity(context, 0, open, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("New songs are waiting for you")
                .setContentIntent(pending)
                .setAutoCancel(true);
        // The fixed notification id 0 makes each new reminder replace the previous one instead of
        // stacking.
        manager.notify(0, builder.build());
    }
}
