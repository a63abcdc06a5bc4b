/*
 * Runs the signed-in home screen of a phone plan account: a four-page pager with home balances,
 * account plans, help with device diagnostics and an optional resources list, all fed by a balance
 * API call. refreshBalance is the hub. It runs when the home page is built and on every resume
 * after that, and its reply fills gauges, labels and adapters, decides which buttons and tabs
 * exist, stores links and texts that click handlers and later-built pages read, updates the
 * home-screen widget and may open prompts. Page views are bound into activity fields only when the
 * adapter builds each page, so display methods null-check those fields first. Listeners registered
 * in onResume and removed in onPause feed signal strength, airplane mode and a per-minute
 * countdown, and a Handler runs a notice poll that reschedules itself while the screen is visible.
 */
package com.pribezo.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pribezo.R;
import com.pribezo.Widget;
import com.pribezo.api.GsonRequest;
import com.pribezo.api.valueObjects.BalanceRequest;
import com.pribezo.api.valueObjects.BalanceResponse;
import com.pribezo.api.valueObjects.EmailVerifyRequest;
import com.pribezo.api.valueObjects.EmailVerifyResponse;
import com.pribezo.api.valueObjects.LogActionRequest;
import com.pribezo.api.valueObjects.LogCustomerInteractionRequest;
import com.pribezo.api.valueObjects.LogCustomerInteractionResponse;
import com.pribezo.api.valueObjects.LoginResponse;
import com.pribezo.api.valueObjects.NoticeDisplayRequest;
import com.pribezo.api.valueObjects.NoticeDisplayResponse;
import com.pribezo.api.valueObjects.NoticeRequest;
import com.pribezo.api.valueObjects.NoticeResponse;
import com.pribezo.api.valueObjects.PromoCodeRequest;
import com.pribezo.api.valueObjects.PromoCodeResponse;
import com.pribezo.utils.BuildUtil;
import com.pribezo.utils.DeviceUtil;
import com.pribezo.utils.PermissionUtil;
import com.pribezo.widgets.GaugeLayout;
import com.pribezo.widgets.SizedListView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.tabs.TabLayout;
import com.plattysoft.leonids.ParticleSystem;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.Zendesk;
import zendesk.support.Request;
import zendesk.support.RequestProvider;
import zendesk.support.Support;
import zendesk.support.request.RequestActivity;
import zendesk.support.requestlist.RequestListActivity;

/**
 * Implements LocationListener so requestLocationUpdates can be given this activity directly;
 * onLocationChanged is the only location callback with a body.
 */
public class MainActivity extends ActivityBase implements RewardedVideoAdListener, LocationListener {
    /**
     * These values are matched against BalanceResponse.Component.locationId in refreshBalance, and
     * each one selects the button, link, text or list that a component feeds. They are compared as
     * strings, so the server must send them in exactly this form.
     */
    private static final String LOCATIONID_PROMOCODE = "1";
    private static final String LOCATIONID_EARNMINS = "2";
    private static final String LOCATIONID_RECERTIFY = "3";
    private static final String LOCATIONID_BUYPLAN = "4";
    private static final String LOCATIONID_RESOURCE = "5";
    private static final String LOCATIONID_EMAILVERIFY = "6";
    private static final String LOCATIONID_HOURS = "7";
    private static final String LOCATIONID_EMAILSUPPORT = "8";

    /**
     * Zero timestamp that stands for an unset date. Each parse removes it from the text first, so
     * an unset date fails to parse and no renew or expiry text is shown.
     */
    private static final String DATE_NULL = "0000-00-00 00:00:00";

    private static final String TAG = MainActivity.class.getName();
    /**
     * A single static parser serves all server timestamps, including those parsed in the static
     * refreshWidget. Its zone is set in onCreate, so any parse that runs before a MainActivity has
     * been created uses the device's default zone. Volley delivers responses on the main thread,
     * and every parse here runs in a response listener.
     */
    private static final SimpleDateFormat _dateFormatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private boolean _airplaneMode = false;
    /**
     * _signalStrength holds a bar count from 0 to 4 written by MyPhoneStateListener. _batteryLevel
     * is a percentage computed in onResume.
     */
    private int _signalStrength = 0;
    private int _batteryLevel = 0;
    /**
     * The reward dialog text, the support hours and the support email address come from balance
     * components. Click handlers and the help page read them later, and they stay empty until a
     * reply supplies them.
     */
    private String _rewardDialogText = "";
    private String _hoursText = "";
    private String _emailSupport = "";

    /**
     * Whether the pager shows the fourth page, for resources. It is restored from a preference
     * before the adapter is created, so the first layout uses the last known page count.
     */
    private boolean _showResources = true;

    private RewardedVideoAd _rewardedVideoAd;
    private InterstitialAd _interstitialAd;
    private ComponentAdapter _componentAdapter;
    private PlanAdapter _planAdapter;

    private TabLayout _layoutTab;
    private CustomPagerAdapter _pagerAdapter;
    private LocationManager _locationManager;
    private DrawerLayout _layoutDrawer;
    private ViewPager _viewPager;
    private Button _btnPromoCode;
    private Button _btnEarnMinutes;
    private Button _btnTopUp;
    private Button _btnBuyPlan;
    /**
     * Set from the buy-plan component and handed to BuyPlanActivity. It is null until such a
     * component arrives, which is why getViewHome creates the button disabled.
     */
    private String _urlBuyPlan;
    private Button _btnRecertify;
    private TextView _lblReload;
    private TextView _lblData2;
    private TextView _lblCountdownReload;
    private TextView _lblPhoneNumber;
    private TextView _lblPlanNames;
    private TextView _lblSignalLevelWarning;
    private TextView _lblAirplaneModeStatus;
    private TextView _lblAirplaneModeWarning;
    private TextView _lblBatteryLevelValue;
    private TextView _lblBatteryLevelWarning;
    private FrameLayout _signalBar1;
    private FrameLayout _signalBar2;
    private FrameLayout _signalBar3;
    private FrameLayout _signalBar4;
    private TextView _lblBalanceTalk1;
    private TextView _lblBalanceText1;
    private TextView _lblBalanceData1;
    private TextView _lblBalanceTalk2;
    private TextView _lblBalanceText2;
    private TextView _lblBalanceData2;
    private GaugeLayout _viewGraphTalk1;
    private GaugeLayout _viewGraphText1;
    private GaugeLayout _viewGraphData1;
    private GaugeLayout _viewGraphTalk2;
    private GaugeLayout _viewGraphText2;
    private GaugeLayout _viewGraphData2;
    private GaugeLayout _viewGraphReload;
    private ImageView _imgDevice;

    /**
     * Holds the last visibility that refreshBalance chose for each button. The pager can destroy
     * and rebuild the home page, and getViewHome reapplies these values to the new buttons. Every
     * flag starts false, so a page built before the first reply hides these buttons.
     */
    private boolean _btnPromoCodeVisible;
    private boolean _btnEarnMinutesVisible;
    private boolean _btnBuyPlanVisible;
    private boolean _btnRecertifyVisible;
    /**
     * _expirationDate is the plan expiry that the reload countdown counts toward.
     * _expirationDateLock guards it between the balance reply that writes it and
     * setCountdownLabel, which reads it.
     */
    private Date _expirationDate = null;
    private String _expirationDateLock = "_expirationDate";
    private Handler _customHandler;
    /**
     * Data remaining from the last balance reply, in the server's unit; labels divide it by 1024
     * to show GB. It is passed to TopUpActivity and stays 0.0 until a numeric data balance
     * arrives.
     */
    private Double _balanceData = 0.0;
    /**
     * True from onResume until onPause. getNotice checks it, so the notice poll stops while the
     * screen is hidden.
     */
    private boolean _isVisible = false;

    private LinearLayout _layoutGraphs1x3;
    private LinearLayout _layoutGraphLabels1x3;
    private LinearLayout _layoutGraphs2x2;

    private AlertDialog _alertDialog;
    private BroadcastReceiver _airplaneModeReceiver;
    private MyPhoneStateListener _phoneStateListener;

    /**
     * Posted on _customHandler. Each run queues one notice request, and the reply decides whether
     * another run is posted and when.
     */
    private Runnable _noticeThread = new Runnable() {
        public void run() {
            getNotice();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Set the time zone
        _dateFormatIn.setTimeZone(TimeZone.getTimeZone("EST"));

        // From API 23 the location permission is asked for at run time through PermissionUtil.
        // Below that it is granted at install, so the helper is only told it is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.dlg_permission_location));
        } else {
            PermissionUtil.allow(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Location updates start only if the permission is already granted at this point. A grant
        // given in the prompt is acted on in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            _locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // A minimum time and distance of 0 ask for every GPS fix. Each fix arrives in
            // onLocationChanged, which stores the coordinates for the next API request.
            _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }

        _showResources = getPreferenceBoolean("resourcesVisible", true);
        AdView adView = findViewById(R.id.adView);
        // Ads are set up only when the app ad id resource is non-empty. Otherwise the banner is
        // set to GONE so it takes no space, and _interstitialAd stays null.
        if (getResources().getString(R.string.ad_id_app).length() > 0) {
            // The devices registered here receive test ads instead of live ones.
            adView.loadAd(new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("ACC8856B7BC8CE4ACF0CFAAC37F1A3CF")
                    .build());
            adView.setVisibility(View.VISIBLE);

            // Setup interstitial ads
            _interstitialAd = new InterstitialAd(this);
            _interstitialAd.setAdUnitId(getString(R.string.ad_id_interstitial));
            _interstitialAd.loadAd(new AdRequest.Builder()
                    .build());
        } else {
            adView.setVisibility(View.GONE);
        }

        _layoutDrawer = findViewById(R.id.layoutDrawer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The home-as-up slot shows the menu icon and acts as the drawer button:
        // onOptionsItemSelected opens the drawer when android.R.id.home is pressed.
        actionBar.setDisplayHomeAsUpEnabled(true);

        Drawable drawableMenu = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu, null));
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        DrawableCompat.setTint(drawableMenu, typedValue.data);
        actionBar.setHomeAsUpIndicator(drawableMenu);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);

