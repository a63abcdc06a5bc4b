/*
 * Runs the two-step phone-number sign-in. The user enters a number and a code request goes to the
 * API; a dialog then takes the verification code, and a login request completes the sign-in before
 * MainActivity opens. Progress is kept in preferences: msisdn and login_code_sent after the first
 * step, then msisdn and login_code (with login_code_sent cleared) after the second. onCreate reads
 * these to skip the screen when msisdn and login_code both exist, or to reopen the code dialog
 * when only the first step finished. The number field can be prefilled from the SIM once
 * READ_PHONE_STATE is granted, and the login button is enabled only for a cleaned 10-character
 * number.
 */
package com.pribezo.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pribezo.R;
import com.pribezo.api.GsonRequest;
import com.pribezo.api.valueObjects.LoginCodeRequest;
import com.pribezo.api.valueObjects.LoginCodeResponse;
import com.pribezo.api.valueObjects.LoginRequest;
import com.pribezo.api.valueObjects.LoginResponse;
import com.pribezo.services.ETService;
import com.pribezo.utils.PermissionUtil;
import com.google.android.gms.ads.MobileAds;

public class LoginActivity extends ActivityBase {

    private static final String TAG = LoginActivity.class.getCanonicalName();

    private EditText _phoneNumber = null;
    private Button _btnLogin;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Ad setup and the ETService start run before the logged-in check, so they happen on every
        // launch, including the one that redirects to MainActivity.
        MobileAds.initialize(this, getString(R.string.ad_id_app));
        startService(new Intent(this, ETService.class));
        String ticketId = null;

        // ticket_id is forwarded only when skipping straight to MainActivity; the intent opened
        // after a fresh sign-in does not carry it.
        if (getIntent().getExtras() != null) {
            ticketId = getIntent().getExtras().getString("ticket_id");
        }

        /* User is logged in, skip this activity */
        if (getPreference("msisdn") != null && getPreference("login_code") != null) {
            Intent intent = new Intent(this, MainActivity.class);
            if(ticketId != null) {
                intent.putExtra("ticket_id", ticketId);
            }
            startActivity(intent);
            finish();
            return;
        }

