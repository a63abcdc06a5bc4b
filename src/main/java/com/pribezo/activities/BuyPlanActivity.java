/*
 * Signs the user in to a web account page inside a WebView, choosing one of two paths by
 * BuildUtil.isLiberty(). On the Liberty path, the address comes from the extra_url_buyplan intent
 * extra. loginLiberty then posts the stored msisdn and a Wi-Fi flag straight to that address. On
 * the other path, GetTokenTask fetches the login page in the background, extracts the hidden
 * _token value and copies the server's cookies into the WebView's CookieManager. Its onPostExecute
 * then calls loginStandUp to post the token and msisdn to /post_login. _token is the state shared
 * between the background task and that post.
 */
package com.pribezo.activities;

import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pribezo.R;
import com.pribezo.utils.BuildUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;

public class BuyPlanActivity extends ActivityBase {

    private static final String TAG = BuyPlanActivity.class.getCanonicalName();
    private WebView _webView;
    private String _token;
    /**
     * Read only through getBaseURL on the Liberty path; it stays null if the activity was started
     * without extras.
     */
    private String _url; /* Only used on Liberty */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        if (getIntent().getExtras() != null) {
            this._url = getIntent().getExtras().getString("extra_url_buyplan");
        }
        if(!BuildUtil.isLiberty()) {
            // The task starts before _webView is looked up. This works because onPostExecute runs
            // on the main thread only after onCreate has returned, so the view is set by the time
            // loginStandUp uses it.
            new GetTokenTask().execute();
        }
        this._webView = findViewById(R.id.webView);
        this._webView.setWebViewClient(new WebViewClient());
        this._webView.getSettings().setJavaScriptEnabled(true);
        if(BuildUtil.isLiberty()) {
            loginLiberty();
        }
    }

    private class GetTokenTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection con = null;
            String token = null;

            try {
                // The same url string is used below as the cookie URL, so the cookies are stored
                // for the host the WebView later posts to.
                String url = BuyPlanActivity.this.getBaseURL() + String.format("/login?l=%s", getLanguage(BuyPlanActivity.this));
                con = (HttpURLConnection) new URL(url).openConnection();
                con.setRequestMethod("GET");

                BufferedReader in = new BufferedReader(new InputStreamReader((InputStream) con.getContent()));
                String inputLine;
                String response = "";

                do {
                    inputLine = in.readLine();
                    response += inputLine;
                } while (inputLine != null);

                /* Pull the hidden _token field out of the login form */
                String at = "\"_token\" value=\"";
                int pos = response.indexOf(at);
                if(pos != -1) {
                    // Example: for text containing name="_token" value="abc", posStart points just
                    // past the opening quote and posEnd at the next quote, giving abc. Without the
                    // marker, token stays null.
                    int posStart = pos + at.length();
                    int posEnd = response.indexOf("\"", posStart);
                    token = response.substring(posStart, posEnd);
                }

                // Cookies set on this HttpURLConnection are copied into the WebView's store, so
                // the WebView's POST carries the same session the scraped token belongs to.
                List<String> cookies = con.getHeaderFields().get("Set-Cookie");
                CookieManager cookieManager = CookieManager.getInstance();
                if (cookies != null) {
                    for (String h : cookies) {
                        cookieManager.setCookie(url, h);
                    }
                }

            } catch (Exception ex) {
                Log.d(TAG, ex.toString());
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }

            // Written before returning so it is in place when onPostExecute, which runs after this
            // method, calls loginStandUp.
            _token = token;

            return token;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            BuyPlanActivity.this.dismissProgressDialog();
            // Without a token the site can't be signed in to: the failure is shown instead.
            if (result == null) {
                showAlert(getString(R.string.dlg_error), getString(R.string.dlg_unable_to_connect));
                return;
            }
            loginStandUp();
        }
    }

    private void loginStandUp() {
        this._webView.setVisibility(View.VISIBLE);
        // The body is form-style key=value pairs, and isApp=1 is sent with every post.
        String postData = String.format("_token=%s&phone=%s&isApp=1", this._token, getPreference("msisdn"));
        this._webView.postUrl(getBaseURL() + "/post_login", postData.getBytes(Charset.forName("UTF-8")));
    }

    private void loginLiberty() {
        this._webView.setVisibility(View.VISIBLE);
        // wifi is 1 only when getConnectivityType reports TYPE_WIFI, otherwise 0. The body is
        // posted to the base URL itself, with no path added.
        String postData = String.format("msisdn=%s&wifi=%s", getPreference("msisdn"), getConnectivityType(this) == ConnectivityManager.TYPE_WIFI ? "1" : "0");
        this._webView.postUrl(getBaseURL(), postData.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Non-Liberty builds use a fixed host; Liberty builds use the URL taken from the intent extra.
     */
    private String getBaseURL() {
        if(!BuildUtil.isLiberty()) {
            return "https://myaccount.carrier.example";
        } else {
            return this._url;
        }
    }
}
