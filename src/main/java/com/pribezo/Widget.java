/*
 * Draws the home-screen widget in one of two states, chosen from the stored login. onUpdate treats
 * the user as logged in only when both msisdn and login_code are saved, and then hands the refresh
 * to MainActivity.refreshWidget. Otherwise it builds a fresh widget layout and switches it to the
 * sign-in label itself. setLoggedIn and setLoggedOut each swap which of the balance area and the
 * sign-in label is visible, attach click intents, and push the same RemoteViews to every placed
 * instance of the component.
 */
package com.pribezo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.pribezo.activities.LoginActivity;
import com.pribezo.activities.MainActivity;

/**
 * Home-screen balance widget. MainActivity fills the balance text and renew date; its buy and earn
 * buttons open MainActivity with the intent actions "buy" and "earn".
 */
public class Widget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (preferences.getString("msisdn", null) != null && preferences.getString("login_code", null) != null) {
            MainActivity.refreshWidget(context);
        } else {
            // The 0 passed as the widget id is not read by setLoggedOut, which finds its targets
            // by component.
            setLoggedOut(context, appWidgetManager, 0, new ComponentName(context, Widget.class), new RemoteViews(context.getPackageName(), R.layout.widget));
        }
    }

    public static void setLoggedIn(Context context, AppWidgetManager appWidgetManager, int appWidgetId, ComponentName componentName, RemoteViews remoteViews) {
        remoteViews.setViewVisibility(R.id.layoutBalance, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.lblSignIn, View.GONE);
        // A tap on the balance area opens MainActivity with a null action under request code 0,
        // which keeps it apart from buy (1), earn (2) and sign-in (3).
        remoteViews.setOnClickPendingIntent(R.id.layoutBalance, getActivityIntent(context, 0, MainActivity.class, null));
        remoteViews.setOnClickPendingIntent(R.id.btnBuy, getActivityIntent(context, 1, MainActivity.class, "buy"));
        remoteViews.setOnClickPendingIntent(R.id.btnEarn, getActivityIntent(context, 2, MainActivity.class, "earn"));
        // appWidgetId is not used here; every instance of the component receives the same views.
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
    }

    public static void setLoggedOut(Context context, AppWidgetManager appWidgetManager, int appWidgetId, ComponentName componentName, RemoteViews remoteViews) {
        remoteViews.setViewVisibility(R.id.layoutBalance, View.GONE);
        remoteViews.setViewVisibility(R.id.lblSignIn, View.VISIBLE);
        remoteViews.setOnClickPendingIntent(R.id.lblSignIn, getActivityIntent(context, 3, LoginActivity.class, null));
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
    }

    /**
     * Each button has its own request code, so their intents stay apart.
     */
    private static PendingIntent getActivityIntent(Context context, int requestCode, Class<?> activity, String action) {
        Intent intent = new Intent(context, activity);
        intent.setAction(action);
        // Flags 0 means an earlier PendingIntent with the same request code and intent is returned
        // rather than a new one being made.
        return PendingIntent.getActivity(context, requestCode, intent, 0);
    }
}
