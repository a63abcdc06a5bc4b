/*
 * Drives the login screen through Robolectric. A ten-digit number enables Login, and the server's
 * reply decides which dialog appears: code entry, the other-carrier offer, the outdated-app prompt
 * or the server's message. A correct code stores the number and code in preferences and opens the
 * main screen. Other tests preload preferences to check the shortcuts taken at startup, fill the
 * number from a shadowed SIM, or break every connection through the default ProxySelector. Each
 * dialog is awaited against the one shown before it, so a reply that arrives later is matched to
 * the action that caused it.
 */
package com.pribezo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pribezo.AppTest;
import com.pribezo.R;
import com.pribezo.services.ETService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public class LoginActivityTest extends AppTest {

    /**
     * Runs the activity through setup, so its views exist and its startup checks have already run
     * before a test touches it.
     */
    private LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Types the number and taps Login; returns the dialog that the reply brings up.
     */
    private AlertDialog submitNumber(LoginActivity activity, String number) {
        ((EditText) activity.findViewById(R.id.phoneNumber)).setText(number);
        // Captured before the click and handed to waitForAlert, so that an older dialog still on
        // screen is not mistaken for the reply's.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.btnLogin).performClick();
        return waitForAlert(before);
    }

    @Test
    public void logsInWithTheCodeTextedToTheNumber() throws Exception {
        LoginActivity activity = start();
        // Formatting characters are accepted here. What gets stored below is the bare ten digits.
        AlertDialog codeDialog = submitNumber(activity, "(555) 123-0002");
        assertEquals("Enter the code we sent you by text message.", messageOf(codeDialog));

        ((EditText) shadowOf(codeDialog).getView()).setText(lastCodeSent("5551230002"));
        tap(codeDialog, DialogInterface.BUTTON_POSITIVE);
        // The code check answers asynchronously, so the test waits for the activity to finish
        // before it reads what was started and stored.
        waitFor(activity::isFinishing);

        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals("5551230002", preferences().getString("msisdn", null));
        assertEquals(lastCodeSent("5551230002"), preferences().getString("login_code", null));
        assertTrue(preferences().getBoolean("lifeline", false));
        // After a successful login the pending-code flag is removed; a later test shows that its
        // presence reopens the code dialog at startup.
        assertFalse(preferences().contains("login_code_sent"));
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        LoginActivity activity = start();
        AlertDialog codeDialog = submitNumber(activity, "5551230001");
        ((EditText) shadowOf(codeDialog).getView()).setText("000000".equals(lastCodeSent("5551230001")) ? "111111" : "000000");
        tap(codeDialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("The code you entered is not valid.", messageOf(waitForAlert(codeDialog)));
        // After a refusal no code is saved and the screen stays open.
        assertNull(preferences().getString("login_code", null));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loginNeedsTenDigits() {
        LoginActivity activity = start();
        EditText phoneNumber = activity.findViewById(R.id.phoneNumber);
        Button login = activity.findViewById(R.id.btnLogin);
        assertFalse(login.isEnabled());
        // Ten digits with formatting enable the button. Nine digits, or eleven with a leading plus
        // and country code, do not.
        phoneNumber.setText("(555) 123-0001");
        assertTrue(login.isEnabled());
        phoneNumber.setText("555123000");
        assertFalse(login.isEnabled());
        phoneNumber.setText("+15551230001");
        assertFalse(login.isEnabled());
    }

    @Test
    public void anotherCarriersNumberGetsTheOfferThatOpensBYOP() {
        LoginActivity activity = start();
        // For this number the reply brings up an offer dialog with its own label and button
        // instead of a plain message.
        AlertDialog offer = submitNumber(activity, "5559990000");
        assertEquals("This number is with another carrier. Bring your phone to us and get a free month.",
                ((TextView) offer.findViewById(R.id.lblBYOP)).getText().toString());
        Button button = offer.findViewById(R.id.btnBYOP);
        assertEquals("See the offer", button.getText().toString());

        button.performClick();
        Intent intent = nextStartedActivity();
        assertEquals(BYOPActivity.class.getName(), intent.getComponent().getClassName());
        WebView webView = Robolectric.buildActivity(BYOPActivity.class, intent).setup().get().findViewById(R.id.webView);
        // The offer link carries the language as l=en; the Spanish test expects l=es instead.
        assertEquals("https://myaccount.carrier.example/byop?l=en", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "es")
    public void theOfferIsInSpanishOnASpanishPhone() {
        AlertDialog offer = submitNumber(start(), "5559990000");
        assertEquals("Ver la oferta", ((Button) offer.findViewById(R.id.btnBYOP)).getText().toString());
        assertTrue(((TextView) offer.findViewById(R.id.lblBYOP)).getText().toString().startsWith("Este número"));
        offer.findViewById(R.id.btnBYOP).performClick();
        // The offer URL reaches BYOPActivity as this string extra.
        assertTrue(nextStartedActivity().getStringExtra("BYOPActivity.INTENT_CAMPAIGN_OFFER_URL").endsWith("?l=es"));
    }

    @Test
    public void refusalsShowTheOutdatedAppDialogOrTheServersMessage() {
        LoginActivity activity = start();
        AlertDialog outdated = submitNumber(activity, "5554000000");
        assertEquals("This version of the app is outdated. Please install the latest version.", messageOf(outdated));
        tap(outdated, DialogInterface.BUTTON_POSITIVE);
        // The dialog's positive button opens the latest-app link as the intent's data.
        assertEquals("https://myaccount.carrier.example/app/latest.apk", nextStartedActivity().getDataString());

        // The same activity can submit a number again after a refusal.
        assertEquals("This number is not a customer of ours.", messageOf(submitNumber(activity, "5550000001")));
    }

    @Test
    public void withoutTheServerItSaysItCannotConnect() {
        ProxySelector system = ProxySelector.getDefault();
        // Every connection goes through a proxy that isn't there, as if the server were down.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Each URI is routed through a loopback proxy, so every request fails to connect.
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            LoginActivity activity = start();
            AlertDialog alert = submitNumber(activity, "5551230001");
            assertEquals("Unable to connect. Please check your connection and try again.", messageOf(alert));
            // After the failure the button is enabled again, so the user can retry.
            assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
        } finally {
            ProxySelector.setDefault(system);
        }
    }

    @Test
    public void aLoggedInUserGoesStraightToMainWithTheTicket() {
        // A stored number together with a code counts as logged in, so startup skips the form.
        preferences().edit().putString("msisdn", "5551230001").putString("login_code", "123456").commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app(), LoginActivity.class).putExtra("ticket_id", "42")).setup().get();
        assertTrue(activity.isFinishing());
        Intent intent = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("42", intent.getStringExtra("ticket_id"));
    }

    @Test
    public void aCodeSentButNotEnteredReopensTheCodeDialog() {
        // A number plus login_code_sent, with no login_code, means a code was sent but never
        // entered.
        preferences().edit().putString("msisdn", "5551230001").putString("login_code_sent", "true").commit();
        start();
        assertEquals("Enter the code we sent you by text message.", messageOf(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void theNumberIsFilledInFromTheSim() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The SIM reports eleven digits with a leading 1. The field keeps the last ten, which is
        // enough to enable Login. The phone-state permission is granted first.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("15551230001");
        LoginActivity activity = start();
        assertEquals("5551230001", ((EditText) activity.findViewById(R.id.phoneNumber)).getText().toString());
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void theLinkShowsTheTermsAndConditions() {
        LoginActivity activity = start();
        activity.findViewById(R.id.termsAndConditions).performClick();
        // The link shows the terms page in a WebView that is the alert dialog's view.
        WebView webView = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(activity.getString(R.string.url_terms_conditions), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void startsTheDeviceReport() {
        start();
        // Starting the login screen also starts ETService.
        assertEquals(ETService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}