        // On API 23 and up, the runtime check goes through PermissionUtil and the answer arrives
        // in onRequestPermissionsResult, which fills the number field. Older versions grant it at
        // install, so it is passed to PermissionUtil.allow instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtil.checkPermission(this,
                    Manifest.permission.READ_PHONE_STATE,
                    getString(R.string.dlg_phone_number_necessary));
        } else {
            PermissionUtil.allow(Manifest.permission.READ_PHONE_STATE);
        }

        setContentView(R.layout.activity_login);
        TextView lblAppVersion = findViewById(R.id.lblAppVersion);
        // Shows the fixed version text, e.g. v4.2.9 (122).
        lblAppVersion.setText(String.format("v%s (%s)", "4.2.9", 122));


        this._phoneNumber = findViewById(R.id.phoneNumber);
        this._phoneNumber.setTransformationMethod(new LoginActivity.NumericKeyBoardTransformationMethod());
        this._phoneNumber.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Example: (555) 123-4567 cleans to 5551234567, length 10, which enables the
                // button; 15551234567 has 11 characters and leaves it disabled.
                String number = cleanPhoneNumber(s.toString());
                // _btnLogin is assigned further down in onCreate. The text changes that fire this
                // listener, such as the prefill below or user typing, happen after that
                // assignment.
                LoginActivity.this._btnLogin.setEnabled(number.length() == 10);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        this._btnLogin = findViewById(R.id.btnLogin);
        this._btnLogin.setEnabled(false);
        // Must come after _btnLogin is found and disabled, because setting the text fires the
        // watcher, which may enable the button for a valid prefilled number.
        populatePhoneNumber();

        this._btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled while the request is in flight so repeated taps don't send several code
                // requests; both listeners turn it back on.
                LoginActivity.this._btnLogin.setEnabled(false);
                final LoginCodeRequest loginCodeRequest = new LoginCodeRequest();
                loginCodeRequest.msisdn = cleanPhoneNumber(LoginActivity.this._phoneNumber.getEditableText().toString());

                GsonRequest<LoginCodeResponse> loginCodeRequestAPI = new GsonRequest<LoginCodeResponse>(
                        getAPIUrl(LoginActivity.this),
                        loginCodeRequest,
                        LoginCodeResponse.class,
                        null,
                        new Response.Listener<LoginCodeResponse>() {
                            @Override
                            public void onResponse(LoginCodeResponse response) {
                                dismissProgressDialog();
                                // The number and the login_code_sent flag are stored before the
                                // code dialog opens, so if this activity is restarted it reopens
                                // the dialog for the same number.
                                if (response.status.equals("success")) {
                                    setPreference("msisdn", cleanPhoneNumber(loginCodeRequest.msisdn));
                                    setPreference("login_code_sent", "true");
                                    showCodeDialog(loginCodeRequest.msisdn);

                                } else if (response.error_code.equals("3000")) {

                                    // Error code 3000 opens the other-vendor dialog and 4000 the
                                    // outdated-app alert; any other failure shows the server's
                                    // error_message.
                                    showAlertOtherVendor(response);
                                } else if (response.error_code.equals("4000")) {
                                    showAlertOutdatedApp(response, true);
                                } else {
                                    showAlert(getString(R.string.dlg_error), response.error_message);
                                }
                                LoginActivity.this._btnLogin.setEnabled(true);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dismissProgressDialog();
                                showAlert(getString(R.string.dlg_error), getString(R.string.dlg_unable_to_connect));
                                LoginActivity.this._btnLogin.setEnabled(true);
                            }
                        }
                );

                // The progress dialog is shown just before queueing, and each listener dismisses
                // it first.
                showProgressDialog(getString(R.string.dlg_validating_number));
                queueAPICall(loginCodeRequestAPI);
            }
        });

        findViewById(R.id.termsAndConditions).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle(R.string.dlg_terms_conditions);

                WebView webView = new WebView(LoginActivity.this);
                // Links followed inside the terms page load in the same dialog WebView, because
                // returning true tells WebView the load has been handled.
                webView.loadUrl(getString(R.string.url_terms_conditions));
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });

                builder.setView(webView);

                builder.setNegativeButton(R.string.dlg_button_close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                builder.show();

            }
        });

        /* User has logged in but did not complete the code validation */
        if (getPreference("msisdn") != null && getPreference("login_code_sent") != null) {
            // Uses the stored msisdn, not whatever is in the number field, and runs after the
            // layout is built so the dialog opens over the login screen.
            showCodeDialog(getPreference("msisdn"));
        }
    }

    /**
     * Builds the other-vendor dialog from the response's campaign fields. The text and button
     * label come from the Spanish fields when getLanguage returns es, and from the default fields
     * otherwise. The button opens BYOPActivity and closes the dialog, while lblCancel only closes
     * it.
     */
    private void showAlertOtherVendor(final LoginCodeResponse response) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_byop, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);
        final String language = getLanguage(this);
        final AlertDialog alertDialog = dialogBuilder.create();
        dialogView.findViewById(R.id.btnBYOP).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, BYOPActivity.class);
                // Example: language es appends ?l=es to campaign_offer_url.
                i.putExtra("BYOPActivity.INTENT_CAMPAIGN_OFFER_URL", response.campaign_offer_url + "?l=" + language);
                LoginActivity.this.startActivity(i);
                alertDialog.cancel();
            }
        });
        dialogView.findViewById(R.id.lblCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        TextView lblByop = dialogView.findViewById(R.id.lblBYOP);
        String copy;
        if (language.equals("es")) {
            copy = response.campaign_copy_spanish;
        } else {
            copy = response.campaign_copy;
        }
        lblByop.setText(copy);
        Button btnByop = dialogView.findViewById(R.id.btnBYOP);
        String buttonCopy;
        if (language.equals("es")) {
            buttonCopy = response.campaign_button_spanish;
        } else {
            buttonCopy = response.campaign_button;
        }
        btnByop.setText(buttonCopy);

        alertDialog.show();
    }

    /**
     * Shows a number-only input dialog whose OK button sends the code as typed together with
     * msisdn, which is why the number from the first step is passed in. Dismissing the dialog
     * leaves login_code_sent set, so it comes back on the next start of this activity.
     */
    private void showCodeDialog(final String msisdn) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText txtAppVerification = new EditText(this);
        txtAppVerification.setTransformationMethod(new LoginActivity.NumericKeyBoardTransformationMethod());
        txtAppVerification.setInputType(InputType.TYPE_CLASS_NUMBER);

        alert.setTitle(R.string.dlg_app_verification);
        alert.setMessage(R.string.dlg_enter_verification_code);
        alert.setView(txtAppVerification);

        /*
         * Execute login request
         */
        alert.setPositiveButton(R.string.dlg_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The input dialog closes before the request so the progress dialog takes its
                // place. After a failure, the code can be entered again only through a new code
                // request or a restart of this activity.
                dialog.cancel();

                final LoginRequest loginRequest = new LoginRequest();
                loginRequest.msisdn = msisdn;
                loginRequest.login_code = txtAppVerification.getEditableText().toString();

                GsonRequest<LoginResponse> loginRequestAPI = new GsonRequest<LoginResponse>(
                        getAPIUrl(LoginActivity.this),
                        loginRequest,
                        LoginResponse.class,
                        null,
                        new Response.Listener<LoginResponse>() {
                            @Override
                            public void onResponse(LoginResponse response) {
                                dismissProgressDialog();
                                // The code itself is stored as login_code, which together with
                                // msisdn lets later launches skip this screen. login_code_sent is
                                // cleared so the dialog is not reopened, and the lifeline flag
                                // comes from isLifelineCustomer on lifeline_status.
                                if (response.status.equals("success")) {
                                    setPreference("msisdn", cleanPhoneNumber(loginRequest.msisdn));
                                    setPreference("login_code", loginRequest.login_code);
                                    setPreference("login_code_sent", null);
                                    setPreferenceBoolean("lifeline", isLifelineCustomer(response.lifeline_status));
                                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else if (response.error_code.equals("4000")) {
                                    // Unlike the code request, this step has no other-vendor case.
                                    showAlertOutdatedApp(response, true);
                                } else {
                                    showAlert(getString(R.string.dlg_error), response.error_message);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dismissProgressDialog();
                                showAlert(getString(R.string.dlg_error), getString(R.string.dlg_unable_to_connect));
                            }
                        }
                );

                showProgressDialog(getString(R.string.dlg_logging_in));
                queueAPICall(loginRequestAPI);
            }
        });
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first grant result is checked; when it is granted, the field is filled from the
        // SIM.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            populatePhoneNumber();
        }
    }

    private void populatePhoneNumber() {
        try {
            TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // The line-1 number is kept only when it has 11 characters and no ?. An 11-character
            // number starting with 1 then loses that digit: 15551234567 becomes 5551234567, which
            // fits the button's 10-character rule. Any exception is swallowed and leaves the field
            // as it was.
            String msisdn = mTelephonyManager.getLine1Number();
            msisdn = msisdn.length() == 11 && msisdn.indexOf("?") == -1 ? msisdn : null;
            msisdn = msisdn.length() == 11 && msisdn.indexOf("1") == 0 ? msisdn.substring(1) : msisdn;
            this._phoneNumber.setText(msisdn);
        } catch (Exception ex) {
        }
    }

    /**
     * Strips only spaces, dashes, parentheses and underscores; other characters such as + or .
     * stay and count toward the length check.
     */
    private String cleanPhoneNumber(String number) {
        return number
                .replace(" ", "")
                .replace("-", "")
                .replace("(", "")
                .replace(")", "")
                .replace("_", "");
    }

    /**
     * Returns the text unchanged, so nothing is masked although it is installed as a
     * transformation method on the number fields.
     */
    private class NumericKeyBoardTransformationMethod extends PasswordTransformationMethod {
        public CharSequence getTransformation(CharSequence source, View view) {
            return source;
        }
    }
}