        ((TextView) findViewById(R.id.lblAppVersion)).setText(String.format("v%s (%s)", "4.2.9", 122));

        _viewPager = findViewById(R.id.viewPager);
        // Initialize pager adapter
        _pagerAdapter = new CustomPagerAdapter(this);
        // The adapter builds each page on demand and binds that page's views into this activity's
        // fields, so those fields stay null until the page is first built.
        _viewPager.setAdapter(_pagerAdapter);

        _layoutTab = findViewById(R.id.layoutTab);

        _layoutTab.addTab(_layoutTab.newTab().setText(getString(R.string.tab_home)).setTag(0));
        _layoutTab.addTab(_layoutTab.newTab().setText(getString(R.string.tab_account)).setTag(1));
        _layoutTab.addTab(_layoutTab.newTab().setText(getString(R.string.tab_help)).setTag(2));
        _layoutTab.addTab(_layoutTab.newTab().setText(getString(R.string.tab_resources)).setTag(3));

        _layoutTab.setTabGravity(TabLayout.GRAVITY_FILL);
        // setupWithViewPager refills the tab row from the adapter's count and page titles,
        // replacing the tabs added above. From here on, getCount and getPageTitle decide which
        // tabs are visible.
        _layoutTab.setupWithViewPager(_viewPager);

        // Both adapters start empty and are shared. refreshBalance refills them, and the account
        // and resources pages attach them to their lists whenever they are built.
        _planAdapter = new PlanAdapter(this, new ArrayList<BalanceResponse.PlanBalance>());
        _componentAdapter = new ComponentAdapter(this, new ArrayList<BalanceResponse.Component>());

        _viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab row in step with swipes and logs one action for each page shown.
                // The positions follow the adapter's page order.
                _layoutTab.getTabAt(position).select();

