/*
 * Tests BuyPlanActivity's sign-in to the account site. It shadows WebView so that postUrl records
 * its URL and body instead of loading anything. One test checks the form the activity builds, then
 * replays it with the cookie the activity set in CookieManager and expects HTTP 200. The other
 * routes every connection to a dead proxy and expects the connect-error alert and no post.
 */
package com.pribezo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.pribezo.AppTest;
import com.pribezo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The shadow stands in for Robolectric's default WebView shadow in every test of this class.
 */
@Config(shadows = BuyPlanActivityTest.PostingWebView.class)
public class BuyPlanActivityTest extends AppTest {

    /**
     * Robolectric's WebView loads nothing: this one keeps what the app posts.
     */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * This stays null until postUrl runs, and the tests wait on that change.
         */
        String _postedUrl;
        byte[] _postData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            _postedUrl = url;
            _postData = postData;
        }
    }

    @Test
    public void signsInToTheAccountSiteWithItsFormTokenAndCookie() throws Exception {
        logIn("5551230001");
        BuyPlanActivity activity = Robolectric.buildActivity(BuyPlanActivity.class).setup().get();
        PostingWebView webView = Shadow.extract(activity.findViewById(R.id.webView));
        // The post comes only after network work completes, so the test polls the looper until the
        // URL is recorded.
        waitFor(() -> webView._postedUrl != null);
        assertEquals("https://myaccount.carrier.example/post_login", webView._postedUrl);
        String form = new String(webView._postData, StandardCharsets.UTF_8);
        // The regex fixes the field order and accepts any 32 lowercase hex characters as the
        // token.
        assertTrue(form, form.matches("_token=[0-9a-f]{32}&phone=5551230001&isApp=1"));

        // The post the WebView makes, with the session cookie the activity gave it, is accepted.
        HttpURLConnection connection = (HttpURLConnection) new URL(webView._postedUrl).openConnection();
        connection.setDoOutput(true);
        // The request sends the cookie the activity stored for that URL, as the WebView would.
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(webView._postedUrl));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(webView._postData);
        }
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void withoutTheFormTokenItSaysItCannotConnectAndPostsNothing() throws Exception {
        logIn("5551230001");
        // No connection: every request goes through a proxy that nothing listens on.
        ProxySelector proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("localhost", 1)));
        try {
            BuyPlanActivity activity = Robolectric.buildActivity(BuyPlanActivity.class).setup().get();
            // Passing null to waitForAlert accepts any alert dialog, so the first error dialog
            // shown is the one checked.
            assertEquals("Unable to connect. Please check your connection and try again.", messageOf(waitForAlert(null)));
            assertNull(((PostingWebView) Shadow.extract(activity.findViewById(R.id.webView)))._postedUrl);
        } finally {
            // Restoring the default in finally keeps the dead proxy from reaching later tests even
            // when an assertion fails.
            ProxySelector.setDefault(proxies);
        }
    }
}
