/*
 * Handles two Firebase messaging events. onNewToken saves a changed FCM token, sends it to the
 * app's API and registers it with Zendesk push. A flag in preferences stays set until the API
 * confirms the token. onMessageReceived passes a push on only when it has a ticket_id, a title and
 * a body. handleZendeskSdkPush initialises the Zendesk SDKs if needed and lets Support refresh the
 * request first. If that refresh does not take the push, showNotification ensures the channel
 * exists and posts a notification that deep links to the ticket.
 */
package com.pribezo.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.pribezo.R;
import com.pribezo.activities.MainActivity;
import com.pribezo.api.GsonRequest;
import com.pribezo.api.valueObjects.FCMTokenUpdateRequest;
import com.pribezo.api.valueObjects.FCMTokenUpdateResponse;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.StringUtils;

import zendesk.core.Zendesk;
import zendesk.support.Support;
import zendesk.support.request.RequestActivity;

public class StandUpFirebaseMessagingService extends FirebaseMessagingService {
    private final static String ZD_REQUEST_ID_KEY = "zendesk_sdk_request_id";
    /**
     * Fixed id, so each new ticket notification replaces the one before it.
     */
    private final static int NOTIFICATION_ID = 134345;
    private static final String ZD_MESSAGE_KEY = "message";

    /**
     * Built in onCreate from the application context and used only by onNewToken.
     */
    private RequestQueue _requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();

        this._requestQueue = Volley.newRequestQueue(getApplicationContext());
    }

    @Override
    public void onNewToken(String token) {
        Log.d("", "Refreshed token: " + token);

        // Opens the preference file named com.pribezo, whereas ETService opens the file named
        // after the package.
        SharedPreferences preferences = this.getSharedPreferences("com.pribezo", Context.MODE_PRIVATE);

        // Acts only when the token is non-null, differs from the stored fcmtoken and a non-empty
        // msisdn is saved. For example, with stored token A, new token B and a saved number, B is
        // stored and sent. Before a number is saved, or when the token is unchanged, nothing is
        // stored or sent.
        if(token != null && !token.equals(preferences.getString("fcmtoken", "")) && preferences.getString("msisdn", null) != null && !preferences.getString("msisdn", "").isEmpty()) {
            preferences.edit().putString("fcmtoken", token).apply();
            // Set before sending, and only the success listener below clears it, so after a
            // network error it stays true.
            preferences.edit().putBoolean("fcmtokenchanged", true).apply();

            FCMTokenUpdateRequest fcmrequest = new FCMTokenUpdateRequest();
            fcmrequest.msisdn = preferences.getString("msisdn", null);
            fcmrequest.fcm_token = token;

            // Posts straight to R.string.url_api.
            GsonRequest<FCMTokenUpdateResponse> request = new GsonRequest<FCMTokenUpdateResponse>
                    (this.getResources().getString(R.string.url_api), fcmrequest, FCMTokenUpdateResponse.class, null, new Response.Listener<FCMTokenUpdateResponse>() {
                        @Override
                        public void onResponse(FCMTokenUpdateResponse response) {
                            preferences.edit().putBoolean("fcmtokenchanged", false).apply();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // do nothing
                        }
                    });

            this._requestQueue.add(request);

            // Also registers the token for Zendesk push, and both callbacks return without acting.
            Zendesk.INSTANCE.provider().pushRegistrationProvider().registerWithDeviceIdentifier(token, new ZendeskCallback<String>() {
                @Override
                public void onSuccess(String token) {
                    return;
                }

                @Override
                public void onError(ErrorResponse errorResponse) {
                    return;
                }
            });
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Expects a notification payload alongside the ticket_id data key. A data-only push has
        // no title or body.
        String requestId = remoteMessage.getData().get("ticket_id");
        String notificationTitle = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : null;
        String notificationMessage = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null;

        // Passes the push on only when hasLengthMany accepts all three values; otherwise it is
        // dropped without a notification.
        if (StringUtils.hasLengthMany(requestId, notificationTitle, notificationMessage)) {
            handleZendeskSdkPush(requestId, notificationTitle, notificationMessage);
        }

        return;
    }

    private void handleZendeskSdkPush(String requestId, String title, String message) {
        // A push can arrive before the SDK is set up, so Zendesk is initialised first and Support
        // after it, because Support.init takes the Zendesk instance.
        if (!Zendesk.INSTANCE.isInitialized()) {
            final Context context = getApplicationContext();

            // Initialize SDK
            Zendesk.INSTANCE.init(
                    context,
                    context.getString(R.string.zendesk_url),
                    context.getString(R.string.zendesk_appid),
                    context.getString(R.string.zendesk_clientid)
            );

            Support.INSTANCE.init(Zendesk.INSTANCE);
        }

        // When refreshRequest returns true, no notification is posted; when it returns false, one
        // is shown.
        if (!Support.INSTANCE.refreshRequest(requestId, getApplicationContext())) {
            showNotification(requestId, title, message);
        }
    }

    private void showNotification(final String requestId, final String title, final String message) {
        final NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id is the app name, shared with LocalNotification.
        final String channelId = getApplicationContext().getResources().getString(R.string.app_name);
        // Called for every notification; creating a channel whose id already exists does not reset
        // the settings the user has changed.
        createNotificationChannel(notificationManager, channelId);
        final Intent pushNotificationDeepLinkIntent = getDeepLinkIntent(requestId);
        final int requestCode = 1;
        // Request code 1 with FLAG_UPDATE_CURRENT, so each new notification updates the existing
        // PendingIntent's extras with the latest request id, matching the single NOTIFICATION_ID.
        final PendingIntent deepLinkIntent = PendingIntent.getBroadcast(getApplicationContext(), requestCode, pushNotificationDeepLinkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // DEFAULT_ALL requests default sound, vibration and lights; on Android O and later the
        // channel settings govern these instead.
        final Notification notification =
                new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setContentIntent(deepLinkIntent)
                        .build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private void createNotificationChannel(NotificationManager notificationManager,String channelId) {
        // Notification channels exist only from Android O, so older versions skip this and rely on
        // the builder settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            final String name = getString(R.string.app_name);
            final String description = getString(R.string.push_notification_fallback_title);
            // IMPORTANCE_HIGH lets notifications on this channel make a sound and appear as
            // heads-up alerts.
            final  NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            // The pattern alternates wait and vibrate times in milliseconds: wait 100, vibrate
            // 200, wait 100, vibrate 200.
            mChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @NonNull
    private Intent getDeepLinkIntent(final String requestId) {
        final Intent defaultIntent = new Intent(getApplicationContext(), MainActivity.class);
        // The builder receives the request id together with the MainActivity intent, and the
        // result is the intent fired when the notification is tapped.
        return RequestActivity.builder().withRequestId(requestId).deepLinkIntent(getApplicationContext(), defaultIntent);
    }
}
