/*
 * Fetches the FAQ list once, when the activity is created, and adds one inflated row per entry to
 * a LinearLayout. The request carries the stored msisdn and login_code and the app language. A
 * progress dialog covers the screen until either listener dismisses it. A reply whose status is
 * not "success" shows the server's error_message. A network or parse failure shows the generic
 * unable-to-connect text instead.
 */
package com.pribezo.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pribezo.R;
import com.pribezo.api.GsonRequest;
import com.pribezo.api.valueObjects.FAQRequest;
import com.pribezo.api.valueObjects.FAQResponse;

/**
 * Lists the FAQs, in the app's language, each question with its answer.
 */
public class FAQActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        final LinearLayout layoutFAQ = findViewById(R.id.layoutFAQ);

        FAQRequest faqRequest = new FAQRequest();
        faqRequest.msisdn = getPreference("msisdn");
        faqRequest.login_code = getPreference("login_code");
        faqRequest.lang = getLanguage(this);

        GsonRequest<FAQResponse> faqRequestAPI = new GsonRequest<>(
                getAPIUrl(this),
                faqRequest,
                FAQResponse.class,
                null,
                new Response.Listener<FAQResponse>() {
                    @Override
                    public void onResponse(FAQResponse response) {
                        dismissProgressDialog();
                        // Only this exact status string counts as success; any other value takes
                        // the error branch.
                        if (response.status.equals("success")) {
                            for (FAQResponse.FAQ faq : response.faqs) {
                                // The row is inflated against the container so it gets that
                                // container's layout params, but it is not attached until addView
                                // below.
                                View view = getLayoutInflater().inflate(R.layout.listitem_faq, layoutFAQ, false);
                                ((TextView) view.findViewById(R.id.lblQuestion)).setText(faq.question);
                                ((TextView) view.findViewById(R.id.lblAnswer)).setText(faq.answer);
                                layoutFAQ.addView(view);
                            }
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

        // The dialog opens before the call is queued, so the reply, which is delivered on the main
        // thread after onCreate returns, finds it open to dismiss.
        showProgressDialog("");
        queueAPICall(faqRequestAPI);
    }
}
