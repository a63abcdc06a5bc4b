/*
 * Shows two swipeable tabs: cash locations near the user, either as a map with markers plus a list
 * or as a list alone, and a payslip page in a WebView. The page adapter builds each tab, and
 * building the locations tab asks for location permission. Once permission is granted, it either
 * starts the map (onMapReady) or, in list-only mode, goes straight to the location lookup.
 * getMyLocation takes the last GPS fix and loadCashLocations sends it to the API, whose response
 * fills the list adapter and, with a map, adds tagged markers. A marker tap stores the marker in
 * _markerCurrent and opens a context menu for directions or a call, while the payslip URL is
 * cached in the "payslipURL" preference and fetched only while it is missing.
 */
package com.pribezo.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pribezo.R;
import com.pribezo.api.GsonRequest;
import com.pribezo.api.valueObjects.CashLocationsRequest;
import com.pribezo.api.valueObjects.CashLocationsResponse;
import com.pribezo.api.valueObjects.PayslipURLRequest;
import com.pribezo.api.valueObjects.PayslipURLResponse;
import com.pribezo.utils.PermissionUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TopUpActivity extends ActivityBase implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener
{
    private static final String TAG = TopUpActivity.class.getName();

    /**
     * Created when the locations page is built; loadCashLocations appends to it, so that page must
     * be built before a lookup response arrives.
     */
    private LocationAdapter _locationAdapter;
    private ViewPager _viewPager;
    private CustomPagerAdapter _pagerAdapter;
    private TabLayout _layoutTab;
    private ListView _listViewLocation;
    private WebView _webView;

    /**
     * Stays null unless onMapReady ran with useMap true, which is why map use in the locations
     * flow is guarded by null checks.
     */
    private GoogleMap _map;
    /**
     * Markers added by loadCashLocations, one per returned location, in response order.
     */
    private List<Marker> _listMarker = new ArrayList<>();
    /**
     * Marker last tapped, set by onMarkerClick and read by the context menu callbacks to find its
     * cash location.
     */
    private Marker _markerCurrent = null;
    /**
     * Defaults to 100.0, which keeps the map on when the screen starts without extras.
     */
    private Double _balanceData = 100.0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_topup);
        // With extras but no "balance_data" key, Bundle.getDouble gives 0.0, so the map is then
        // used only on Wi-Fi.
        if (getIntent().getExtras() != null)
            _balanceData = getIntent().getExtras().getDouble("balance_data");

        _viewPager = findViewById(R.id.viewPager);
        _pagerAdapter = new CustomPagerAdapter(this);
        _viewPager.setAdapter(_pagerAdapter);

        _layoutTab = findViewById(R.id.layoutTab);
        _layoutTab.addTab(_layoutTab.newTab().setText(getString(R.string.tab_locations)).setTag(0));
        _layoutTab.addTab(_layoutTab.newTab().setText(getString(R.string.tab_payslip)).setTag(1));
        _layoutTab.setTabGravity(TabLayout.GRAVITY_FILL);
        // Ties the tabs to the pager so swiping and tab taps stay in step; tab titles come from
        // the adapter's getPageTitle.
        _layoutTab.setupWithViewPager(_viewPager);

        // Prefetches the payslip URL only when none is cached, so the payslip page can load it
        // straight from preferences.
        if (getPreference("payslipURL") == null)
            getPayslipURL();
    }

    /**
     * The map is used when the balance is at least 10 or the connection is Wi-Fi. For example, 5.0
     * on another type gives a list only, and 10.0 gives the map.
     */
    private boolean useMap()
    {
        return !(_balanceData < 10) || getConnectivityType(this) == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Asks the API for the payslip URL with the stored msisdn and login_code. On success the URL
     * is saved and, if the payslip page is already built, loaded into its WebView; a page built
     * later reads the saved preference instead. An error does nothing and the preference stays
     * unset, so the next onCreate or payslip page build asks again.
     */
    private void getPayslipURL()
    {
        PayslipURLRequest request = new PayslipURLRequest();
        request.msisdn = getPreference("msisdn");
        request.login_code = getPreference("login_code");

        GsonRequest<PayslipURLResponse> apiRequest = new GsonRequest<>(
                getAPIUrl(this),
                request,
                PayslipURLResponse.class,
                null,
                new Response.Listener<PayslipURLResponse>()
                {
                    @Override
                    public void onResponse(PayslipURLResponse response)
                    {
                        setPreference("payslipURL", response.payslip_url);
                        if (_webView != null)
                            _webView.loadUrl(response.payslip_url);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                    }
                });
        queueAPICall(apiRequest);
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // In list-only mode the map is not stored, so _map stays null and getViewLocations starts
        // the location lookup itself.
        if (useMap())
        {
            _map = googleMap;
            registerForContextMenu(findViewById(R.id.map));
            _map.setOnMarkerClickListener(this);
            // The my-location layer needs the location permission; getMapAsync is only called once
            // that permission is granted, so it is in place here.
            _map.setMyLocationEnabled(true);
            _map.getUiSettings().setCompassEnabled(true);
            getMyLocation();
        }
    }

    /**
     * Uses only the last known GPS fix and requests no new one; with no permission or no stored
     * fix it returns without a progress dialog and the list stays empty.
     */
    private void getMyLocation()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null)
            {
                if (_map != null)
                    _map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 17.0f));

                // Shown here because both listeners in loadCashLocations dismiss it.
                showProgressDialog("Finding locations...");
                loadCashLocations(location);
            }
        }
    }

    /**
     * Sends the fix as decimal strings, e.g. latitude 40.5 becomes "40.5". Each returned location
     * is appended to the list adapter; with a map it also becomes a star marker tagged with its
     * location object, and every marker position widens a bounds box the camera then fits.
     */
    private void loadCashLocations(Location location)
    {
        CashLocationsRequest request = new CashLocationsRequest();
        request.msisdn = getPreference("msisdn");
        request.login_code = getPreference("login_code");
        request.latitude = Double.toString(location.getLatitude());
        request.longitude = Double.toString(location.getLongitude());

        GsonRequest<CashLocationsResponse> apiRequest = new GsonRequest<>(
                getAPIUrl(this),
                request,
                CashLocationsResponse.class,
                null,
                new Response.Listener<CashLocationsResponse>()
                {
                    @Override
                    public void onResponse(CashLocationsResponse response)
                    {
                        LatLngBounds.Builder builderBounds = new LatLngBounds.Builder();
                        for (CashLocationsResponse.CashLocation location : response.cash_locations)
                        {
                            _locationAdapter.add(location);
                            if (_map != null)
                            {
                                MarkerOptions markerOptions = new MarkerOptions()
                                        .position(new LatLng(Double.parseDouble(location.latitude), Double.parseDouble(location.longitude)))
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.star));

                                Marker marker = _map.addMarker(markerOptions);
                                // The tag lets the context menu callbacks map a tapped marker back
                                // to its retailer, coordinates and phone.
                                marker.setTag(location);
                                _listMarker.add(marker);
                                builderBounds.include(marker.getPosition());
                            }
                        }
                        // Notified once after the loop, so the list redraws a single time for the
                        // whole batch.
                        _locationAdapter.notifyDataSetChanged();

                        // Bounds around no marker can't be built: with no location the camera
                        // stays on the fix.
                        if (_map != null && !response.cash_locations.isEmpty())
                        {
                            int padding = 60; // offset from edges of the map in pixels
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builderBounds.build(), padding);
                            _map.animateCamera(cu);
                        }
                        dismissProgressDialog();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // On failure the progress dialog is closed and a connection error is
                        // shown; nothing is added to the list or map.
                        dismissProgressDialog();
                        showAlert(getString(R.string.dlg_error), getString(R.string.dlg_unable_to_connect));
                    }
                });

        queueAPICall(apiRequest);
    }

    /**
     * A grant given in the prompt that getViewLocations opened starts what it skipped: the map, or
     * the location lookup when only the list is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry of grantResults decides whether the skipped steps start.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
            if (!useMap())
                getMyLocation();
        }
    }

    @Override
    public boolean onMarkerClick(final Marker marker)
    {
        // Returning true consumes the tap, so the map's default marker behaviour (info window,
        // camera move) is skipped and only the context menu opens.
        _markerCurrent = marker;
        openContextMenu(findViewById(R.id.map));
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_marker, menu);
        // The header shows the retailer of the tapped marker, read from the tag set in
        // loadCashLocations.
        menu.setHeaderTitle(((CashLocationsResponse.CashLocation)_markerCurrent.getTag()).retailer);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        CashLocationsResponse.CashLocation location = ((CashLocationsResponse.CashLocation)_markerCurrent.getTag());
        switch (item.getItemId())
        {
            case R.id.itemDirections:
                try
                {
                    // Tries a turn-by-turn navigation intent first, e.g.
                    // "google.navigation:q=40.7,-74.0"; if no app handles it,
                    // ActivityNotFoundException leads to the web maps URL with the same point as
                    // destination.
                    Uri gmmIntentUri = Uri.parse(String.format("google.navigation:q=%s,%s", location.latitude, location.longitude));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    startActivity(mapIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    Uri webUri = Uri.parse(String.format("http://maps.google.com/maps?daddr=%s,%s", location.latitude, location.longitude));
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
                    startActivity(webIntent);
                }
                return true;
            case R.id.itemCall:
                // ACTION_DIAL opens the dialer with the number filled in; the user still places
                // the call.
                Uri number = Uri.parse(String.format("tel:%s", location.phone));
                Intent intent = new Intent(Intent.ACTION_DIAL, number);
                startActivity(intent);
                return true;
        }
        // Items not handled here go to the default handling.
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the two tab pages on demand: position 0 is the locations page and 1 the payslip page.
     * Each builder adds its own view to the container and returns that view as the page key, which
     * is why isViewFromObject compares by identity and destroyItem removes the key itself.
     */
    public class CustomPagerAdapter extends PagerAdapter
    {
        private Context _context;

        public CustomPagerAdapter(Context context)
        {
            _context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position)
        {
            switch(position)
            {
                case 0:
                    return getViewLocations(collection);
                case 1:
                    return getViewPayslip(collection);
                default:
                    return new View(_context);
            }
        }

        /**
         * Asks for location permission and starts the map only if permission is already granted at
         * this point; otherwise onRequestPermissionsResult starts it on a grant.
         */
        private Object getViewLocations(ViewGroup collection)
        {
            ViewGroup layout = (ViewGroup)LayoutInflater.from(_context).inflate(R.layout.tabbody_locations, collection, false);

            // From Android M the location permission is a runtime grant; older versions take the
            // else branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                PermissionUtil.checkPermission(TopUpActivity.this, Manifest.permission.ACCESS_FINE_LOCATION, "");
            else
                PermissionUtil.allow(Manifest.permission.ACCESS_FINE_LOCATION);

            if (ContextCompat.checkSelfPermission(TopUpActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
                mapFragment.getMapAsync(TopUpActivity.this);
            }

            // A new adapter is made each time this page is built, so earlier list content is not
            // carried over.
            _listViewLocation = layout.findViewById(R.id.listViewLocation);
            _locationAdapter = new LocationAdapter(TopUpActivity.this);
            _listViewLocation.setAdapter(_locationAdapter);
            _listViewLocation.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Rows map to adapter items by position, in the order the locations were
                    // appended.
                    CashLocationsResponse.CashLocation location = (CashLocationsResponse.CashLocation)_locationAdapter.getItem(position);
                    // The map is absent when only the list is shown
                    if (_map != null)
                        _map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(location.latitude), Double.parseDouble(location.longitude)), 17.0f));
                }
            });

            collection.addView(layout);
            if (!useMap())
            {
                // Without a map the list is stretched to fill the whole page, and the lookup
                // starts here because onMapReady won't start it in this mode.
                _listViewLocation.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                getMyLocation();
            }
            return layout;
        }

        /**
         * Loads the cached URL or requests it; getPayslipURL's callback can load the page when the
         * URL arrives because _webView is set first.
         */
        private Object getViewPayslip(ViewGroup collection)
        {
            ViewGroup layout = (ViewGroup)LayoutInflater.from(_context).inflate(R.layout.tabbody_payslip, collection, false);

            _webView = layout.findViewById(R.id.webView);
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to a browser.
            _webView.setWebViewClient(new WebViewClient());
            _webView.getSettings().setJavaScriptEnabled(true);
            _webView.getSettings().setDomStorageEnabled(true);
            if (getPreference("payslipURL") != null)
                _webView.loadUrl(getPreference("payslipURL"));
            else
                getPayslipURL();

            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view)
        {
            collection.removeView((View) view);
        }

        @Override
        public int getCount()
        {
            // Fixed at two pages, locations and payslip, matching the cases in instantiateItem and
            // getPageTitle.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Supplies the tab titles; positions other than 0 and 1 get an empty title.
            switch (position)
            {
                case 0:
                    return getString(R.string.tab_locations);
                case 1:
                    return getString(R.string.tab_payslip);
            }
            return "";
        }
    }

    /**
     * Backs the locations list with cash locations in the order they are added. add only stores
     * the item, so the caller must call notifyDataSetChanged for the list to redraw.
     */
    public class LocationAdapter extends BaseAdapter
    {
        private ArrayList<CashLocationsResponse.CashLocation> _listLocation = new ArrayList<>();
        private Context _context;

        public LocationAdapter(Context context)
        {
            _context = context;
        }

        public void add(CashLocationsResponse.CashLocation location)
        {
            _listLocation.add(location);
        }

        @Override
        public int getCount()
        {
            return _listLocation.size();
        }

        @Override
        public Object getItem(int i)
        {
            return _listLocation.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            // Every row reports id 0, so rows are told apart by position only.
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            ViewHolder holder;
            // Recycled rows reuse the TextViews cached in their ViewHolder tag; only new rows
            // inflate the layout and run findViewById.
            if (view == null)
            {
                holder = new ViewHolder();

                LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.listitem_location, null, true);
                holder.lblName = view.findViewById(R.id.lblName);
                holder.lblStreet = view.findViewById(R.id.lblStreet);
                holder.lblCity = view.findViewById(R.id.lblCity);
                holder.lblDistance = view.findViewById(R.id.lblDistance);
                holder.lblPhone = view.findViewById(R.id.lblPhone);

                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)view.getTag();
            }

            CashLocationsResponse.CashLocation location = _listLocation.get(position);
            holder.lblName.setText(location.retailer);
            holder.lblStreet.setText(location.street);
            holder.lblCity.setText(location.city);
            // Distance is shown as sent by the API with a fixed unit, e.g. "1.2" becomes "1.2
            // miles".
            holder.lblDistance.setText(location.distance + " miles");
            holder.lblPhone.setText(ActivityBase.formatPhoneNumber(location.phone));

            return view;
        }

        private class ViewHolder
        {
            protected TextView lblName;
            protected TextView lblStreet;
            protected TextView lblCity;
            protected TextView lblDistance;
            protected TextView lblPhone;
        }
    }

    private class GetLocationTask extends AsyncTask<Location, Void, String>
    {
        @Override
        protected String doInBackground(Location... locations)
        {
            Geocoder geocoder = new Geocoder(TopUpActivity.this, Locale.getDefault());

            List<Address> addresses = new ArrayList<>();
            try
            {
                addresses = geocoder.getFromLocation(
                        locations[0].getLatitude(),
                        locations[0].getLongitude(),
                        1);
            }
            catch (Exception e)
            {
            }

            if (addresses.size() > 0)
                return addresses.get(0).getPostalCode();
            else
                return null;
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {

        }

        @Override
        protected void onPostExecute(String postalCode)
        {
            if (postalCode == null)
            {
                dismissProgressDialog();
                showAlert(getString(R.string.dlg_error), getString(R.string.dlg_unable_to_connect));
            }
            else
            {
                final SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                CashLocationsRequest request = new CashLocationsRequest();
                request.msisdn = prefs.getString("msisdn", "");
                request.login_code = prefs.getString("login_code", "");

                GsonRequest<CashLocationsResponse> apiRequest = new GsonRequest<>(
                        getAPIUrl(TopUpActivity.this),
                        request,
                        CashLocationsResponse.class,
                        null,
                        new Response.Listener<CashLocationsResponse>()
                        {
                            @Override
                            public void onResponse(CashLocationsResponse response)
                            {
                                LatLngBounds.Builder builderBounds = new LatLngBounds.Builder();
                                for (CashLocationsResponse.CashLocation location : response.cash_locations)
                                {
                                    _locationAdapter.add(location);

                                    MarkerOptions markerOptions = new MarkerOptions()
                                            .position(new LatLng(Double.parseDouble(location.latitude), Double.parseDouble(location.longitude)))
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.star));

                                    Marker marker = _map.addMarker(markerOptions);
                                    marker.setTag(location);
                                    _listMarker.add(marker);
                                    builderBounds.include(marker.getPosition());
                                }
                                _locationAdapter.notifyDataSetChanged();

                                if (!response.cash_locations.isEmpty())
                                {
                                    int padding = 60; // offset from edges of the map in pixels
                                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builderBounds.build(), padding);
                                    _map.animateCamera(cu);
                                }
                                dismissProgressDialog();
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                dismissProgressDialog();
                                showAlert(getString(R.string.dlg_error), getString(R.string.dlg_unable_to_connect));
                            }
                        });

                queueAPICall(apiRequest);
            }
        }
    }
}
