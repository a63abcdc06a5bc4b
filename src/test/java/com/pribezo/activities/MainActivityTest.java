/*
 * Exercises the main screen against the server the tests log in to. Each test logs a number in,
 * builds MainActivity and waits until a balance reply has stored firstName. It then checks gauges,
 * pager pages, drawer items, dialogs and the actions the app logs. The controller kept in a field
 * lets a test pause, resume and destroy the same activity, to count the listeners and receivers it
 * holds. Timed behaviour, such as the particle effect and repeating notices, is driven by idling
 * the main Looper, while server replies arrive off that Looper and are awaited with waitFor.
 */
package com.pribezo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pribezo.AppTest;
import com.pribezo.R;
import com.pribezo.Widget;
import com.pribezo.api.valueObjects.BalanceRequest;
import com.pribezo.api.valueObjects.BalanceResponse;
import com.pribezo.api.valueObjects.NoticeRequest;
import com.pribezo.api.valueObjects.NoticeResponse;
import com.pribezo.utils.PermissionUtil;
import com.pribezo.widgets.GaugeLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Date;
import java.util.Map;

import zendesk.support.request.RequestActivity;
import zendesk.support.requestlist.RequestListActivity;

public class MainActivityTest extends AppTest {
    /**
     * Set by start and used by tests that replay lifecycle steps on the same activity. Tests that
     * build activities directly leave it unset.
     */
    private ActivityController<MainActivity> _controller;

    /**
     * Logs the number in and opens MainActivity once its first balance reply has been shown.
     */
    private MainActivity start(String msisdn) throws Exception {
        logIn(msisdn);
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup returning does not mean the balance has been shown. firstName appearing in
        // preferences is the sign that the first reply was handled.
        waitFor(() -> preferences().contains("firstName"));
        return _controller.get();
    }

