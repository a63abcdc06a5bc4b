/*
 * Tests the cash-location screen of top-up. A shared setup logs in an account, sets a last known
 * GPS fix and an active network, and passes the data balance as "balance_data". Most tests grant
 * fine location first, then wait for the progress dialog to close before reading the list. The
 * tests cover the nearest location's row, the markers and their call and directions menu, and the
 * payslip URL loaded on the second pager page. They also cover the rule that a map exists from a
 * balance of 10 on mobile or at any balance on WiFi, and loading after the permission prompt.
 * Last, a fix far from every location gives an empty list but still a map.
 */
package com.pribezo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.Marker;
import com.pribezo.AppTest;
import com.pribezo.R;
import com.pribezo.utils.PermissionUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class TopUpActivityTest extends AppTest {

    /**
     * Top-up for a logged-in account with a GPS fix at the given point, on the given network.
     */
    private Intent topUp(double latitude, double longitude, double balanceData, int networkType) throws Exception {
        // Logs in before the activity starts, since the payslip lookup later expects an account.
        logIn("5551230001");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stored as the last known GPS position rather than sent as an update, so it is already
        // there when the activity starts.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The network type, together with the balance, decides whether the map is used.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, networkType, 0, true, NetworkInfo.State.CONNECTED));
        return new Intent(app(), TopUpActivity.class).putExtra("balance_data", balanceData);
    }

    /**
     * Waits until the lookup of cash locations has ended, and checks how many are listed.
     */
    private static void waitForLocations(TopUpActivity activity, int count) {
        // Waiting for a ProgressDialog that is no longer showing also covers the time before it
        // appears, when the latest dialog is null or another kind.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(count, ((ListView) activity.findViewById(R.id.listViewLocation)).getAdapter().getCount());
    }

    /**
     * Opens top-up with location allowed and a fix in Springfield, IL, once the cash locations are
     * listed.
     */
    private TopUpActivity open(double balanceData, int networkType) throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // 39.80, -89.64 is the Springfield fix; four cash locations are expected around it.
        TopUpActivity activity = Robolectric.buildActivity(TopUpActivity.class, topUp(39.80, -89.64, balanceData, networkType)).setup().get();
        waitForLocations(activity, 4);
        return activity;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsAndMapsTheNearestCashLocationsAndThePayslip() throws Exception {
        TopUpActivity activity = open(2560, ConnectivityManager.TYPE_MOBILE);
        ListView locations = activity.findViewById(R.id.listViewLocation);
        // A null convertView makes the adapter build the row afresh, without depending on which
        // rows are laid out.
        View nearest = locations.getAdapter().getView(0, null, locations);
        assertEquals("Corner Market", text(nearest, R.id.lblName));
        assertEquals("0.2 miles", text(nearest, R.id.lblDistance));
        assertEquals("(217) 555-0101", text(nearest, R.id.lblPhone));

        // One marker is expected per listed location; the private field is read by reflection.
        List<Marker> markers = ReflectionHelpers.getField(activity, "_listMarker");
        assertEquals(4, markers.size());
        // Clicking marker 0 selects the location that the context menu then acts on; its dial
        // number matches Corner Market's phone without formatting.
        activity.onMarkerClick(markers.get(0));
        activity.onContextItemSelected(new RoboMenuItem(R.id.itemCall));
        Intent call = nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:2175550101", call.getDataString());
        activity.onContextItemSelected(new RoboMenuItem(R.id.itemDirections));
        // Directions go to a navigation URI with the location's coordinates to four decimals.
        assertEquals("google.navigation:q=39.8017,-89.6437", nextStartedActivity().getDataString());

        // The payslip URL is stored in the background, so the test waits for it before switching
        // to the web page.
        waitFor(() -> preferences().contains("payslipURL"));
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        WebView payslip = activity.findViewById(R.id.webView);
        assertEquals("https://myaccount.carrier.example/payslip", shadowOf(payslip).getLastLoadedUrl());
    }

    @Test
    public void theMapIsUsedFromTenOfDataOrOnWiFi() throws Exception {
        // A balance of exactly 10 on mobile is enough, and on WiFi even 5 is.
        assertNotNull(ReflectionHelpers.getField(open(10, ConnectivityManager.TYPE_MOBILE), "_map"));
        assertNotNull(ReflectionHelpers.getField(open(5, ConnectivityManager.TYPE_WIFI), "_map"));

        // Just under 10 on mobile: no map is created, and the list takes the full height instead.
        TopUpActivity listOnly = open(9.99, ConnectivityManager.TYPE_MOBILE);
        assertNull(ReflectionHelpers.getField(listOnly, "_map"));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, listOnly.findViewById(R.id.listViewLocation).getLayoutParams().height);
    }

    @Test
    public void locationsLoadOnceAllowedInThePrompt() throws Exception {
        // Location is not granted here, so setup leads to the permission request screen.
        TopUpActivity activity = Robolectric.buildActivity(TopUpActivity.class, topUp(39.80, -89.64, 2560, ConnectivityManager.TYPE_MOBILE)).setup().get();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app()).getNextStartedActivity().getAction());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is made before the callback, so checks run after the result see the
        // permission.
        activity.onRequestPermissionsResult(PermissionUtil.PERMISSIONS_REQUEST, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        waitForLocations(activity, 4);
        assertNotNull(ReflectionHelpers.getField(activity, "_map"));
    }

    @Test
    public void farFromEveryCashLocationTheListAndMapStayEmpty() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Latitude 0 puts the fix far from all four locations.
        TopUpActivity activity = Robolectric.buildActivity(TopUpActivity.class, topUp(0, -89.64, 2560, ConnectivityManager.TYPE_MOBILE)).setup().get();
        waitForLocations(activity, 0);
        // The map is created even when no location is listed.
        assertNotNull(ReflectionHelpers.getField(activity, "_map"));
    }
}
