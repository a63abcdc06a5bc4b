/*
 * Receives a broadcast and posts a notification showing the intent's message extra. Tapping the
 * notification opens MainActivity.
 */
package com.pribezo.receivers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pribezo.R;
import com.pribezo.activities.MainActivity;

public class LocalNotification extends BroadcastReceiver {

    public LocalNotification() {}

    @Override
    public void onReceive(Context context, Intent intent) {

        // If the message key is absent, the notification text is empty.
        String message = intent.getExtras().getString("message", "");

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Uses request code 0 and no flags, so every broadcast gets the same PendingIntent to
        // MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        // The channel id is the app name, the same id StandUpFirebaseMessagingService uses for its
        // channel; no channel is created here.
        String channelId = context.getResources().getString(R.string.app_name);
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(message)
                        .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Fixed id 0, so each new notification from this receiver replaces the previous one.
        notificationManager.notify(0, notification);
    }
}