    private void refresh(MainActivity activity) {
        // Removing the key first makes the wait below depend on a fresh reply. Otherwise it would
        // pass at once on the old value.
        preferences().edit().remove("firstName").commit();
        activity.refreshBalance();
        waitFor(() -> preferences().contains("firstName"));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static float angle(MainActivity activity, int id) {
        // Reads the gauge's private _angleMax by reflection: the angle its arc is set to reach.
        // The tests expect 300 for unlimited balances.
        return ReflectionHelpers.getField(activity.findViewById(id), "_angleMax");
    }

    /**
     * Shows the pager's page and returns its view.
     */
    private static View page(MainActivity activity, int position, int viewOnPage) {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(position);
        // Idling the main Looper lets the pager lay out the newly current page before its views
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.findViewById(viewOnPage);
        while (!(view.getParent() instanceof ViewPager)) view = (View) view.getParent();
        return view;
    }

    /**
     * Parses each logged line as a JSON object and skips entries without msisdn. It matches on
     * msisdn and action_type and, when field is non-null, also on that key being present.
     */
    private static boolean logged(String msisdn, String actionType, String field) {
        for (String line : actionsLogged()) {
            JsonObject action = JsonParser.parseString(line).getAsJsonObject();
            if (action.has("msisdn") && msisdn.equals(action.get("msisdn").getAsString())
                    && actionType.equals(action.get("action_type").getAsString()) && (field == null || action.has(field))) {
                return true;
            }
        }
        return false;
    }

    private static void waitForAction(String msisdn, String actionType, String field) {
        waitFor(() -> logged(msisdn, actionType, field));
    }

    private static BalanceResponse balanceAtServer() {
        BalanceRequest request = new BalanceRequest();
        request.msisdn = preferences().getString("msisdn", null);
        request.login_code = preferences().getString("login_code", null);
        // Queries the server directly with the stored number and code, so a test can check
        // server-side state that the app changed.
        return post(request, BalanceResponse.class);
    }

    @Test
    public void homeShowsTheBalancesAndTheButtonsTheComponentsAskFor() throws Exception {
        MainActivity activity = start("5551230001");
        assertTrue(activity.findViewById(R.id.viewPager).getHeight() > 0);
        assertEquals("250", text(activity, R.id.lblBalanceTalk1));
        // 150 is half of the 300 that the unlimited text gauge gets.
        assertEquals(150f, angle(activity, R.id.viewGraphTalk1), 0);
        assertEquals("Unlimited", text(activity, R.id.lblBalanceText1));
        assertEquals(300f, angle(activity, R.id.viewGraphText1), 0);
        assertEquals("3.00GB", text(activity, R.id.lblBalanceData1));
        assertEquals(150f, angle(activity, R.id.viewGraphData1), 0);
        // Set before the gauge's first draw, the arc animates from that draw on.
        GaugeLayout talk = activity.findViewById(R.id.viewGraphTalk1);
        // Drawing once onto a throwaway 100x100 bitmap starts the animation described above. The
        // wait then sees _angleCurrent reach its target of 150.
        talk.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        waitFor(() -> ReflectionHelpers.<Float>getField(talk, "_angleCurrent") == 150f);
        assertEquals("(555) 123-0001", text(activity, R.id.lblPhoneNumber));

        // A non-lifeline account shows the one-by-three gauge row; the lifeline test expects the
        // reverse.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutGraphs1x3).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutGraphs2x2).getVisibility());
        assertEquals("Enter promo code", text(activity, R.id.btnPromoCode));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPromoCode).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnEarnMinutes).getVisibility());
        assertTrue(activity.findViewById(R.id.btnBuyPlan).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.btnRecertify).getVisibility());
    }

    @Test
    public void balanceRequestsCarryTheLastLocationFix() throws Exception {
        // Granted before start so that, after the simulated fix and a pause/resume, the balance
        // request is logged with a latitude field.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start("5551230001");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.8);
        fix.setLongitude(-89.64);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        _controller.pause().resume();
        waitForAction("5551230001", "balanceRefresh", "latitude");
    }

    @Test
    public void locationAllowedInThePromptIsFollowedAndEachListenerEndsWithTheScreen() throws Exception {
        MainActivity activity = start("5551230001");
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Without the permission at start, the activity is not registered for location updates.
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().contains(activity));
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Simulates the user allowing the system prompt. The activity is registered as a location
        // listener after this callback.
        activity.onRequestPermissionsResult(PermissionUtil.PERMISSIONS_REQUEST, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().contains(activity));

        // Two pause/resume rounds must not pile up registrations: exactly one airplane-mode
        // receiver and one phone-state registration remain.
        _controller.pause().resume().pause().resume();
        Intent airplaneMode = new Intent("android.intent.action.AIRPLANE_MODE");
        assertEquals(1, shadowOf(app()).getReceiversForIntent(airplaneMode).size());
        // The shadow keeps phone-state registrations in a private map, read by reflection. The
        // same map object is checked again after destroy.
        Map<?, ?> signalListeners = ReflectionHelpers.getField(shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)), "phoneStateRegistrations");
        assertEquals(1, signalListeners.size());
        // Destroying the activity removes the receiver, the phone-state registration and the
        // location listener.
        _controller.pause().stop().destroy();
        assertEquals(0, shadowOf(app()).getReceiversForIntent(airplaneMode).size());
        assertEquals(0, signalListeners.size());
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().contains(activity));
    }

    @Test
    public void unlimitedAllotmentsFillTheirGauges() throws Exception {
        MainActivity activity = start("5551230003");
        for (int id : new int[] {R.id.lblBalanceTalk1, R.id.lblBalanceText1, R.id.lblBalanceData1}) {
            assertEquals("Unlimited", text(activity, id));
        }
        for (int id : new int[] {R.id.viewGraphTalk1, R.id.viewGraphText1, R.id.viewGraphData1}) {
            assertEquals(300f, angle(activity, id), 0);
        }
    }

    @Test
    public void lifelineHomeHasTheTwoByTwoLayoutAndRecertifyOpensTheSite() throws Exception {
        MainActivity activity = start("5551230002");
        assertEquals(View.GONE, activity.findViewById(R.id.layoutGraphs1x3).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutGraphs2x2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imgDevice).getVisibility());
        assertEquals("100", text(activity, R.id.lblBalanceTalk2));
        // The reload countdown reads as days, hours and minutes, such as 3d, 4h, 12m, and its
        // gauge has a positive angle.
        assertTrue(text(activity, R.id.lblCountdownReload).matches("\\d+d, \\d+h, \\d+m"));
        assertTrue(angle(activity, R.id.viewGraphReload) > 0);

        Button recertify = activity.findViewById(R.id.btnRecertify);
        assertEquals(View.VISIBLE, recertify.getVisibility());
        assertEquals("Recertify", recertify.getText().toString());
        recertify.performClick();
        Intent intent = nextStartedActivity();
        assertEquals(RecertifyActivity.class.getName(), intent.getComponent().getClassName());
        WebView webView = Robolectric.buildActivity(RecertifyActivity.class, intent).setup().get().findViewById(R.id.webView);
        assertEquals("https://recert.example", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void accountPageListsThePlansButBP3() throws Exception {
        // The account page shows manufacturer and model joined by a space, so both are set before
        // start.
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 7");
        MainActivity activity = start("5551230001");
        View account = page(activity, 1, R.id.listViewPlans);
        ListView plans = account.findViewById(R.id.listViewPlans);
        // A single plan row is listed. With no recycled view passed, getView inflates a fresh row
        // to read.
        assertEquals(1, plans.getAdapter().getCount());
        View row = plans.getAdapter().getView(0, null, plans);
        assertEquals("Talk & Text 500", text(row, R.id.lblPlanName));
        assertTrue(text(row, R.id.lblPlanDetail).startsWith("Expires January 1"));
        assertEquals("(555) 123-0001", text(account, R.id.lblPhoneNumber));
        assertEquals("Google Pixel 7", text(account, R.id.lblDeviceName));
    }

    @Test
    public void resourcesPageListsTheResourcesAndItsButtonsOpenThem() throws Exception {
        MainActivity activity = start("5551230001");
        // Position 3 holds the resources page when it is shown. Its list view is itself the page
        // root, hence the cast.
        ListView resources = (ListView) page(activity, 3, R.id.listViewComponents);
        assertEquals(2, resources.getAdapter().getCount());
        View row = resources.getAdapter().getView(0, null, resources);
        assertEquals("Free Wi-Fi hotspots near you", text(row, R.id.lblComponentDescription));
        row.findViewById(R.id.btnComponent).performClick();
        assertEquals("https://resources.carrier.example/wifi", nextStartedActivity().getDataString());
        // The tap is logged under the resource's own action type. The log reaches the server
        // asynchronously, hence the wait.
        waitForAction("5551230001", "component_resource-wifi", null);
    }

    @Test
    public void resourcesPageAndTabAreHiddenWithoutResourcesAndBackWithThem() throws Exception {
        // This account has no resources. The tabs and pager drop to three, the drawer item hides,
        // and resourcesVisible is saved as false.
        MainActivity activity = start("5551230004");
        TabLayout tabs = activity.findViewById(R.id.layoutTab);
        assertEquals(3, tabs.getTabCount());
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.lblResourcesDrawer).getVisibility());
        assertFalse(preferences().getBoolean("resourcesVisible", true));

        // Logging in a number that has resources and refreshing brings back the fourth tab and the
        // drawer item on the same activity.
        logIn("5551230001");
        refresh(activity);
        assertEquals(4, tabs.getTabCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lblResourcesDrawer).getVisibility());
    }

    @Test
    public void helpPageShowsTheHoursAndOpensEmailCallAndFAQ() throws Exception {
        MainActivity activity = start("5551230001");
        View help = page(activity, 2, R.id.lblHours);
        assertEquals("Phone support is available Monday to Friday, 8 AM to 8 PM ET.", text(help, R.id.lblHours));
        help.findViewById(R.id.imgEmail).performClick();
        assertEquals("mailto:support@carrier.example", nextStartedActivity().getDataString());
        help.findViewById(R.id.imgCallNow).performClick();
        Intent dial = nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:8005550100", dial.getDataString());
        help.findViewById(R.id.imgFAQ).performClick();
        assertEquals(FAQActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    /**
     * The signal bars are plain color backgrounds, so their lit state is read from the
     * ColorDrawable.
     */
    private static int colorOf(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static void signal(int level) {
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Hands the activity's registered telephony listener a SignalStrength that overrides only
        // the level.
        shadowOf(telephony).getListener().onSignalStrengthsChanged(new SignalStrength() {
            @Override
            public int getLevel() {
                return level;
            }
        });
    }

    private static void battery(int level) {
        // A sticky broadcast is delivered to receivers registered after it, so activities created
        // later still see the level. Scale 100 makes the level a percentage.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @Test
    public void helpWarnsOfWeakSignalAirplaneModeAndLowBatteryAtTheirThresholds() throws Exception {
        // 21 leaves the low-battery warning off; the step to 20 below turns it on.
        battery(21);
        MainActivity activity = start("5551230001");
        View help = page(activity, 2, R.id.lblHours);
        int lit = activity.getResources().getColor(R.color.colorPrimary);
        int unlit = activity.getResources().getColor(R.color.colorSignalBar);

        // Level 1 shows the weak-signal warning and lights only the first bar. Level 2 hides the
        // warning and lights two bars.
        signal(1);
        assertEquals(View.VISIBLE, help.findViewById(R.id.lblSignalLevelWarning).getVisibility());
        assertEquals(lit, colorOf(help.findViewById(R.id.signalBar1)));
        assertEquals(unlit, colorOf(help.findViewById(R.id.signalBar2)));
        signal(2);
        assertEquals(View.GONE, help.findViewById(R.id.lblSignalLevelWarning).getVisibility());
        assertEquals(lit, colorOf(help.findViewById(R.id.signalBar2)));
        assertEquals(unlit, colorOf(help.findViewById(R.id.signalBar3)));

        assertEquals("Off", text(help, R.id.lblAirplaneModeStatus));
        assertEquals(View.GONE, help.findViewById(R.id.lblAirplaneModeWarning).getVisibility());
        app().sendBroadcast(new Intent("android.intent.action.AIRPLANE_MODE").putExtra("state", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("On", text(help, R.id.lblAirplaneModeStatus));
        assertEquals(View.VISIBLE, help.findViewById(R.id.lblAirplaneModeWarning).getVisibility());
        // With airplane mode on, even level 0 shows no weak-signal warning, while the first bar
        // goes dark.
        signal(0);
        assertEquals(View.GONE, help.findViewById(R.id.lblSignalLevelWarning).getVisibility());
        assertEquals(unlit, colorOf(help.findViewById(R.id.signalBar1)));

        assertEquals("21%", text(help, R.id.lblBatteryLevelValue));
        assertEquals(View.GONE, help.findViewById(R.id.lblBatteryLevelWarning).getVisibility());
        battery(20);
        // The new sticky level shows only after pause and resume, so the value is read again on
        // resume.
        _controller.pause().resume();
        assertEquals("20%", text(help, R.id.lblBatteryLevelValue));
        assertEquals(View.VISIBLE, help.findViewById(R.id.lblBatteryLevelWarning).getVisibility());
        // The second activity reports airplane mode On with no broadcast sent, so the setting is
        // read when it starts.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        View secondHelp = page(second, 2, R.id.lblHours);
        assertEquals("20%", text(secondHelp, R.id.lblBatteryLevelValue));
        assertEquals(View.VISIBLE, secondHelp.findViewById(R.id.lblBatteryLevelWarning).getVisibility());
        assertEquals("On", text(secondHelp, R.id.lblAirplaneModeStatus));
    }

    @Test
    public void supportOpensANewRequestAndThenTheRequestList() throws Exception {
        MainActivity activity = start("5551230001");
        View help = page(activity, 2, R.id.lblHours);
        help.findViewById(R.id.imgSupport).performClick();
        Intent intent = nextStartedActivity();
        assertEquals(RequestActivity.class.getName(), intent.getComponent().getClassName());

        // After RequestActivity has run once, the same support button opens the request list
        // instead.
        Robolectric.buildActivity(RequestActivity.class, intent).setup();
        help.findViewById(R.id.imgSupport).performClick();
        assertEquals(RequestListActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    private AlertDialog enterPromoCode(MainActivity activity, String code) {
        activity.findViewById(R.id.btnPromoCode).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        tap(dialog, DialogInterface.BUTTON_POSITIVE);
        // Waits for the dialog that the server's reply brings up after the prompt.
        return waitForAlert(dialog);
    }

    @Test
    public void aPromoCodeAddsToTheBalanceWithItsEffect() throws Exception {
        MainActivity activity = start("5551230004");
        assertEquals("50", text(activity, R.id.lblBalanceTalk1));
        ViewGroup content = activity.findViewById(android.R.id.content);
        int[] particles = new int[2];
        content.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                particles[0]++;
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                particles[1]++;
            }
        });

        // This code's reply plays the particle effect. The hierarchy listener counts views added
        // to and removed from the content view.
        AlertDialog message = enterPromoCode(activity, "FIREWORK");
        assertEquals("100 minutes, 100 texts and 1 GB were added to your account.", messageOf(message));
        // Five seconds of Looper time play the effect out: 200 particles added, all 200 removed,
        // and the message dialog closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(200, particles[0]);
        assertEquals(200, particles[1]);
        assertFalse(message.isShowing());
        // The talk balance rises from 50 to 150, which matches the 100 minutes added. It is
        // awaited after 25 more seconds of idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        waitFor(() -> "150".equals(text(activity, R.id.lblBalanceTalk1)));
        waitForAction("5551230004", "promocode", null);
    }

    @Test
    public void usedAndUnknownPromoCodesAreRefused() throws Exception {
        MainActivity activity = start("5551230004");
        assertEquals("500 MB were added to your account.", messageOf(enterPromoCode(activity, "DATA500")));
        // Using the same code a second time is refused, and so is an unknown code.
        assertEquals("You have already used this promo code.", messageOf(enterPromoCode(activity, "DATA500")));
        assertEquals("That promo code is not valid.", messageOf(enterPromoCode(activity, "NOPE")));
    }

    @Test
    public void earnMinutesShowsTheRewardsTextAndContinueOpensTheLink() throws Exception {
        MainActivity activity = start("5551230001");
        activity.findViewById(R.id.btnEarnMinutes).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Complete offers from our partners to earn free minutes.", messageOf(dialog));
        tap(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://rewards.carrier.example/earn", nextStartedActivity().getDataString());
    }

    @Test
    public void buyPlanOpensBuyPlanActivityFromTheButtonAndFromTheBuyAction() throws Exception {
        MainActivity activity = start("5551230001");
        activity.findViewById(R.id.btnBuyPlan).performClick();
        Intent intent = nextStartedActivity();
        assertEquals(BuyPlanActivity.class.getName(), intent.getComponent().getClassName());
        // The plans URL is passed as the extra_url_buyplan string extra.
        assertEquals("https://myaccount.carrier.example/plans", intent.getStringExtra("extra_url_buyplan"));

        // Only create is run: the buy action alone is enough to start BuyPlanActivity.
        Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class).setAction("buy")).create();
        assertEquals(BuyPlanActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anIdleLifelineAccountIsAskedToKeepItsService() throws Exception {
        start("5551230002");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.dlg_continueservice), messageOf(dialog));
        tap(dialog, DialogInterface.BUTTON_POSITIVE);
        // Confirming is reported to the server, which is polled until daysSinceLastActivity is
        // back to 0.
        waitFor(() -> balanceAtServer().daysSinceLastActivity == 0);
    }

    private AlertDialog enterEmail(AlertDialog prompt, String email) {
        ((EditText) shadowOf(prompt).getView()).setText(email);
        tap(prompt, DialogInterface.BUTTON_POSITIVE);
        return waitForAlert(prompt);
    }

    @Test
    public void anUnverifiedEmailIsAskedForAndVerified() throws Exception {
        MainActivity activity = start("5551230003");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your email", shadowOf(prompt).getTitle().toString());
        // An invalid address gets an error alert, and no notification time is stored.
        assertEquals("Please enter a valid email address.", messageOf(enterEmail(prompt, "not-an-email")));
        assertFalse(preferences().contains("emailVerifyLastNotification"));

        // A refresh brings the prompt back, because no notification time was stored.
        refresh(activity);
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("maria@example.com");
        tap(prompt, DialogInterface.BUTTON_POSITIVE);
        // A valid address stores the notification time, and the server then reports the email as
        // verified.
        waitFor(() -> preferences().contains("emailVerifyLastNotification"));
        assertEquals("Y", balanceAtServer().email_verified_y_n);
    }

    @Test
    public void theEmailPromptShowsAtMostOnceADay() throws Exception {
        long hour = 60 * 60 * 1000;
        // The last notification was 23 hours ago, inside the one-day window, so no prompt appears
        // at start.
        preferences().edit().putLong("emailVerifyLastNotification", new Date().getTime() - 23 * hour).commit();
        MainActivity activity = start("5551230006");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // At 25 hours ago the window has passed, so the next refresh shows the verify prompt.
        preferences().edit().putLong("emailVerifyLastNotification", new Date().getTime() - 25 * hour).commit();
        refresh(activity);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Verify your email", shadowOf(prompt).getTitle().toString());
        tap(prompt, DialogInterface.BUTTON_NEGATIVE);
        refresh(activity);
        // After the negative tap, the next refresh shows no new dialog: the latest one is still
        // the same prompt.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Runs the clock on by the given seconds and lets replies come in for a second more: no alert
     * has been shown since the given one.
     */
    private static void assertNoAlertAfter(AlertDialog last, int seconds) {
        // Advancing the Looper fires any timers due in that span. The extra real second gives
        // replies on other threads time to show a dialog before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noticesShowAgainAfterTheirIntervalUntilDismissed() throws Exception {
        start("5551230005");
        // The first notice check runs 2 s after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog notice = waitForAlert(null);
        assertEquals("Your new number", shadowOf(notice).getTitle().toString());
        tap(notice, DialogInterface.BUTTON_POSITIVE);
        assertEquals(SelectContactsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // Back 10 s later: the check 2 s after the resume starts the one chain that runs.
        _controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        _controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog resumed = waitForAlert(notice);
        assertNoAlertAfter(resumed, 50);

        // Ten more seconds, 60 since the resumed notice, brings it back. So the repeat falls after
        // 50 s and by 60 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AlertDialog again = waitForAlert(resumed);
        assertEquals("Your new number", shadowOf(again).getTitle().toString());
        tap(again, DialogInterface.BUTTON_NEGATIVE);
        NoticeRequest request = new NoticeRequest();
        request.msisdn = "5551230005";
        request.login_code = preferences().getString("login_code", null);
        // The negative button reports the dismissal, after which the server's current notice
        // becomes the maintenance one.
        waitFor(() -> "maintenance".equals(post(request, NoticeResponse.class).notice.notice_id));

        // The next notice has no interval: it is not shown, and polling stops.
        assertNoAlertAfter(again, 60);
    }

    @Test
    public void aRefusedLoginLogsOutAndAnOutdatedAppMustUpdate() {
        // For a code the server refuses, the activity clears the stored number, finishes and opens
        // the login screen.
        preferences().edit().putString("msisdn", "5551230001").putString("login_code", "not-a-code").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(activity::isFinishing);
        assertNull(preferences().getString("msisdn", null));
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // This number's refusal is the outdated-app kind. It is shown as a dialog the user cannot
        // cancel.
        preferences().edit().putString("msisdn", "5554000000").putString("login_code", "not-a-code").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog outdated = waitForAlert(null);
        assertEquals(app().getString(R.string.dlg_outdated_app_message), messageOf(outdated));
        assertFalse(shadowOf(outdated).isCancelable());
    }

    @Test
    public void theDrawerOpensPagesSharingUpgradeAndSignOut() throws Exception {
        MainActivity activity = start("5551230001");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // A home-screen widget is created and awaited until it shows stats, so the sign-out step
        // can check that it switches to its sign-in view.
        int widget = widgets.createWidget(Widget.class, R.layout.widget);
        waitFor(() -> text(widgets.getViewFor(widget), R.id.lblStats).length() > 0);
        assertEquals("(555) 123-0001", text(activity, R.id.lblPhoneNumberDrawer));
        activity.findViewById(R.id.lblAccountDrawer).performClick();
        // The Account drawer item moves the pager to page 1 and logs an account action.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        waitForAction("5551230001", "account", null);

        activity.findViewById(R.id.lblShareContact).performClick();
        assertEquals(SelectContactsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.lblUpgradeAppDrawer).performClick();
        // Confirming the upgrade dialog opens the latest-app link.
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://myaccount.carrier.example/app/latest.apk", nextStartedActivity().getDataString());

        activity.findViewById(R.id.lblSignOutDrawer).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to sign out?", messageOf(confirm));
        // Confirming sign-out clears the code, finishes, opens login, shows the widget's sign-in
        // label and logs a logout action.
        tap(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(preferences().getString("login_code", null));
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, widgets.getViewFor(widget).findViewById(R.id.lblSignIn).getVisibility());
        waitForAction("5551230001", "logout", null);
    }

    @Test
    @Config(qualifiers = "es")
    public void componentsShowTheirSpanishTextsOnASpanishPhone() throws Exception {
        MainActivity activity = start("5551230001");
        assertEquals("Ingresar código promocional", text(activity, R.id.btnPromoCode));
        assertEquals("Comprar un plan", text(activity, R.id.btnBuyPlan));
        ListView resources = (ListView) page(activity, 3, R.id.listViewComponents);
        // Resource buttons also carry Spanish labels under the es qualifier, like the home
        // buttons.
        assertEquals("Buscar Wi-Fi gratis", text(resources.getAdapter().getView(0, null, resources), R.id.btnComponent));
    }

    @Test
    public void aTicketIdOpensThatSupportRequest() {
        preferences().edit().putString("msisdn", "5551230001").putString("login_code", "123456").commit();
        Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("ticket_id", "42")).setup();
        // The ticket is handed on as a broadcast with the deep-link action. findFirst().get()
        // throws if no such broadcast was sent.
        Intent deepLink = shadowOf(app()).getBroadcastIntents().stream()
                .filter(intent -> RequestActivity.ACTION_DEEP_LINK.equals(intent.getAction())).findFirst().get();
        assertEquals("42", deepLink.getStringExtra(RequestActivity.EXTRA_REQUEST_ID));
        // A fallback intent is attached to the deep link as well.
        assertNotNull(deepLink.getParcelableExtra(RequestActivity.EXTRA_FALLBACK_INTENT));
    }
}
