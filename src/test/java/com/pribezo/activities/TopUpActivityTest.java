package com.pribezo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class TopUpActivityTest extends AppTest {

    /**
     * Opens top-up for a logged-in account with a GPS fix in Springfield, IL, on the given network,
     * once the cash locations are listed.
     */
    private TopUpActivity open(double balanceData, int networkType) throws Exception {
        logIn("5551230001");
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.80);
        fix.setLongitude(-89.64);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, networkType, 0, true, NetworkInfo.State.CONNECTED));
        TopUpActivity activity = Robolectric.buildActivity(TopUpActivity.class,
                new Intent(app(), TopUpActivity.class).putExtra("balance_data", balanceData)).setup().get();
        ListView locations = activity.findViewById(R.id.listViewLocation);
        waitFor(() -> locations.getAdapter().getCount() == 4);
        return activity;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsAndMapsTheNearestCashLocationsAndThePayslip() throws Exception {
        TopUpActivity activity = open(2560, ConnectivityManager.TYPE_MOBILE);
        ListView locations = activity.findViewById(R.id.listViewLocation);
        View nearest = locations.getAdapter().getView(0, null, locations);
        assertEquals("Corner Market", text(nearest, R.id.lblName));
        assertEquals("0.2 miles", text(nearest, R.id.lblDistance));
        assertEquals("(217) 555-0101", text(nearest, R.id.lblPhone));

        List<Marker> markers = ReflectionHelpers.getField(activity, "_listMarker");
        assertEquals(4, markers.size());
        activity.onMarkerClick(markers.get(0));
        activity.onContextItemSelected(new RoboMenuItem(R.id.itemCall));
        Intent call = nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:2175550101", call.getDataString());
        activity.onContextItemSelected(new RoboMenuItem(R.id.itemDirections));
        assertEquals("google.navigation:q=39.8017,-89.6437", nextStartedActivity().getDataString());

        waitFor(() -> preferences().contains("payslipURL"));
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        WebView payslip = activity.findViewById(R.id.webView);
        assertEquals("https://myaccount.carrier.example/payslip", shadowOf(payslip).getLastLoadedUrl());
    }

    @Test
    public void theMapIsUsedFromTenOfDataOrOnWiFi() throws Exception {
        assertNotNull(ReflectionHelpers.getField(open(10, ConnectivityManager.TYPE_MOBILE), "_map"));
        assertNotNull(ReflectionHelpers.getField(open(5, ConnectivityManager.TYPE_WIFI), "_map"));

        TopUpActivity listOnly = open(9.99, ConnectivityManager.TYPE_MOBILE);
        assertNull(ReflectionHelpers.getField(listOnly, "_map"));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, listOnly.findViewById(R.id.listViewLocation).getLayoutParams().height);
    }
}