                switch (position)
                {
                    case 0:
                        logAction(MainActivity.this, "home");
                        break;
                    case 1:
                        logAction(MainActivity.this, "account");
                        break;
                    case 2:
                        logAction(MainActivity.this, "help");
                        break;
                    case 3:
                        logAction(MainActivity.this, "resources");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ((TextView) findViewById(R.id.lblPhoneNumberDrawer)).setText(formatPhoneNumber(getPreference("msisdn")));
        // Each drawer entry closes the drawer and moves the pager to its page. The tab then
        // follows through onPageSelected, which also logs the visit.
        TextView lblHomeDrawer = findViewById(R.id.lblHomeDrawer);
        lblHomeDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _layoutDrawer.closeDrawers();
                _layoutTab.getTabAt(0);
                _viewPager.setCurrentItem(0);
            }
        });
        TextView lblAccountDrawer = findViewById(R.id.lblAccountDrawer);
        lblAccountDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _layoutDrawer.closeDrawers();
                _layoutTab.getTabAt(1);
                _viewPager.setCurrentItem(1);
            }
        });
        TextView lblContactUsDrawer = findViewById(R.id.lblContactUsDrawer);
        lblContactUsDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _layoutDrawer.closeDrawers();
                _layoutTab.getTabAt(2);
                _viewPager.setCurrentItem(2);
            }
        });
        TextView lblResourcesDrawer = findViewById(R.id.lblResourcesDrawer);
        lblResourcesDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _layoutDrawer.closeDrawers();
                _layoutTab.getTabAt(3);
                _viewPager.setCurrentItem(3);
            }
        });
        TextView lblShareContact = findViewById(R.id.lblShareContact);
        lblShareContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens contact selection. The entry is removed on Liberty builds below.
                Intent intentShare = new Intent(MainActivity.this, SelectContactsActivity.class);
                startActivity(intentShare);
            }
        });
        if (BuildUtil.isLiberty())
        {
            lblShareContact.setVisibility(View.GONE);
        }

        TextView lblUpgradeApp = findViewById(R.id.lblUpgradeAppDrawer);
        lblUpgradeApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a LoginResponse that holds only the stored download link, so the
                // outdated-app dialog can be reused from the drawer. This call passes true, while
                // the error path in refreshBalance passes false.
                LoginResponse loginResponse = new LoginResponse();
                loginResponse.apk_deep_link = getPreference("apklink");
                showAlertOutdatedApp(loginResponse, true);
            }
        });
        TextView lblSignOut = findViewById(R.id.lblSignOutDrawer);
        lblSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signing out needs confirmation. The dialog sets only a positive button, so
                // closing it any other way keeps the session.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.dlg_logout);
                builder.setMessage(R.string.dlg_logout_confirm);
                builder.setPositiveButton(R.string.dlg_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        logout();
                    }
                });
                builder.show();
            }
        });

        // Check intent
        String intentAction = getIntent().getAction();
        // A launch intent can carry an action that jumps straight to a flow. "buy" opens plan
        // purchase. "earn" opens the stored rewards link, or the top-up screen on Liberty builds.
        // Any other action, or none, just shows the home screen.
        if (intentAction != null) {
            switch (intentAction) {
                case "buy":
                    if (!BuildUtil.isLiberty()) {
                        logAction(MainActivity.this, "buyplan");
                        startActivity(new Intent(MainActivity.this, BuyPlanActivity.class));
                    }
                    break;
                case "earn":
                    if (!BuildUtil.isLiberty()) {
                        logAction(MainActivity.this, "earnmins");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The link was stored by an earlier balance reply. On a first run with no
                        // stored link, nothing opens.
                        String linkRewards = getPreference("rewardslink");
                        if (linkRewards != null) {
                            intent.setData(Uri.parse(linkRewards));
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(MainActivity.this, TopUpActivity.class);
                        // No balance reply can have arrived yet in onCreate, so this extra carries
                        // the initial 0.0.
                        intent.putExtra("balance_data", _balanceData);
                        startActivity(intent);
                    }
                    break;
            }
        }

        // Created on the main thread, so it is bound to the main looper and runs the notice poll
        // there.
        _customHandler = new Handler();

        // Zendesk support is set up only when its URL resource is non-empty. getViewHelp checks
        // the same resource before wiring the support icon.
        if (getResources().getString(R.string.zendesk_url).length() > 0) {
            Zendesk.INSTANCE.init(MainActivity.this, getString(R.string.zendesk_url), getString(R.string.zendesk_appid), getString(R.string.zendesk_clientid));
            // Identifies the user to Zendesk anonymously, with the stored phone number as the name
            // identifier.
            Identity identity = new AnonymousIdentity.Builder()
                    .withNameIdentifier(getPreference("msisdn"))
                    .build();
            Zendesk.INSTANCE.setIdentity(identity);
            Support.INSTANCE.init(Zendesk.INSTANCE);

            // If not already registered with Zendesk, register for push notifications
            if (!getPreferenceBoolean("zendeskRegistered")) {
                // Push registration runs on each onCreate until one attempt succeeds. The success
                // callback stores zendeskRegistered, and an error leaves it unset, so the next
                // launch tries again with the FCM token saved in preferences.
                Zendesk.INSTANCE.provider()
                        .pushRegistrationProvider()
                        .registerWithDeviceIdentifier(getPreference("fcmtoken"), new ZendeskCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                setPreferenceBoolean("zendeskRegistered", true);
                            }

                            @Override
                            public void onError(ErrorResponse errorResponse) {
                            }
                        });
            }
        }
    }

    /**
     * A grant given in the location prompt starts the GPS updates that onCreate skipped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The null check prevents a second registration when onCreate already started updates.
        // Only the first result is read, because location is the only permission this screen asks
        // for.
        if (_locationManager == null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            _locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
    }

    @Override
    protected void onDestroy() {
        // The GPS updates end with the screen.
        if (_locationManager != null) _locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // _tickReceiver is created with the activity and registered on every onResume, so each
        // pause removes the registration made by the matching resume.
        if (_tickReceiver != null) unregisterReceiver(_tickReceiver);
        // The airplane-mode receiver and the signal listener from onResume end here as well.
        unregisterReceiver(_airplaneModeReceiver);
        ((TelephonyManager) getSystemService(MainActivity.TELEPHONY_SERVICE)).listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);

        // Ends the notice chain. A notice run that is already posted sees this flag, returns early
        // and posts nothing more.
        _isVisible = false;
    }

    @Override
    public void onResume() {
        // A new airplane-mode receiver is built on each resume, because onPause unregistered the
        // previous one.
        IntentFilter airplaneModeFilter = new IntentFilter("android.intent.action.AIRPLANE_MODE");
        _airplaneModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("AirplaneMode", "Service state changed to " + (intent.getBooleanExtra("state", false) ? "on" : "off"));
                // The broadcast's state extra carries the new mode. Only the status and warning
                // labels are redrawn here; the signal bars keep their colors until the next signal
                // report.
                _airplaneMode = intent.getBooleanExtra("state", false);
                updateAirplaneModeDisplay();
            }
        };
        //get the current airplane_mode status.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The current setting is read directly because the broadcast fires only on a change.
            // Both branches read the same setting key: through System before API 17 and through
            // Global after.
            _airplaneMode = (Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
        }
        else {
            _airplaneMode = (Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);

        }
        updateAirplaneModeDisplay();

        registerReceiver(_airplaneModeReceiver, airplaneModeFilter);

        // The countdown is drawn once immediately, then again on every ACTION_TIME_TICK, which the
        // system sends each minute while the receiver is registered.
        setCountdownLabel();
        registerReceiver(_tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK ));
        // Get signal strength when listening for state changes
        _phoneStateListener = new MyPhoneStateListener();
        ((TelephonyManager) getSystemService(MainActivity.TELEPHONY_SERVICE)).listen(_phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        // Get battery level
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering a null receiver returns the
        // last battery intent without subscribing. A value of -1 stands for a missing extra.
        int batteryRawLevel = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int batteryScale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
        // Level divided by scale, as a rounded percentage: level 57 on scale 100 gives 57, and
        // level 3 on scale 4 gives 75.
        _batteryLevel = Math.round(batteryRawLevel / (float)batteryScale * 100f);
        updateBatteryLevelDisplay();

        // The first notice check runs 2 seconds after each resume. Later checks are scheduled from
        // the response. A check still pending from before the pause is dropped, so one chain runs.
        _customHandler.removeCallbacks(_noticeThread);
        // The first check runs 2000 ms after the resume; the comment above explains why any
        // pending run is removed first.
        _customHandler.postDelayed(_noticeThread, 2000);

        _isVisible = true;

        // A ticket_id extra is turned into the Zendesk deep-link intent for that request, built
        // with an intent for this activity, and sent as a broadcast.
        if (getIntent().getExtras() != null) {
            String requestId = getIntent().getExtras().getString("ticket_id");
            if (requestId != null) {
                sendBroadcast(RequestActivity
                        .builder()
                        .withRequestId(requestId)
                        .deepLinkIntent(getApplicationContext(), new Intent(getApplicationContext(), MainActivity.class)));
            }
        }

        // The balance is refreshed on every resume, so gauges, buttons and the widget catch up
        // after returning to the app. Before the home page is bound, a reply would find no views:
        // getViewHome refreshes once it has bound them.
        if (_lblBalanceTalk1 != null) refreshBalance();

        super.onResume();
    }

    /**
     * Turns each signal report into a bar count from 0 to 4 and redraws the help page bars.
     */
    class MyPhoneStateListener extends PhoneStateListener
    {
        /* Get the Signal strength from the provider, each time there is an update */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength)
        {
            super.onSignalStrengthsChanged(signalStrength);

            // Before API 23 the GSM strength, an ASU value, is split into buckets. 30 and above
            // gives 4 bars, 20 to 29 gives 3, 12 to 19 gives 2, 5 to 11 gives 1, and anything
            // lower gives 0. For example, 22 gives 3 bars.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Log.d(TAG, "onSignalStrengthsChanged gsm " + String.valueOf(signalStrength.getGsmSignalStrength()));
                if (signalStrength.getGsmSignalStrength() >= 30) {
                    _signalStrength = 4;
                } else if (signalStrength.getGsmSignalStrength() >= 20) {
                    _signalStrength = 3;
                } else if (signalStrength.getGsmSignalStrength() >= 12) {
                    _signalStrength = 2;
                } else if (signalStrength.getGsmSignalStrength() >= 5) {
                    _signalStrength = 1;
                } else {
                    _signalStrength = 0;
                }
            } else {

                // From API 23, getLevel already returns 0 to 4. If the call throws, the previous
                // bar count stays.
                try {
                    Log.d(TAG, "onSignalStrengthsChanged " + String.valueOf(signalStrength.getLevel()));
                    _signalStrength = signalStrength.getLevel();
                } catch (Exception e) {

                }

            }
            updateSignalStrengthDisplay();
        }
    }

    /**
     * Does nothing until the help page has bound its bars. In airplane mode all bars take the idle
     * color and the warning is hidden. Otherwise bar n is lit when the count is at least n, and
     * the warning shows at 1 or below. A count of 2 lights the first two bars with no warning; a
     * count of 1 lights one bar and shows the warning.
     */
    private void updateSignalStrengthDisplay() {
        if (_signalBar1 == null || _signalBar2 == null || _signalBar3 == null || _signalBar4 == null) return;

        if (_airplaneMode) {
            _signalBar1.setBackgroundColor(getResources().getColor(R.color.colorSignalBar));
            _signalBar2.setBackgroundColor(getResources().getColor(R.color.colorSignalBar));
            _signalBar3.setBackgroundColor(getResources().getColor(R.color.colorSignalBar));
            _signalBar4.setBackgroundColor(getResources().getColor(R.color.colorSignalBar));
            _lblSignalLevelWarning.setVisibility(View.GONE);
        } else {
            _lblSignalLevelWarning.setVisibility((_signalStrength <= 1) ? View.VISIBLE : View.GONE);
            _signalBar1.setBackgroundColor((_signalStrength > 0) ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorSignalBar));
            _signalBar2.setBackgroundColor((_signalStrength > 1) ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorSignalBar));
            _signalBar3.setBackgroundColor((_signalStrength > 2) ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorSignalBar));
            _signalBar4.setBackgroundColor((_signalStrength > 3) ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorSignalBar));
        }
    }

    private void updateAirplaneModeDisplay() {
        // Only the status label is null-checked, because getViewHelp binds the warning label
        // together with it.
        if (_lblAirplaneModeStatus != null) {
            _lblAirplaneModeStatus.setText(getResources().getString(_airplaneMode ? R.string.lbl_on : R.string.lbl_off));
            _lblAirplaneModeWarning.setVisibility(_airplaneMode ? View.VISIBLE : View.GONE);
        }
    }

    private void updateBatteryLevelDisplay() {
        if (_lblBatteryLevelValue != null) {
            _lblBatteryLevelValue.setText(String.format("%d", _batteryLevel) + "%");
            // The warning shows at 20 percent or below: 20 shows it and 21 hides it.
            _lblBatteryLevelWarning.setVisibility((_batteryLevel <= 20) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home button is handled here; any other item goes to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                _layoutDrawer.openDrawer(Gravity.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the stored credentials and per-user state, switches the widget to its signed-out
     * view, then starts the login screen. finish removes this screen, so Back from login does not
     * return to it.
     */
    private void logout()
    {
        logAction(MainActivity.this, "logout");

        setPreference("msisdn", null);
        setPreference("login_code", null);
        setPreference("emailVerifyLastNotification", null);
        setPreference("payslipURL", null);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.widget);
        Widget.setLoggedOut(this, appWidgetManager, 0, new ComponentName(this, Widget.class), remoteViews);

        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Static, so it needs only a Context and no MainActivity instance. It reads the stored phone
     * number and login code from the package-named preferences, shows the widget's progress state
     * at once, then queues a balance request. A success reply writes the talk, text and data
     * summary and the renew date. Any other status leaves the widget in its progress state, and a
     * network error is only logged.
     */
    public static void refreshWidget(final Context context)
    {
        BalanceRequest balanceRequest = new BalanceRequest();
        balanceRequest.msisdn = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE).getString("msisdn", "");
        balanceRequest.login_code = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE).getString("login_code", "");
        balanceRequest.action = new LogActionRequest();
        balanceRequest.action.action_type = "widgetBalanceRefresh";
        // The location fields are static and written by onLocationChanged under the same lock.
        // Reading both under _locationLock stops a request from pairing latitude and longitude
        // from two different fixes. With no fix yet, the action carries no coordinates.
        synchronized(_locationLock) {
            if (_latitude != null && _longitude != null) {
                balanceRequest.action.latitude = _latitude.toString();
                balanceRequest.action.longitude = _longitude.toString();
            }
        }
        GsonRequest<BalanceResponse> balanceRequestAPI = new GsonRequest<>(
                getAPIUrl(context),
                balanceRequest,
                BalanceResponse.class,
                null,
                new Response.Listener<BalanceResponse>() {
                    @Override
                    public void onResponse(BalanceResponse response) {
                        if (response.status.equals("success")) {

                            Date dtExpiration = null;
                            try {
                                // A maxValidTo that holds the zero timestamp loses it before
                                // parsing, so the parse fails, dtExpiration stays null and the
                                // renew line is blank.
                                dtExpiration = _dateFormatIn.parse(response.balances.totalBalance.maxValidTo.replace(DATE_NULL, ""));
                            } catch (ParseException e) {

                            }

                            String widgetText = "";
                            try {
                                // Each section has its own catch, so a non-numeric value drops
                                // only that line. "UNLTD" prints the unlimited label. Other values
                                // are rounded: a balance of 120.4 on an allotment of 500 gives
                                // "120 of 500".
                                if (response.balances.totalBalance.allotmentTalk.equals("UNLTD")) {
                                    widgetText += context.getString(R.string.lbl_widget_talk) + " " + context.getString(R.string.lbl_unlimited);
                                } else {
                                    Double balanceTalk = Double.valueOf(response.balances.totalBalance.allotmentTalk);
                                    String textBalanceTalk = String.format("%d of %d", Math.round(Double.valueOf(response.balances.totalBalance.balanceTalk)), Math.round(balanceTalk));
                                    widgetText += context.getString(R.string.lbl_widget_talk) + " " + textBalanceTalk;
                                }
                            }
                            catch (NumberFormatException e)
                            {

                            }
                            try {
                                if (response.balances.totalBalance.allotmentText.equals("UNLTD")) {
                                    widgetText += "\n" + context.getString(R.string.lbl_widget_text) + " " + context.getString(R.string.lbl_unlimited);
                                } else {
                                    Double balanceText = Double.valueOf(response.balances.totalBalance.allotmentText);
                                    String textBalanceTalk = String.format("%d of %d", Math.round(Double.valueOf(response.balances.totalBalance.balanceText)), Math.round(balanceText));
                                    widgetText += "\n" + context.getString(R.string.lbl_widget_text) + " " + textBalanceTalk;
                                }
                            }
                            catch (NumberFormatException e)
                            {

                            }
                            try {
                                if (response.balances.totalBalance.allotmentData.equals("UNLTD")) {
                                    widgetText += "\n" + context.getString(R.string.lbl_widget_data) + " " + context.getString(R.string.lbl_unlimited);
                                } else {
                                    // Data values are divided by 1024 for the GB label. The
                                    // balance keeps two decimals and the allotment is rounded to
                                    // whole GB: 1536 left of 5120 gives "1.50 of 5GB".
                                    Double balanceData = Double.valueOf(response.balances.totalBalance.allotmentData);
                                    Double balanceDataLeft = Double.valueOf(response.balances.totalBalance.balanceData);
                                    DecimalFormat df = new DecimalFormat("#0.00");
                                    String textBalanceData = String.format("%s of %dGB", df.format(balanceDataLeft / 1024), Math.round(balanceData / 1024));
                                    widgetText += "\n" + context.getString(R.string.lbl_widget_data) + " " + textBalanceData;
                                }
                            }
                            catch (NumberFormatException e)
                            {

                            }

                            // Stores the rewards link for the "earn" launch action even when no
                            // MainActivity is open. It is written to the com.pribezo preferences
                            // file.
                            if (response.components != null) {
                                for (BalanceResponse.Component component : response.components) {
                                    // Rewards
                                    if (component.locationId.equals(LOCATIONID_EARNMINS)) {
                                        // Store for later use
                                        context.getSharedPreferences("com.pribezo", MODE_PRIVATE).edit().putString("rewardslink", component.url).apply();
                                    }
                                }
                            }

                            // Update the widget
                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                            // This new RemoteViews replaces the progress state that was shown
                            // before the request went out.
                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
                            remoteViews.setTextViewText(R.id.lblStats, widgetText);
                            remoteViews.setViewVisibility(R.id.progressBarWidget, View.INVISIBLE);
                            if (dtExpiration != null) {
                                remoteViews.setTextViewText(R.id.lblRenewDate, context.getString(R.string.lbl_widget_renews) + " " + new SimpleDateFormat("MM/dd/yyyy").format(dtExpiration));
                            } else {
                                remoteViews.setTextViewText(R.id.lblRenewDate, "");
                            }
                            Widget.setLoggedIn(context, appWidgetManager, 0, new ComponentName(context, Widget.class), remoteViews);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, error.toString());
            }
        }
        );

        // Update the widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Shown before the request is queued: both texts are empty and the progress bar is visible
        // until a success reply replaces them.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        remoteViews.setTextViewText(R.id.lblStats, "");
        remoteViews.setTextViewText(R.id.lblRenewDate, "");
        remoteViews.setViewVisibility(R.id.progressBarWidget, View.VISIBLE);
        Widget.setLoggedIn(context, appWidgetManager, 0, new ComponentName(context, Widget.class), remoteViews);

        // Make API call
        getRequestQueue(context).add(balanceRequestAPI);
    }

    /**
     * Queues one balance request, tagged as a balanceRefresh action, and applies its reply to
     * everything that depends on it. The reply writes home page views directly, so the home page
     * must be bound first; onResume checks for this, and getViewHome calls this method only after
     * binding. A success fills gauges and labels, refills both adapters, sets button and tab
     * visibility, updates the widget and may open prompts. A failure maps its error code to an
     * action. A network error is only logged.
     */
    public void refreshBalance()
    {
        Log.d(TAG, "refreshBalance");
        BalanceRequest balanceRequest = new BalanceRequest();
        balanceRequest.msisdn = getPreference("msisdn");
        balanceRequest.login_code = getPreference("login_code");
        balanceRequest.action = new LogActionRequest();
        balanceRequest.action.action_type = "balanceRefresh";
        synchronized(_locationLock) {
            if (_latitude != null && _longitude != null) {
                balanceRequest.action.latitude = _latitude.toString();
                balanceRequest.action.longitude = _longitude.toString();
            }
        }
        GsonRequest<BalanceResponse> balanceRequestAPI = new GsonRequest<>(
            getAPIUrl(MainActivity.this),
            balanceRequest,
            BalanceResponse.class,
            null,
            new Response.Listener<BalanceResponse>() {
                @Override
                public void onResponse(BalanceResponse response) {
                    if (response.status.equals("success")) {

                        String widgetText = "";

                        // Stores values that other screens read later: the app download link used
                        // by the drawer's upgrade entry, and the user's first and last names.
                        setPreference("apklink", response.apk_deep_link);
                        setPreference("firstName", response.firstName);
                        setPreference("lastName", response.lastName);

                        Date dtExpiration = null;
                        boolean skipTalk = false;
                        try {
                            dtExpiration = _dateFormatIn.parse(response.balances.totalBalance.maxValidTo.replace(DATE_NULL, ""));
                        } catch (ParseException e) {
                        }
                        catch (NumberFormatException e)
                        {
                            // The talk balance is not shown when the expiration date is malformed
                            skipTalk = true;
                        }

                        // Each gauge sweeps 300 degrees when full. An unlimited allotment draws a
                        // full gauge. Otherwise the angle is the remaining amount divided by the
                        // allotment, times 300: 150 minutes left of 500 gives 90. Both gauge sets,
                        // 1x3 and 2x2, are filled whichever one is showing.
                        if (!skipTalk) {
                            try {
                                if (response.balances.totalBalance.allotmentTalk.equals("UNLTD")) {
                                    _lblBalanceTalk1.setText(getApplicationContext().getString(R.string.lbl_unlimited));
                                    _viewGraphTalk1.setAngle(300);

                                    _lblBalanceTalk2.setText(getApplicationContext().getString(R.string.lbl_unlimited));
                                    _viewGraphTalk2.setAngle(300);

                                    widgetText += MainActivity.this.getApplicationContext().getString(R.string.lbl_widget_talk) + " " + MainActivity.this.getApplicationContext().getString(R.string.lbl_unlimited);
                                } else {
                                    Double balanceTalk = Double.valueOf(response.balances.totalBalance.allotmentTalk);
                                    Double balanceCallsLeft = Double.valueOf(response.balances.totalBalance.balanceTalk);
                                    _lblBalanceTalk1.setText(String.format("%d", Math.round(balanceCallsLeft)));
                                    _lblBalanceTalk2.setText(String.format("%d", Math.round(balanceCallsLeft)));
                                    String textBalanceTalk = String.format("%d of %d", Math.round(balanceCallsLeft), Math.round(balanceTalk));
                                    widgetText += MainActivity.this.getApplicationContext().getString(R.string.lbl_widget_talk) + " " + textBalanceTalk;
                                    _viewGraphTalk1.setAngle(Double.valueOf(balanceCallsLeft / balanceTalk * 300).intValue());
                                    _viewGraphTalk2.setAngle(Double.valueOf(balanceCallsLeft / balanceTalk * 300).intValue());
                                }
                            }
                            catch (NumberFormatException e)
                            {

                            }
                        }
                        try {
                            if (response.balances.totalBalance.allotmentText.equals("UNLTD")) {
                                _lblBalanceText1.setText(getApplicationContext().getString(R.string.lbl_unlimited));
                                _viewGraphText1.setAngle(300);

                                _lblBalanceText2.setText(getApplicationContext().getString(R.string.lbl_unlimited));
                                _viewGraphText2.setAngle(300);

                                widgetText += "\n" + MainActivity.this.getApplicationContext().getString(R.string.lbl_widget_text) + " " + MainActivity.this.getApplicationContext().getString(R.string.lbl_unlimited);
                            } else {
                                Double balanceText = Double.valueOf(response.balances.totalBalance.allotmentText);
                                Double balanceTextsLeft = Double.valueOf(response.balances.totalBalance.balanceText);
                                _lblBalanceText1.setText(String.format("%d", Math.round(balanceTextsLeft)));
                                _lblBalanceText2.setText(String.format("%d", Math.round(balanceTextsLeft)));
                                String textBalanceTalk = String.format("%d of %d", Math.round(balanceTextsLeft), Math.round(balanceText));
                                widgetText += "\n" + MainActivity.this.getApplicationContext().getString(R.string.lbl_widget_text) + " " + textBalanceTalk;
                                _viewGraphText1.setAngle(Double.valueOf(balanceTextsLeft / balanceText * 300).intValue());
                                _viewGraphText2.setAngle(Double.valueOf(balanceTextsLeft / balanceText * 300).intValue());
                            }
                        }
                        catch (NumberFormatException e)
                        {

                        }
                        try {
                            if (response.balances.totalBalance.allotmentData.equals("UNLTD")) {
                                _lblBalanceData1.setText(getApplicationContext().getString(R.string.lbl_unlimited));
                                _viewGraphData1.setAngle(300);

                                _lblBalanceData2.setText(getApplicationContext().getString(R.string.lbl_unlimited));
                                _viewGraphData2.setAngle(300);

                                widgetText += "\n" + MainActivity.this.getApplicationContext().getString(R.string.lbl_widget_data) + " " + MainActivity.this.getApplicationContext().getString(R.string.lbl_unlimited);
                            } else {
                                // _balanceData is kept for the top-up screen. With 1536 left of
                                // 5120, the gauges show "1.50GB", the widget shows "1.50 of 5GB",
                                // and the angle is 1536 / 5120 * 300, which is 90.
                                Double balanceData = Double.valueOf(response.balances.totalBalance.allotmentData);
                                _balanceData = Double.valueOf(response.balances.totalBalance.balanceData);
                                DecimalFormat df = new DecimalFormat("#0.00");
                                String textBalanceData = String.format("%s of %dGB", df.format(_balanceData / 1024), Math.round(balanceData / 1024));

                                Log.d(TAG, "balanceData: " + String.valueOf(_balanceData));
                                _lblBalanceData1.setText(String.format("%sGB", df.format(_balanceData / 1024)));
                                _lblBalanceData2.setText(String.format("%sGB", df.format(_balanceData / 1024)));
                                widgetText += "\n" + MainActivity.this.getApplicationContext().getString(R.string.lbl_widget_data) + " " + textBalanceData;
                                _viewGraphData1.setAngle(Double.valueOf(_balanceData / balanceData * 300).intValue());
                                _viewGraphData2.setAngle(Double.valueOf(_balanceData / balanceData * 300).intValue());
                            }
                        }
                        catch (NumberFormatException e)
                        {

                        }
                        String planNames = "";
                        // The plan list is rebuilt from scratch on each reply. Plans with code BP3
                        // are left out of both the list and the names text.
                        _planAdapter.clear();
                        for (BalanceResponse.PlanBalance planBalance : response.balances.planBalances) {
                            if (planBalance.code.equals("BP3") == false) {
                                    _planAdapter.add(planBalance);
                                    planNames += (planNames.length() > 0 ? "\n\n" : "") + planBalance.name;
                                if (planBalance.balances != null && planBalance.balances.length > 0) {
                                    // Only a plan's first balance supplies its expiry. The
                                    // description is taken in Spanish when the language is es.
                                    if (planBalance.balances[0].validTo != null) {
                                        SimpleDateFormat dateFormatOut = new SimpleDateFormat("MMMM d, hh:mm");
                                        Date planExpirationDate = null;
                                        try {
                                            planExpirationDate = _dateFormatIn.parse(planBalance.balances[0].validTo.replace(DATE_NULL, ""));

                                            planNames += "\n";
                                            planNames += getLanguage(MainActivity.this) == "es" ? planBalance.balances[0].validToDescSpanish : planBalance.balances[0].validToDesc;
                                            planNames += " ";
                                            planNames += dateFormatOut.format(planExpirationDate);

                                            // For lifeline users the reload gauge shows days left
                                            // over a 30-day span: 15 days left gives (15 / 30) *
                                            // 300 = 150. The expiry is then stored under the lock
                                            // and the countdown redrawn, and the minute tick keeps
                                            // it current after that. When several plans have
                                            // dates, the last one in reply order wins.
                                            if (getPreferenceBoolean("lifeline")) {
                                                Date currentDate = Calendar.getInstance().getTime();
                                                long diff = planExpirationDate.getTime() - currentDate.getTime();

                                                double days = (diff / Double.valueOf(24 * 60 * 60 * 1000));
                                                double daysAngle = (days / 30) * 300;
                                                _viewGraphReload.setAngle((int) Math.floor(daysAngle), true);

                                                synchronized (_expirationDateLock) {
                                                    _expirationDate = planExpirationDate;
                                                }
                                                setCountdownLabel();
                                            }

                                        } catch (ParseException e) {

                                        }
                                    }
                                }

                            }
                        }
                        _planAdapter.notifyDataSetChanged();

                        // This is stored after the plan loop, so the reload gauge and countdown
                        // above used the flag saved by the previous reply. The recertify
                        // visibility below reads this new value.
                        setPreferenceBoolean("lifeline", isLifelineCustomer(response.lifeline_status));

                        // locationIds records every location id in the reply. Button visibility
                        // below depends only on whether an id is present, while the switch copies
                        // each component's texts and links.
                        Set<String> locationIds = new HashSet<>();
                        _componentAdapter.clear();

                        // Components
                        BalanceResponse.Component componentEmailVerify = null;
                        if (response.components != null) {
                            for (BalanceResponse.Component component : response.components) {
                                locationIds.add(component.locationId);

                                // A repeated location id overwrites the earlier component's text
                                // or link, except resources, which are all added to the list.
                                // Unknown ids are only recorded in locationIds.
                                switch (component.locationId) {
                                    case LOCATIONID_PROMOCODE: // Promo codes
                                        _btnPromoCode.setText(getLanguage(MainActivity.this) == "es" ? component.displayTextSpanish : component.displayText);
                                        break;

                                    case LOCATIONID_EARNMINS: // Rewards
                                        _btnEarnMinutes.setText(getLanguage(MainActivity.this) == "es" ? component.displayTextSpanish : component.displayText);
                                        setPreference("rewardslink", component.url);
                                        _rewardDialogText = getLanguage(MainActivity.this) == "es" ? component.descriptionSpanish: component.description;
                                        break;

                                    case LOCATIONID_RECERTIFY: // Recertify
                                        _btnRecertify.setText(getLanguage(MainActivity.this) == "es" ? component.displayTextSpanish : component.displayText);
                                        break;

                                    case LOCATIONID_BUYPLAN: // Buy plan
                                        _btnBuyPlan.setText(getLanguage(MainActivity.this) == "es" ? component.displayTextSpanish : component.displayText);
                                        // A buy-plan component supplies the URL and enables the
                                        // button, which getViewHome creates disabled.
                                        _urlBuyPlan = component.url;
                                        _btnBuyPlan.setEnabled(true);
                                        break;

                                    case LOCATIONID_RESOURCE: // Resources
                                        _componentAdapter.add(component);
                                        break;

                                    case LOCATIONID_EMAILVERIFY: // Email verification
                                        // The email component is only kept here. Its texts become
                                        // the title and message of the verification prompt at the
                                        // end of this reply.
                                        componentEmailVerify = component;
                                        break;

                                    case LOCATIONID_HOURS: // Hours
                                        _hoursText = getLanguage(MainActivity.this) == "es" ? component.displayTextSpanish: component.displayText;
                                        break;

                                    case LOCATIONID_EMAILSUPPORT: // Email support
                                        _emailSupport = getLanguage(MainActivity.this) == "es" ? component.displayTextSpanish: component.displayText;
                                        break;

                                }
                            }
                        }
                        _componentAdapter.notifyDataSetChanged();

                        // With no resource components, the fourth page, its drawer entry and its
                        // tab are removed; with any, they come back. The count checks keep the tab
                        // row at three or four tabs. showResources also stores the choice, so the
                        // next onCreate starts with the same page count.
                        if (_componentAdapter.isEmpty()) {
                            _pagerAdapter.showResources(false);
                            findViewById(R.id.lblResourcesDrawer).setVisibility(View.GONE);
                            if (_layoutTab.getTabCount() == 4) {
                                _layoutTab.removeTabAt(3);
                            }
                        } else {
                            _pagerAdapter.showResources(true);
                            findViewById(R.id.lblResourcesDrawer).setVisibility(View.VISIBLE);
                            if (_layoutTab.getTabCount() == 3) {
                                _layoutTab.addTab(_layoutTab.newTab().setText(getString(R.string.tab_resources)).setTag(3));
                            }
                        }

                        // Each button shows only when the reply carried its location id. On
                        // Liberty builds the earn button keeps the hidden state that getViewHome
                        // gave it.
                        _btnPromoCode.setVisibility(locationIds.contains(LOCATIONID_PROMOCODE) ? View.VISIBLE : View.GONE);
                        // Liberty builds keep the earn minutes button hidden
                        if (!BuildUtil.isLiberty()) {
                            _btnEarnMinutes.setVisibility(locationIds.contains(LOCATIONID_EARNMINS) ? View.VISIBLE : View.GONE);
                        }
                        _btnRecertify.setVisibility(locationIds.contains(LOCATIONID_RECERTIFY) && getPreferenceBoolean("lifeline") ? View.VISIBLE : View.GONE);    // Only show recertify button if lifeline
                        _btnBuyPlan.setVisibility(locationIds.contains(LOCATIONID_BUYPLAN) ? View.VISIBLE : View.GONE);

                        // The chosen visibility is recorded so that a rebuilt home page can
                        // restore it.
                        _btnPromoCodeVisible = _btnPromoCode.getVisibility() == View.VISIBLE;
                        _btnEarnMinutesVisible = _btnEarnMinutes.getVisibility() == View.VISIBLE;
                        _btnBuyPlanVisible = _btnBuyPlan.getVisibility() == View.VISIBLE;
                        _btnRecertifyVisible = _btnRecertify.getVisibility() == View.VISIBLE;

                        // Update the widget
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MainActivity.this);
                        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget);
                        remoteViews.setTextViewText(R.id.lblStats, widgetText);
                        if (dtExpiration != null) {
                            remoteViews.setTextViewText(R.id.lblRenewDate, getString(R.string.lbl_widget_renews) + " " + new SimpleDateFormat("MM/dd/yyyy").format(dtExpiration));
                        } else {
                            remoteViews.setTextViewText(R.id.lblRenewDate, "");
                        }
                        Widget.setLoggedIn(MainActivity.this, appWidgetManager, 0, new ComponentName(MainActivity.this, Widget.class), remoteViews);

                        // Prompt the user for service
                        if (isLifelineCustomer(response.lifeline_status)) {
                            // Lifeline users with more than 3 days since their last activity are
                            // asked to confirm service: 4 days prompts, 3 does not. The prompt
                            // opens on every reply that meets this, including the one on each
                            // resume.
                            if (response.daysSinceLastActivity > 3) {
                                showServiceConfirmationDialog();
                            }
                        }

                        // Prompt the user for email address (validation)
                        if (response.email_verified_y_n != null && response.email_verified_y_n.equals("N")) {
                            // An N flag opens the email prompt. showEmailVerificationDialog limits
                            // that prompt to once every 24 hours.
                            showEmailVerificationDialog(componentEmailVerify);
                        }
                    } else {
                        // Error code 3000 signs the user out. 4000 shows the outdated-app dialog
                        // built from this response. Any other code shows the server's error
                        // message.
                        if (response.error_code.equals("3000")) {
                            logout();
                        } else if (response.error_code.equals("4000")) {
                            showAlertOutdatedApp(response, false);
                        } else {
                            showAlert(getString(R.string.dlg_error), response.error_message);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, error.toString());
                }
            }
        );

        queueAPICall(balanceRequestAPI);
    }

    private void showEmailVerificationDialog(BalanceResponse.Component componentEmailVerify)
    {
        // Counts whole hours since the last prompt. The stored date defaults to 24 hours ago, so a
        // user who was never prompted gets 24 and sees the dialog. A prompt cancelled 23.5 hours
        // ago gives 23 after integer division and stays hidden.
        int emailVerificationPrompt = (int)((new Date().getTime() - getPreferenceDate("emailVerifyLastNotification", new Date(new Date().getTime() - (long)86400 * 1000)).getTime()) / (1000 * 60 * 60));
        if (emailVerificationPrompt >= 24)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            final EditText txtEmailAddress = new EditText(MainActivity.this);
            // Without an email component the built-in strings are used. With one, its description
            // is the title and its display text is the message.
            if (componentEmailVerify == null) {
                builder.setTitle(R.string.dlg_email_verify);
                builder.setMessage(R.string.dlg_email_enter);
            }
            else
            {
                builder.setTitle(getLanguage(MainActivity.this) == "es" ? componentEmailVerify.descriptionSpanish : componentEmailVerify.description);
                builder.setMessage(getLanguage(MainActivity.this) == "es" ? componentEmailVerify.displayTextSpanish : componentEmailVerify.displayText);
            }
            builder.setView(txtEmailAddress);

            builder.setPositiveButton(R.string.dlg_button_ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    EmailVerifyRequest emailVerifyRequest = new EmailVerifyRequest();
                    SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    emailVerifyRequest.msisdn = sharedPreferences.getString("msisdn", "");
                    emailVerifyRequest.login_code = sharedPreferences.getString("login_code", "");
                    // The address is sent as typed, and the server decides whether it is valid. A
                    // success stores the prompt date, which holds the prompt back for 24 hours. A
                    // failure stores nothing, so the next balance reply may prompt again.
                    emailVerifyRequest.email = txtEmailAddress.getText().toString();

                    GsonRequest<EmailVerifyResponse> emailVerificationRequest = new GsonRequest<>(
                            getAPIUrl(MainActivity.this),
                            emailVerifyRequest,
                            EmailVerifyResponse.class,
                            null,
                            new Response.Listener<EmailVerifyResponse>() {
                                @Override
                                public void onResponse(EmailVerifyResponse response) {
                                    dismissProgressDialog();

                                    if (response.status.equals("success")) {
                                        setPreferenceDate("emailVerifyLastNotification", new Date());
                                    } else {
                                        showAlert(getString(R.string.dlg_error), response.error_message);
                                    }

                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissProgressDialog();
                            showAlert(getString(R.string.dlg_error), getString(R.string.dlg_unable_to_connect));
                        }
                    });
                    // The progress dialog opens before the request is queued, and both response
                    // paths close it.
                    showProgressDialog(getString(R.string.dlg_checking_email_address));
                    queueAPICall(emailVerificationRequest);
                }
            });

            builder.setNegativeButton(R.string.dlg_button_cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Cancel also stores the current time, so a declined prompt stays hidden for
                    // the next 24 hours.
                    setPreferenceDate("emailVerifyLastNotification", new Date());
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    /**
     * Copies the expiry under the lock, then splits the time left into whole days, hours within
     * the day and minutes within the hour. 90,061,000 ms left is 1 day, 1 hour, 1 minute and 1
     * second, and shows "1d, 1h, 1m". Nothing is drawn until a lifeline reply has set an expiry,
     * or while the home page is not bound.
     */
    private void setCountdownLabel() {
        Date expirationDate;
        synchronized (_expirationDateLock) {
            expirationDate = _expirationDate;
        }
        if (expirationDate == null) return;

        Date currentDate = Calendar.getInstance().getTime();
        long diff = expirationDate.getTime() - currentDate.getTime();
        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffDays = diff / (24 * 60 * 60 * 1000);

        if (_lblCountdownReload != null) {
            _lblCountdownReload.setText(String.format("%dd, %dh, %dm", diffDays, diffHours, diffMinutes));
        }
    }

    /**
     * Registered in onResume and removed in onPause, so the countdown updates only while the
     * screen is visible.
     */
    BroadcastReceiver _tickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0)
                setCountdownLabel();
        }
    };

    /**
     * OK logs the customer interaction with the server behind a progress dialog, and both response
     * paths close that dialog. The reply's content is not used. The dialog has only a positive
     * button, so closing it any other way sends nothing.
     */
    private void showServiceConfirmationDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(R.string.dlg_continueservice);
        builder.setPositiveButton(R.string.dlg_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                showProgressDialog("");

                LogCustomerInteractionRequest logCustomerInteractionRequest = new LogCustomerInteractionRequest();
                logCustomerInteractionRequest.msisdn = getPreference("msisdn");
                logCustomerInteractionRequest.login_code = getPreference("login_code");

                GsonRequest<LogCustomerInteractionResponse> logCustomerInteractionAPI = new GsonRequest<LogCustomerInteractionResponse>(
                        getAPIUrl(MainActivity.this),
                        logCustomerInteractionRequest,
                        LogCustomerInteractionResponse.class,
                        null,
                        new Response.Listener<LogCustomerInteractionResponse>() {
                            @Override
                            public void onResponse(LogCustomerInteractionResponse response) {
                                dismissProgressDialog();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                    }
                }
                );
                queueAPICall(logCustomerInteractionAPI);
            }
        });
        builder.show();
    }

    private void loadRewardedVideoAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _rewardedVideoAd.loadAd("ca-app-pub-3940256099942544/5224354917",
                        new AdRequest.Builder().build());
            }
        });
    }

    private void showRewardsAd() {
        if (_rewardedVideoAd.isLoaded()) {
            _rewardedVideoAd.show();
        } else {
            showProgressDialog("Loading...");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _rewardedVideoAd.loadAd("ca-app-pub-3940256099942544/5224354917",
                            new AdRequest.Builder().build());

                    if (_rewardedVideoAd.isLoaded()) {
                        dismissProgressDialog();
                        _rewardedVideoAd.show();
                    }
                    else
                    {
                        dismissProgressDialog();
                    }
                }
            });
        }
    }

    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedVideoAd();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Writes both coordinates under the same static lock that the balance requests read them
        // under, so a request never mixes coordinates from two fixes.
        synchronized(_locationLock) {
            _latitude = location.getLatitude();
            _longitude = location.getLongitude();
        }
    }

    /**
     * Waits for the first layout pass, when the measured width is known, sets the height to that
     * width, then removes the listener. Removing it matters: setLayoutParams starts another layout
     * pass, which would otherwise call back again.
     */
    private void setViewHeightToWidth(final View view) {
        // Make the view square once its width is known
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = view.getMeasuredWidth();
                view.setLayoutParams(layoutParams);
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void getNotice() {
        // A run posted before onPause finds the flag false and ends the chain here; the next
        // onResume starts a new one.
        if (!_isVisible) return;

        NoticeRequest noticeRequest = new NoticeRequest();
        noticeRequest.msisdn = getPreference("msisdn");
        noticeRequest.login_code = getPreference("login_code");
        // The language is read once when the request is made, so the notice texts follow the
        // language in effect at that moment.
        final String language = getLanguage(MainActivity.this);

        GsonRequest<NoticeResponse> noticeRequestAPI = new GsonRequest<>(
                getAPIUrl(MainActivity.this),
                noticeRequest,
                NoticeResponse.class,
                null,
                new Response.Listener<NoticeResponse>() {
                    @Override
                    public void onResponse(final NoticeResponse response) {
                        if (response.notice != null) {
                            // A notice without an interval is neither shown nor followed by
                            // another check. A notice with one schedules the next check before the
                            // dialog opens: "300" gives 300000 ms.
                            if (response.notice.interval_seconds == null) return;

                            // Check again after the interval given by the server
                            _customHandler.postDelayed(_noticeThread, Integer.valueOf(response.notice.interval_seconds).intValue() * 1000);

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(language.equals("es") ? response.notice.display_text_spanish : response.notice.display_text);
                            builder.setMessage(language.equals("es") ? response.notice.description_spanish : response.notice.description);
                            builder.setPositiveButton(R.string.dlg_button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // A notice can carry a link that opens contact selection. Any
                                    // other hyperlink is ignored, and the dialog just closes.
                                    if (response.notice.hyperlink != null && response.notice.hyperlink.equals("standupwireless://smscontacts")) {
                                        startActivity(new Intent(MainActivity.this, SelectContactsActivity.class));
                                        dialog.cancel();
                                    } else {
                                        dialog.cancel();
                                    }
                                }
                            });
                            builder.setNegativeButton(R.string.dlg_button_do_not_show_again, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    doNotShowNoticeAgain(response.notice.notice_id);
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        } else {
                            // No notice means checking again in 60 seconds. A network error posts
                            // nothing, which ends the chain until the next resume.
                            _customHandler.postDelayed(_noticeThread, 60000);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );

        queueAPICall(noticeRequestAPI);
    }

    /**
     * Reports the notice id for the do-not-show-again choice. The reply and any error are both
     * ignored.
     */
    private void doNotShowNoticeAgain(String noticeId) {
        NoticeDisplayRequest noticeDisplayRequest = new NoticeDisplayRequest();
        noticeDisplayRequest.msisdn = getPreference("msisdn");
        noticeDisplayRequest.login_code = getPreference("login_code");
        noticeDisplayRequest.notice_id = noticeId;

        GsonRequest<NoticeDisplayResponse> noticeDisplayRequestAPI = new GsonRequest<>(
                getAPIUrl(MainActivity.this),
                noticeDisplayRequest,
                NoticeDisplayResponse.class,
                null,
                new Response.Listener<NoticeDisplayResponse>() {
                    @Override
                    public void onResponse(final NoticeDisplayResponse response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );

        queueAPICall(noticeDisplayRequestAPI);
    }

    /**
     * Required by LocationListener; provider status changes are not acted on.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onRewarded(RewardItem reward) {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    /**
     * Builds pages by position in the order home, account, help, resources. When resources are
     * hidden the count drops to 3, which removes only the last page. Each builder inflates its
     * layout, binds views into activity fields, adds the view to the container and returns that
     * view as the page key.
     */
    public class CustomPagerAdapter extends PagerAdapter {
        private Context _context;

        public CustomPagerAdapter(Context context) {
            _context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            switch (position) {
                case 0:
                    return getViewHome(collection);

                case 1:
                    return getViewAccount(collection);

                case 2:
                    return getViewHelp(collection);

                case 3:
                    return getViewResources(collection);
            }
            // Fallback for a position outside 0 to 3. This view is never added to the container.
            return new View(_context);
        }

        /**
         * Picks the layout from the stored lifeline flag. Lifeline users get the 2x2 gauges and
         * the reload gauge without the device image; others get the 1x3 gauges with labels and the
         * device image. The flag is read only when the page is built, so a change takes effect the
         * next time the page is built.
         */
        private Object getViewHome(ViewGroup container) {
            LayoutInflater inflater = LayoutInflater.from(_context);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.tabbody_home, container, false);

            _layoutGraphs1x3 = layout.findViewById(R.id.layoutGraphs1x3);
            _layoutGraphLabels1x3 = layout.findViewById(R.id.layoutGraphLabels1x3);
            _layoutGraphs2x2 = layout.findViewById(R.id.layoutGraphs2x2);
            _imgDevice = layout.findViewById(R.id.imgDevice);

            if (getPreferenceBoolean("lifeline")) {
                _layoutGraphs1x3.setVisibility(View.GONE);
                _layoutGraphLabels1x3.setVisibility(View.GONE);
                _layoutGraphs2x2.setVisibility(View.VISIBLE);
                _imgDevice.setVisibility(View.GONE);
            } else {
                _layoutGraphs1x3.setVisibility(View.VISIBLE);
                _layoutGraphLabels1x3.setVisibility(View.VISIBLE);
                _layoutGraphs2x2.setVisibility(View.GONE);
                _imgDevice.setVisibility(View.VISIBLE);
            }

            // Each gauge container is made square after layout, with its height set to its width.
            setViewHeightToWidth(layout.findViewById(R.id.layoutGraphTalk1));
            setViewHeightToWidth(layout.findViewById(R.id.layoutGraphText1));
            setViewHeightToWidth(layout.findViewById(R.id.layoutGraphData1));
            setViewHeightToWidth(layout.findViewById(R.id.layoutGraphTalk2));
            setViewHeightToWidth(layout.findViewById(R.id.layoutGraphText2));
            setViewHeightToWidth(layout.findViewById(R.id.layoutGraphData2));
            setViewHeightToWidth(layout.findViewById(R.id.layoutGraphReload));

            _lblBalanceTalk1 = layout.findViewById(R.id.lblBalanceTalk1);
            _lblBalanceText1 = layout.findViewById(R.id.lblBalanceText1);
            _lblBalanceData1 = layout.findViewById(R.id.lblBalanceData1);
            _lblBalanceTalk2 = layout.findViewById(R.id.lblBalanceTalk2);
            _lblBalanceText2 = layout.findViewById(R.id.lblBalanceText2);
            _lblBalanceData2 = layout.findViewById(R.id.lblBalanceData2);

            _lblCountdownReload = layout.findViewById(R.id.lblCountdownReload);
            _lblData2 = layout.findViewById(R.id.lblData2);

            _lblReload = layout.findViewById(R.id.lblReload);

            _viewGraphTalk1 = layout.findViewById(R.id.viewGraphTalk1);
            _viewGraphText1 = layout.findViewById(R.id.viewGraphText1);
            _viewGraphData1 = layout.findViewById(R.id.viewGraphData1);
            _viewGraphTalk2 = layout.findViewById(R.id.viewGraphTalk2);
            _viewGraphText2 = layout.findViewById(R.id.viewGraphText2);
            _viewGraphData2 = layout.findViewById(R.id.viewGraphData2);
            _viewGraphReload = layout.findViewById(R.id.viewGraphReload);

            TextView lblDeviceName = layout.findViewById(R.id.lblDeviceName);
            lblDeviceName.setText(DeviceUtil.getDeviceDisplayName(MainActivity.this));

            _btnPromoCode = layout.findViewById(R.id.btnPromoCode);
            // The promo code flow sends the entered code. A success shows the server's message and
            // any named effect, closes that message after 5 seconds and refreshes the balance
            // after 30 seconds. A failure shows the error message, and a network error shows the
            // connection alert.
            _btnPromoCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logAction(MainActivity.this, "promocode");
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    final EditText txtPromoCode = new EditText(MainActivity.this);
                    builder.setTitle(R.string.dlg_promo_code);
                    builder.setMessage(R.string.dlg_enter_promo_code);
                    builder.setView(txtPromoCode);

                    builder.setPositiveButton(R.string.dlg_button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();

                            PromoCodeRequest promoCodeRequest = new PromoCodeRequest();
                            SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                            promoCodeRequest.msisdn = sharedPreferences.getString("msisdn", "");
                            promoCodeRequest.login_code = sharedPreferences.getString("login_code", "");
                            promoCodeRequest.promo_code = txtPromoCode.getText().toString();
                            GsonRequest<PromoCodeResponse> promoCodeResponseRequest = new GsonRequest<>(
                                    getAPIUrl(MainActivity.this),
                                    promoCodeRequest,
                                    PromoCodeResponse.class,
                                    null,
                                    new Response.Listener<PromoCodeResponse>() {
                                        @Override
                                        public void onResponse(PromoCodeResponse response) {
                                            dismissProgressDialog();
                                            if (response.status.equals("success")) {
                                                if (response.message != null && response.message.length() > 0) {
                                                    // _alertDialog keeps a reference to the message
                                                    // dialog so that the 5-second runnable can close it
                                                    // if it is still open.
                                                    _alertDialog = showAlert("", response.message);
                                                }
                                                // Apply effect
                                                if (response.effect != null) {
                                                    switch (response.effect) {
                                                        case "firework":
                                                            // The firework effect is a one-shot burst of 200
                                                            // particles, each living 4000 ms, sent out from the
                                                            // centre anchor view.
                                                            new ParticleSystem(MainActivity.this, 200, R.drawable.firework, 4000)
                                                                    .setSpeedRange(0.1f, 0.4f)
                                                                    .oneShot(findViewById(R.id.centerAnchor), 200);
                                                            break;
                                                    }
                                                }
                                                Runnable runnableDelayedUpdate = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        refreshBalance();
                                                    }
                                                };
                                                Runnable runnableDismissAlert = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (_alertDialog != null && _alertDialog.isShowing()) {
                                                            _alertDialog.dismiss();
                                                        }
                                                    }
                                                };
                                                Handler handler = new Handler();
                                                handler.postDelayed(runnableDelayedUpdate, 30000);
                                                handler.postDelayed(runnableDismissAlert, 5000);

                                            } else {
                                                showAlert(getString(R.string.dlg_error), response.error_message);
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            dismissProgressDialog();
                                            showAlert(getString(R.string.dlg_error), getString(R.string.dlg_unable_to_connect));
                                        }
                                    });
                            showProgressDialog(getString(R.string.dlg_checking_promo_code));
                            queueAPICall(promoCodeResponseRequest);
                        }
                    });

                    builder.setNegativeButton(R.string.dlg_button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                }
            });

            // Liberty builds swap the earn-minutes button for a top-up button. Balance replies
            // never change the top-up button's visibility.
            _btnEarnMinutes = layout.findViewById(R.id.btnEarnMinutes);
            _btnTopUp = layout.findViewById(R.id.btnTopUp);
            // Liberty hide
            if (!BuildUtil.isLiberty()) {
                _btnEarnMinutes.setVisibility(View.VISIBLE);
                _btnTopUp.setVisibility(View.GONE);
            }
            else
            {
                _btnEarnMinutes.setVisibility(View.GONE);
                _btnTopUp.setVisibility(View.VISIBLE);
            }
            // Shows the reward text from the last reply. Continue then opens the stored rewards
            // link in a browser, if a link has been stored.
            _btnEarnMinutes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logAction(MainActivity.this, "earnmins");
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(_rewardDialogText);
                    builder.setPositiveButton(R.string.dlg_button_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            String linkRewards = getPreference("rewardslink");
                            if (linkRewards != null) {
                                intent.setData(Uri.parse(linkRewards));
                                startActivity(intent);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.dlg_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });

            _btnTopUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, TopUpActivity.class);
                // Passes the data balance from the latest reply, or 0.0 if no reply has arrived.
                intent.putExtra("balance_data", _balanceData);
                startActivity(intent);
            }});

            _btnBuyPlan = layout.findViewById(R.id.btnBuyPlan);
            // Stays disabled until a buy-plan component supplies a URL.
            _btnBuyPlan.setEnabled(false);
            _btnBuyPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logAction(MainActivity.this, "buyplan");
                Intent intent = new Intent(MainActivity.this, BuyPlanActivity.class);
                intent.putExtra("extra_url_buyplan", _urlBuyPlan);
                startActivity(intent);
            }
            });

            _btnRecertify = layout.findViewById(R.id.btnRecertify);
            _btnRecertify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logAction(MainActivity.this, "recertify");
                    Intent intent = new Intent(MainActivity.this, RecertifyActivity.class);
                    startActivity(intent);
                }
            });

            // The lifeline-based visibility set here is replaced just below by the recorded one,
            // and the recorded one is what shows.
            if (getPreferenceBoolean("lifeline")) {
                _btnRecertify.setVisibility(View.VISIBLE);
            } else {
                _btnRecertify.setVisibility(View.GONE);
            }

            // Restores the visibility chosen by the last balance reply. Before the first reply
            // every flag is false, so these buttons are hidden.
            _btnPromoCode.setVisibility(_btnPromoCodeVisible ? View.VISIBLE : View.GONE);
            if (!BuildUtil.isLiberty()) {
                _btnEarnMinutes.setVisibility(_btnEarnMinutesVisible ? View.VISIBLE : View.GONE);
            }
            _btnBuyPlan.setVisibility(_btnBuyPlanVisible ? View.VISIBLE : View.GONE);
            _btnRecertify.setVisibility(_btnRecertifyVisible ? View.VISIBLE : View.GONE);

            TextView lblPhoneNumber = layout.findViewById(R.id.lblPhoneNumber);
            lblPhoneNumber.setText(formatPhoneNumber(getPreference("msisdn")));

            container.addView(layout);
            setViewHeightToWidth(_viewGraphReload);

            // Runs last, after every field the reply writes has been bound. It runs on each build
            // of this page, so a rebuilt home page starts a new request.
            refreshBalance();
            return layout;
        }

        /**
         * The plan list uses the shared _planAdapter, so it fills when refreshBalance reloads the
         * adapter, even if this page was built first.
         */
        private Object getViewAccount(ViewGroup container) {
            LayoutInflater inflater = LayoutInflater.from(_context);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.tabbody_account, container, false);
            SizedListView listViewPlans = layout.findViewById(R.id.listViewPlans);
            listViewPlans.setAdapter(_planAdapter);

            TextView lblDeviceName = layout.findViewById(R.id.lblDeviceName);
            lblDeviceName.setText(DeviceUtil.getDeviceDisplayName(MainActivity.this));

            TextView lblPhoneNumber = layout.findViewById(R.id.lblPhoneNumber);
            lblPhoneNumber.setText(formatPhoneNumber(getPreference("msisdn")));

            container.addView(layout);
            return layout;
        }

        /**
         * Binds the diagnostic views and draws them at once from the current fields, because
         * sensor callbacks that ran before this point found no views to update.
         */
        private Object getViewHelp(ViewGroup container) {
            LayoutInflater inflater = LayoutInflater.from(_context);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.tabbody_contact, container, false);

            _signalBar1 = layout.findViewById(R.id.signalBar1);
            _signalBar2 = layout.findViewById(R.id.signalBar2);
            _signalBar3 = layout.findViewById(R.id.signalBar3);
            _signalBar4 = layout.findViewById(R.id.signalBar4);
            _lblSignalLevelWarning = layout.findViewById(R.id.lblSignalLevelWarning);
            updateSignalStrengthDisplay();

            // Airplane mode status
            _lblAirplaneModeStatus = layout.findViewById(R.id.lblAirplaneModeStatus);
            _lblAirplaneModeWarning = layout.findViewById(R.id.lblAirplaneModeWarning);
            updateAirplaneModeDisplay();

            // Battery level
            _lblBatteryLevelValue = layout.findViewById(R.id.lblBatteryLevelValue);
            _lblBatteryLevelWarning = layout.findViewById(R.id.lblBatteryLevelWarning);
            updateBatteryLevelDisplay();

            // Only show support when Zendesk is configured
            if (getResources().getString(R.string.zendesk_url).length() > 0) {
                // Support tap: fetches the user's Zendesk requests. None opens a new request form,
                // any opens the request list, and an error falls back to the form. The progress
                // dialog closes on both paths.
                layout.findViewById(R.id.imgSupport).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logAction(MainActivity.this, "support");
                        final RequestProvider provider = Support.INSTANCE.provider().requestProvider();
                        showProgressDialog("");

                        provider.getAllRequests(new ZendeskCallback<List<Request>>() {
                            @Override
                            public void onSuccess(List<Request> requests) {
                                dismissProgressDialog();

                                if (requests.size() == 0) {
                                    RequestActivity
                                            .builder()
                                            .show(MainActivity.this);
                                } else {
                                    RequestListActivity
                                            .builder()
                                            .show(MainActivity.this);
                                }
                            }

                            @Override
                            public void onError(ErrorResponse errorResponse) {
                                dismissProgressDialog();
                                // Show default support form
                                RequestActivity
                                        .builder()
                                        .show(MainActivity.this);
                            }
                        });
                    }
                });
            }
            else
            {
                // Without a Zendesk URL the whole support block is hidden.
                layout.findViewById(R.id.layoutSupport).setVisibility(View.GONE);
            }
            layout.findViewById(R.id.imgEmail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logAction(MainActivity.this, "email");
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    // The address comes from the email-support component of the last reply. Before
                    // such a reply arrives, the mailto has no address.
                    intent.setData(Uri.parse("mailto:" + _emailSupport));
                    startActivity(intent);
                }
            });

            TextView lblHours = layout.findViewById(R.id.lblHours);
            // The hours text is read once, when the page is built, so a reply that arrives later
            // shows only after the page is built again.
            lblHours.setText(getResources().getString(R.string.lbl_phone_hours_available) + " " +  _hoursText + ".");
            layout.findViewById(R.id.imgCallNow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logAction(MainActivity.this, "call");
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call, so no call permission is needed.
                    intent.setData(Uri.parse(getString(R.string.number_support_dial)));
                    startActivity(intent);
                }
            });
            layout.findViewById(R.id.imgFAQ).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logAction(MainActivity.this, "faqs");
                    Intent intent = new Intent(MainActivity.this, FAQActivity.class);
                    startActivity(intent);
                }
            });

            container.addView(layout);
            return layout;
        }

        /**
         * Uses the shared _componentAdapter, which refreshBalance fills with the resource
         * components.
         */
        private Object getViewResources(ViewGroup container) {
            LayoutInflater inflater = LayoutInflater.from(_context);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.tabbody_resources, container, false);

            ListView listViewResources = layout.findViewById(R.id.listViewComponents);
            listViewResources.setAdapter(_componentAdapter);

            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Removes the view that instantiateItem returned as this page's key.
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            // The tab row follows this count because setupWithViewPager tied it to the adapter.
            return _showResources ? 4 : 3;
        }

        /**
         * Called from the balance reply. notifyDataSetChanged makes the pager and tab row recount,
         * and the stored preference sets the starting count for the next onCreate.
         */
        public void showResources(boolean showResources)
        {
            _showResources = showResources;
            notifyDataSetChanged();
            setPreferenceBoolean("resourcesVisible", showResources);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // These titles label the tabs that setupWithViewPager builds.
            switch (position) {
                case 0:
                    return getString(R.string.tab_home);

                case 1:
                    return getString(R.string.tab_account);

                case 2:
                    return getString(R.string.tab_help);

                case 3:
                    return getString(R.string.tab_resources);
            }

            return "";
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key is its own root view, so a key and its page view are the same
            // object.
            return view == object;
        }
    }

    /**
     * Each row shows a resource component's description and button text, in Spanish when the
     * language is es. A tap logs "component_" followed by the component id, then opens the
     * component's URL in a browser.
     */
    private class ComponentAdapter extends ArrayAdapter<BalanceResponse.Component> {
        public ComponentAdapter(Context context, List<BalanceResponse.Component> components) {
            super(context, 0, components);
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.listitem_component, parent, false);

            final BalanceResponse.Component component = getItem(position);

            TextView lblComponentDescription = view.findViewById(R.id.lblComponentDescription);
            lblComponentDescription.setText(getLanguage(MainActivity.this) == "es" ? component.descriptionSpanish : component.description);

            Button btnComponent = view.findViewById(R.id.btnComponent);
            btnComponent.setText(getLanguage(MainActivity.this) == "es" ? component.displayTextSpanish : component.displayText);
            btnComponent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logAction(MainActivity.this, "component_" + component.componentId);
                    Intent browserContent = new Intent(Intent.ACTION_VIEW);
                    browserContent.setData(Uri.parse(component.url));
                    startActivity(browserContent);
                }
            });

            return view;
         }
     }

    /**
     * Each row shows a plan name. When the plan's first balance has a validTo that parses, the row
     * also shows its description and a date such as "March 5, 02:30 PM", formatted in the device's
     * default zone. A parse failure leaves the detail label as the layout defines it.
     */
    private class PlanAdapter extends ArrayAdapter<BalanceResponse.PlanBalance> {
        public PlanAdapter(Context context, List<BalanceResponse.PlanBalance> plans) {
            super(context, 0, plans);
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.listitem_plan, parent, false);

            BalanceResponse.PlanBalance planBalance = getItem(position);

            TextView lblPlanName = view.findViewById(R.id.lblPlanName);
            lblPlanName.setText(planBalance.name);

            if (planBalance.balances != null && planBalance.balances.length > 0) {
                if (planBalance.balances[0].validTo != null) {
                    SimpleDateFormat dateFormatOut = new SimpleDateFormat("MMMM d, hh:mm aaa");
                    Date planExpirationDate = null;
                    try {
                        planExpirationDate = _dateFormatIn.parse(planBalance.balances[0].validTo.replace(DATE_NULL, ""));
                        TextView lblPlanDetails = view.findViewById(R.id.lblPlanDetail);
                        lblPlanDetails.setText(
                                (getLanguage(MainActivity.this) == "es" ? planBalance.balances[0].validToDescSpanish : planBalance.balances[0].validToDesc)
                                        + " " + dateFormatOut.format(planExpirationDate)
                        );
                    } catch (ParseException e) {

                    }
                }
            }

            return view;
        }
    }

}
