/*
 * Opens a fixed recertification web page in a WebView with JavaScript and DOM storage turned on;
 * the screen holds no other logic or state.
 */
package com.pribezo.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.pribezo.R;

public class RecertifyActivity extends ActivityBase {

    private static final String TAG = RecertifyActivity.class.getCanonicalName();
    private WebView _webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        _webView = findViewById(R.id.webView);
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setDomStorageEnabled(true);

        _webView.loadUrl("https://recert.example");
    }
}
