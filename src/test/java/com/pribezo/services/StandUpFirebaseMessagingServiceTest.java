/*
 * Tests the Firebase messaging service, which is created directly without Firebase delivering
 * anything. A new token is stored as fcmtoken with the fcmtokenchanged flag set, and the flag
 * returns to false once the token has been sent. A ticket push with notification fields posts
 * notification 134345, whose tap sends a broadcast carrying a RequestActivity deep link for that
 * ticket. Nothing is posted while that ticket's RequestActivity is open, or for a push without
 * notification fields.
 */
package com.pribezo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.pribezo.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import zendesk.support.request.RequestActivity;

public class StandUpFirebaseMessagingServiceTest extends AppTest {

    private static StandUpFirebaseMessagingService service() {
        return Robolectric.buildService(StandUpFirebaseMessagingService.class).create().get();
    }

    private static RemoteMessage ticketPush(String ticketId) {
        Bundle push = new Bundle();
        push.putString("ticket_id", ticketId);
        // The gcm.n. keys form the push's notification part; the data-only push below leaves them
        // out.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Support");
        push.putString("gcm.n.body", "We answered your request.");
        return new RemoteMessage(push);
    }

    private static Notification ticketNotification() {
        // Gives null when nothing was posted under this id, which the negative test relies on.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(134345);
    }

    @Test
    public void aNewTokenIsStoredAndSentToTheAPI() {
        // The account number is stored before the token arrives.
        preferences().edit().putString("msisdn", "5551230001").commit();
        service().onNewToken("token-1");
        assertEquals("token-1", preferences().getString("fcmtoken", null));
        // The flag is set at once and is expected to clear when the upload finishes, so the wait
        // below covers the API call.
        assertTrue(preferences().getBoolean("fcmtokenchanged", false));
        waitFor(() -> !preferences().getBoolean("fcmtokenchanged", true));
    }

    @Test
    public void aTicketPushPostsANotificationThatLinksToTheTicket() {
        service().onMessageReceived(ticketPush("7"));
        Notification notification = ticketNotification();
        assertEquals("Support", shadowOf(notification).getContentTitle().toString());
        assertEquals("We answered your request.", shadowOf(notification).getContentText().toString());
        // The tap goes through a broadcast rather than opening an activity directly.
        assertTrue(shadowOf(notification.contentIntent).isBroadcast());
        Intent deepLink = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RequestActivity.ACTION_DEEP_LINK, deepLink.getAction());
        assertEquals("7", deepLink.getStringExtra(RequestActivity.EXTRA_REQUEST_ID));
    }

    @Test
    public void noNotificationWhileTheTicketIsOnScreenOrForADataOnlyPush() {
        // Opens the screen for ticket 8, the same ticket as the push below.
        Robolectric.buildActivity(RequestActivity.class, new Intent(app(), RequestActivity.class).putExtra(RequestActivity.EXTRA_REQUEST_ID, "8")).setup();
        service().onMessageReceived(ticketPush("8"));
        assertNull(ticketNotification());

        Bundle dataOnly = new Bundle();
        dataOnly.putString("ticket_id", "9");
        // Carries only ticket_id, with no notification keys.
        service().onMessageReceived(new RemoteMessage(dataOnly));
        assertNull(ticketNotification());
    }
}
