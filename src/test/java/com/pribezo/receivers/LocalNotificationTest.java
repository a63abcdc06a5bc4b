/*
 * Sends the LocalNotification receiver a broadcast with a "message" extra, then checks the
 * notification posted under id 0. It must carry the "My Prepaid" title and that text, and tapping
 * it must open MainActivity.
 */
package com.pribezo.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pribezo.AppTest;
import com.pribezo.activities.MainActivity;

import org.junit.Test;

public class LocalNotificationTest extends AppTest {

    @Test
    public void postsTheMessageAsANotificationThatOpensTheApp() {
        app().sendBroadcast(new Intent(app(), LocalNotification.class).putExtra("message", "Your plan renews tomorrow."));
        // The broadcast is delivered on the main looper, so it must be idled before the
        // notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("My Prepaid", shadowOf(notification).getContentTitle().toString());
        assertEquals("Your plan renews tomorrow.", shadowOf(notification).getContentText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
