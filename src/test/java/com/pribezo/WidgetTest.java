/*
 * Checks the widget through Robolectric's ShadowAppWidgetManager, which inflates the layout for
 * each created id and applies every RemoteViews update to that view. The logged-in tests first log
 * an account in at the API. They then poll the main looper until the stats label is filled,
 * because that text arrives asynchronously. Clicks are made with performClick and read back as the
 * next started activity.
 */
package com.pribezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.pribezo.activities.LoginActivity;
import com.pribezo.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTest {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheBalanceWithButtonsThatOpenBuyAndEarn() throws Exception {
        logIn("5551230001");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        int id = widgets.createWidget(Widget.class, R.layout.widget);
        // createWidget triggers onUpdate, but the stats only appear once the API reply is
        // delivered, so the test waits for non-empty text.
        waitFor(() -> text(widgets.getViewFor(id), R.id.lblStats).length() > 0);
        View widget = widgets.getViewFor(id);
        assertEquals("Talk 250 of 500\nText Unlimited\nData 3.00 of 6GB", text(widget, R.id.lblStats));
        // Only the start of the renew date is fixed, so the rest of the date may vary.
        assertTrue(text(widget, R.id.lblRenewDate).startsWith("Renews 01/1"));
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.progressBarWidget).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.lblSignIn).getVisibility());

        widget.findViewById(R.id.btnBuy).performClick();
        Intent buy = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("buy", buy.getAction());
        widget.findViewById(R.id.btnEarn).performClick();
        assertEquals("earn", nextStartedActivity().getAction());
    }

    private static long networkThreads() {
        // Counts the live Volley network dispatcher threads in the whole JVM; each new
        // RequestQueue starts its own set of them.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void withoutAPlanItShowsNoRenewDateAndItsRefreshesShareOneRequestQueue() throws Exception {
        logIn("5551230007");
        long before = networkThreads();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        int id = widgets.createWidget(Widget.class, R.layout.widget);
        waitFor(() -> text(widgets.getViewFor(id), R.id.lblStats).length() > 0);
        assertEquals("", text(widgets.getViewFor(id), R.id.lblRenewDate));
        MainActivity.refreshWidget(app());
        MainActivity.refreshWidget(app());
        // Volley starts four dispatchers per queue, so a growth of at most four means the first
        // update and both refreshes shared one queue.
        assertTrue(networkThreads() - before <= 4);
    }

    @Test
    public void loggedOutItAsksToSignIn() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // No login is stored in this test, so onUpdate takes the setLoggedOut path at once and no
        // waiting is needed.
        View widget = widgets.getViewFor(widgets.createWidget(Widget.class, R.layout.widget));
        assertEquals(View.GONE, widget.findViewById(R.id.layoutBalance).getVisibility());
        assertEquals("Sign in to see your balance", text(widget, R.id.lblSignIn));
        widget.findViewById(R.id.lblSignIn).performClick();
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
