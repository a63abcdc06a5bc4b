/*
 * Shows the URL from the extra "BYOPActivity.INTENT_CAMPAIGN_OFFER_URL" in a full-screen WebView.
 */
package com.pribezo.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.pribezo.R;

/**
 * Opens another vendor's customer offer, passed by LoginActivity, in a WebView.
 */
public class BYOPActivity extends ActivityBase {

    private WebView _webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        _webView = findViewById(R.id.webView);
        // Script and DOM storage are switched on so the page's scripts and web storage can run.
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setDomStorageEnabled(true);

        _webView.loadUrl(getIntent().getStringExtra("BYOPActivity.INTENT_CAMPAIGN_OFFER_URL"));
    }
}
