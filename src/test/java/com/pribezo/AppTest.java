package com.pribezo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.pribezo.activities.ActivityBase;
import com.pribezo.api.valueObjects.LoginCodeRequest;
import com.pribezo.api.valueObjects.LoginRequest;
import com.pribezo.api.valueObjects.LoginResponse;
import com.pribezo.api.valueObjects.RequestBase;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests, which run the app against the stand-in servers (bash stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final Path RUN = Path.of("stubs/run");

    /**
     * The app's API queue outlives a test: its requests still in flight are dropped, so that no
     * reply reaches the next test.
     */
    @After
    public void dropRequests() {
        RequestQueue queue = ReflectionHelpers.getStaticField(ActivityBase.class, "_requestQueue");
        if (queue != null) {
            queue.cancelAll(request -> true);
            queue.stop();
            ReflectionHelpers.setStaticField(ActivityBase.class, "_requestQueue", null);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds, while the servers' replies come in.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Waits for an alert dialog, not a progress dialog, other than the one before; returns it.
     */
    public static AlertDialog waitForAlert(AlertDialog before) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Taps a dialog button; the dialog hands the tap to its listener on the main looper.
     */
    public static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String messageOf(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * The next activity the app started, past the system's permission prompts.
     */
    public static Intent nextStartedActivity() {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    public static SharedPreferences preferences() {
        return app().getSharedPreferences("com.pribezo", Context.MODE_PRIVATE);
    }

    /**
     * Logs the number in at the API as LoginActivity does and stores what it stores.
     */
    public static void logIn(String msisdn) throws Exception {
        LoginCodeRequest codeRequest = new LoginCodeRequest();
        codeRequest.msisdn = msisdn;
        post(codeRequest, LoginResponse.class);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.msisdn = msisdn;
        loginRequest.login_code = lastCodeSent(msisdn);
        LoginResponse response = post(loginRequest, LoginResponse.class);
        preferences().edit().putString("msisdn", msisdn).putString("login_code", loginRequest.login_code)
                .putBoolean("lifeline", "Y".equals(response.lifeline_status)).commit();
    }

    public static <T> T post(RequestBase request, Class<T> replyClass) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:18080/api").openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new Gson().toJson(request).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return new Gson().fromJson(in, replyClass);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The last code the API texted to the number: its last line in the API's SMS outbox.
     */
    public static String lastCodeSent(String msisdn) throws Exception {
        String code = null;
        for (String line : Files.readAllLines(RUN.resolve("sms-outbox.txt"))) {
            if (line.startsWith(msisdn + " ")) code = line.substring(msisdn.length() + 1);
        }
        return code;
    }

    public static List<String> actionsLogged() {
        Path log = RUN.resolve("actions.log");
        try {
            return Files.exists(log) ? Files.readAllLines(log) : List.of();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
