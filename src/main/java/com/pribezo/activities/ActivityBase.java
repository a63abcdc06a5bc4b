package com.pribezo.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pribezo.R;
import com.pribezo.api.GsonRequest;
import com.pribezo.api.valueObjects.LogActionRequest;
import com.pribezo.api.valueObjects.LogActionResponse;
import com.pribezo.api.valueObjects.ResponseBase;

import java.util.Date;

/**
 * Base of every activity: preferences, dialogs, the API queue and the last location fix.
 */
public class ActivityBase extends AppCompatActivity {
    /**
     * Returned by SendSMSActivity once the messaging app has been handed the text.
     */
    public static final int RESULT_SENT = RESULT_FIRST_USER;

    /**
     * The preference file every component reads, named after the package.
     */
    private static final String PREFERENCES = "com.pribezo";

    /**
     * The last location fix, written by MainActivity and read by the API requests under
     * _locationLock.
     */
    protected static final Object _locationLock = new Object();
    protected static Double _latitude = null;
    protected static Double _longitude = null;

    private static RequestQueue _requestQueue;
    private ProgressDialog _progressDialog;

    public static String getAPIUrl(Context context) {
        return context.getString(R.string.url_api);
    }

    /**
     * Returns the literals "es" or "en", so callers may compare the result with ==.
     */
    @SuppressWarnings("deprecation")
    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage().equals("es") ? "es" : "en";
    }

    /**
     * Queues a logAction request for the stored account. The reply is ignored.
     */
    public static void logAction(Context context, String actionType) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        LogActionRequest logActionRequest = new LogActionRequest();
        logActionRequest.msisdn = preferences.getString("msisdn", null);
        logActionRequest.login_code = preferences.getString("login_code", null);
        logActionRequest.action_type = actionType;
        logActionRequest.device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        synchronized (_locationLock) {
            if (_latitude != null && _longitude != null) {
                logActionRequest.latitude = _latitude.toString();
                logActionRequest.longitude = _longitude.toString();
            }
        }
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        logActionRequest.network_type = networkInfo != null ? networkInfo.getTypeName() : null;

        getRequestQueue(context).add(new GsonRequest<LogActionResponse>(getAPIUrl(context), logActionRequest, LogActionResponse.class, null, null, null));
    }

    /**
     * Ten digits, after dropping punctuation and a leading country code 1, come back as
     * "(555) 123-4567". Anything else, null included, is returned unchanged.
     */
    public static String formatPhoneNumber(String number) {
        if (number == null) return null;
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.startsWith("1")) {
            digits = digits.substring(1);
        }
        if (digits.length() != 10) return number;
        return String.format("(%s) %s-%s", digits.substring(0, 3), digits.substring(3, 6), digits.substring(6));
    }

    /**
     * The active network's ConnectivityManager type, or -1 when there is none.
     */
    public static int getConnectivityType(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null ? networkInfo.getType() : -1;
    }

    protected static RequestQueue getRequestQueue(Context context) {
        if (_requestQueue == null) {
            _requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return _requestQueue;
    }

    public void queueAPICall(Request<?> request) {
        getRequestQueue(this).add(request);
    }

    public String getPreference(String name) {
        return getSharedPreferences(PREFERENCES, MODE_PRIVATE).getString(name, null);
    }

    /**
     * A null value removes the key.
     */
    public void setPreference(String name, String value) {
        if (value == null) {
            getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().remove(name).apply();
        } else {
            getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putString(name, value).apply();
        }
    }

    public boolean getPreferenceBoolean(String name) {
        return getPreferenceBoolean(name, false);
    }

    public boolean getPreferenceBoolean(String name, boolean defaultValue) {
        return getSharedPreferences(PREFERENCES, MODE_PRIVATE).getBoolean(name, defaultValue);
    }

    public void setPreferenceBoolean(String name, boolean value) {
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putBoolean(name, value).apply();
    }

    /**
     * Dates are stored as milliseconds since the epoch.
     */
    public Date getPreferenceDate(String name, Date defaultValue) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        return preferences.contains(name) ? new Date(preferences.getLong(name, 0)) : defaultValue;
    }

    public void setPreferenceDate(String name, Date value) {
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putLong(name, value.getTime()).apply();
    }

    public boolean isLifelineCustomer(String lifelineStatus) {
        return "Y".equals(lifelineStatus);
    }

    public void showProgressDialog(String message) {
        dismissProgressDialog();
        _progressDialog = ProgressDialog.show(this, "", message, true);
    }

    public void dismissProgressDialog() {
        if (_progressDialog != null) {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
    }

    public AlertDialog showAlert(String title, String message) {
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dlg_button_ok, null)
                .show();
    }

    /**
     * Tells the user to update. The button opens the reply's apk link; when not cancelable, the
     * button is the only way out of the dialog.
     */
    public void showAlertOutdatedApp(final ResponseBase response, boolean cancelable) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dlg_outdated_app)
                .setMessage(R.string.dlg_outdated_app_message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.dlg_button_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (response.apk_deep_link != null) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.apk_deep_link)));
                        }
                    }
                })
                .show();
    }
}
