/*
 * Shows a driver the active taxi orders near them as a list that is polled from the server every
 * five seconds, and lets the driver act on any order. onCreate wires up the toolbar controls, the
 * list and location updates. A Handler-driven Runnable calls getOrders, whose callback replaces
 * the shared list field; OrderListAdapter reads that field directly, so the callback only has to
 * notify the adapter. Location fixes update the latitude and longitude fields, are stored in
 * preferences and, through LocationSaver, are sent to the server; the first save that completes
 * triggers an extra refresh. Tapping a row opens the dialog built by buildAlertMessage. The filter
 * dialog edits the driver's rating and cancel limits, which are kept both in a DriverFilter record
 * and in preferences that every poll reads.
 */
package com.parse.mobitaxi;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.MTCallback;
import com.parse.mobitaxi.entity.AppSettings;
import com.parse.mobitaxi.entity.DriverFilter;
import com.parse.mobitaxi.entity.OrderBid;
import com.parse.mobitaxi.entity.ParseTaxiOrder;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.UserLocation;
import com.parse.mobitaxi.service.GpsService;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers as the navigation drawer's interaction listener so that drawerFragment.setUp can be
 * given this activity; onFragmentInteraction has an empty body here.
 */
public class OrdersActivity extends AppCompatActivity implements
        NavigationDrawerFragment.OnFragmentInteractionListener {

    /**
     * Posts refresh on the main thread. refresh reposts itself 5000 ms after each run, so polling
     * continues until onPause removes it.
     */
    private Handler handler;
    private Runnable refresh;

    SharedPreferences preferences;
    /**
     * Orders from the last successful poll, shared with OrderListAdapter, which reads this field
     * instead of its own ArrayAdapter storage. getOrders sets it to null when the reply does not
     * parse into a list, and getCount treats null as zero rows.
     */
    private List<TaxiOrder> list;
    /**
     * Server-side filter record for this driver. It is cached once it has been loaded or created,
     * so later saves skip the lookup by user id.
     */
    private DriverFilter driverFilter;
    ListView orderListView;
    private TextView emptyListTextView;

    private ToggleButton changeToMapToggleButton;
    private ImageView filterUserImageView;
    private TextView ordersCountTextView;
    private EditText userFilterRatingEditText;
    /**
     * Reloaded from preferences on every poll; -1 means no limit has ever been stored on this
     * device.
     */
    private double userFilterRating;
    private EditText userFilterCancelsEditText;
    private int userFilterCancels;

    private OrderListAdapter listAdapter;

    private UserLocation userLocation;

    private String userId;
    private double latitude;
    private double longitude;
    /**
     * When true, the order query asks the server to take price into account. It is persisted under
     * the considerPrice preference and restored in onCreate.
     */
    private boolean considerPrice = false;
    /**
     * Set by the first back press and cleared again 2000 ms later; see onBackPressed.
     */
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * Search radius sent with every order query.
     */
    private int radiusInKm = 25;
    /**
     * Becomes true after the first LocationSaver completes, so only that first completion triggers
     * an immediate extra poll.
     */
    private boolean firstUpdate = false;
    /**
     * Slide animation bundle reused whenever the order map is opened from the action dialog.
     */
    private Bundle bndlAnimation;

    private Toolbar toolbar;
    private Button changeToMapButton;
    private Button filterUserButton;
    private Switch filterSwitch;

    /**
     * Localized empty-list text fetched from AppSettings. It stays null until a fetch succeeds, so
     * each empty poll retries the fetch until one succeeds; after that the cached text is reused.
     */
    private String orderListEmpty = null;

    /**
     * Bid being edited in the price dialog. The bid lookup sets it asynchronously, and the OK
     * button refuses to save until it belongs to the order the dialog was opened for.
     */
    private OrderBid orderBid;
    /**
     * Price shown in the offer dialog. It starts at the order's price, is replaced by the driver's
     * earlier bid if one is found, and is moved by the up and down buttons.
     */
    private int orderBidPrice = 0;

    /**
     * Wait dialog shown in onCreate and cancelled by the first getOrders callback, whether that
     * call succeeded or failed.
     */
    private ProgressDialog dialog;

    private Tracker mTracker;

    /**
     * Registered with both location providers in onCreate and unregistered in onDestroy.
     */
    private LocationListener userLocationListener;

    /**
     * Reports the screen to analytics and restarts polling. The Runnable is created only if it is
     * missing, and post runs it at once, so coming back to this screen refreshes the list without
     * waiting five seconds.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobiTaxiUtil.sendActivityToGA(mTracker, getLocalClassName());

        if (handler == null) {
            handler = new Handler();
        }
        if (refresh == null) {
            refresh = new Runnable() {
                public void run() {
                    getOrders(considerPrice);
                    handler.postDelayed(this, 5000);
                }
            };
        }
        handler.post(refresh);
    }

    /**
     * Stops polling while the screen is hidden. removeCallbacks drops every pending post of
     * refresh, which ends the self-reposting chain.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null && refresh != null) {
            handler.removeCallbacks(refresh);
        }
    }

    /**
     * Unregisters the listener requested in onCreate, so location fixes stop reaching an activity
     * that is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(userLocationListener);
    }

    /**
     * Sets the screen up in this order: the GPS service, the update prompt, the toolbar, the wait
     * dialog and first poll, the drawer, the saved position, the toolbar controls, the list and
     * adapter, the price switch, and finally the location updates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);

        // Checks first and starts GpsService only when the helper reports that it is not running.
        if (!MobiTaxiUtil.isServiceRunning(GpsService.class, this)) {
            Intent serviceIntent = new Intent(this, GpsService.class);
            startService(serviceIntent);
        }

        // Shows the update prompt when another part of the app has set the flag. It then clears
        // the flag and records the current time in milliseconds as the last update check, so the
        // prompt appears once per flag.
        if (MobiTaxiUtil.getBooleanPreference(this, "SUGGEST_UPDATE", false)) {
            MobiTaxiUtil.showUpdateDialog(this);
            MobiTaxiUtil.setBooleanPreference(this, "SUGGEST_UPDATE", false);
            MobiTaxiUtil.setLongPreference(this, "LAST_UPDATE_CHECK", new Date().getTime());
        }
        //Google Ads tracking
        AdWordsConversionReporter.reportWithConversionId(this.getApplicationContext(),
                "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", "1.00", false);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        bndlAnimation =
                ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation_left, R.anim.animation_left2).toBundle();

        // Obtain the shared Tracker instance.
        ParseApplication application = (ParseApplication) getApplication();
        mTracker = application.getDefaultTracker();

        //keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The search radius is fixed at 25 km on every create.
        radiusInKm = 25;

        ordersCountTextView = (TextView) toolbar.findViewById(R.id.ordersCountTextView);
        emptyListTextView = (TextView) findViewById(R.id.emptyListTextView);

        // Blocks the screen until the first poll answers.
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.please_wait));
        dialog.show();

        // The first poll is posted immediately, before the drawer, the stored location and the
        // adapter are set up further down. It therefore uses whatever position the fields hold
        // when the poll runs on the main thread.
        handler = new Handler();
        refresh = new Runnable() {
            public void run() {
                getOrders(considerPrice);
                handler.postDelayed(this, 5000);
            }
        };
        handler.post(refresh);

        // If the first poll still has not answered after 3000 ms, a second line about loading data
        // is added to the wait message. If the dialog was already cancelled, nothing changes.
        final Handler dialogTextHandler = new Handler();
        Runnable dialogTextChanger = new Runnable()
        {
            public void run()
            {
                if (dialog.isShowing()) {
                    dialog.setMessage(getString(R.string.please_wait) + "\n" + getString(R.string.loading_data));
                }
            }
        };
        dialogTextHandler.postDelayed(dialogTextChanger, 3000);

        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setUp(this, R.id.fragment_navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);

        // Kept as a string and parsed to an int each time it is sent to the server.
        userId = MobiTaxiUtil.getUserId(this);

        // Starts from the last position the location listener stored; the fixed defaults apply
        // only when no fix has ever been saved on this device.
        latitude = Double.parseDouble(MobiTaxiUtil.getStringPreference(
                this, "userLatitude", String.valueOf(43.244983)));
        longitude = Double.parseDouble(MobiTaxiUtil.getStringPreference(
                this, "userLongitude", String.valueOf(76.940747)));

        // Toggle between list and map views; this screen is the list side.
        changeToMapToggleButton = (ToggleButton) toolbar.findViewById(R.id.changeToMapButton);
        changeToMapToggleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_orders));

        // Unchecking switches to the map view. The current position is passed along, MAP_MODE is
        // stored as the preferred order mode, and this activity finishes so the list screen is not
        // left underneath.
        changeToMapToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    changeToMapToggleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_orders_map));
                    Intent intent = new Intent(OrdersActivity.this, NearbyOrdersActivity.class);
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);

                    MobiTaxiUtil.setStringPreference(OrdersActivity.this, "ORDER_MODE", "MAP_MODE");
                    startActivity(intent);
                    finish();
                }
            }
        });


        /* GET DRIVER FILTER */
        filterUserImageView = (ImageView) toolbar.findViewById(R.id.filterUserButton);
        // Builds a new filter dialog on each tap. Its edit texts are stored in fields so that
        // DriverFilterLoader can fill them in when the background load returns.
        filterUserImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog filterDialog = new Dialog(OrdersActivity.this);
                filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                filterDialog.setContentView(R.layout.filter_user_layout);

                userFilterRatingEditText = (EditText) filterDialog.findViewById(R.id.userFilterRatingEditText);
                userFilterCancelsEditText = (EditText) filterDialog.findViewById(R.id.userFilterCancelsEditText);

                Button filterSaveButton = (Button) filterDialog.findViewById(R.id.filterSaveButton);
                Button filterResetButton = (Button) filterDialog.findViewById(R.id.filterResetButton);

                // This dialog switch shadows the toolbar switch field. It starts from
                // considerPrice, its change listener is empty, and its state is read only when
                // Save is pressed.
                Switch filterSwitch = (Switch) filterDialog.findViewById(R.id.filterSwitch);
                filterSwitch.setChecked(considerPrice);
                filterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    }
                });

                // When both stored limits are -1 there is no local copy, so DriverFilterLoader
                // fetches them from the server. Otherwise the stored values fill the fields
                // directly; for example, 4.5 and 3 display as "4.5" and "3".
                userFilterRating =
                        Double.parseDouble(MobiTaxiUtil.getStringPreference(OrdersActivity.this,"userFilterRating", String.valueOf(-1)));
                userFilterCancels =
                        Integer.parseInt(MobiTaxiUtil.getStringPreference(OrdersActivity.this,"userFilterCancels", String.valueOf(-1)));

                if (userFilterRating == -1 && userFilterCancels == -1) {
                    new DriverFilterLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    userFilterRatingEditText.setText(userFilterRating + "");
                    userFilterCancelsEditText.setText(userFilterCancels + "");
                }

                filterSaveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Blank or unparsable input falls back to 0. For example, typing "abc" as
                        // the rating saves a minimum rating of 0.0.
                        String rating = userFilterRatingEditText.getText().toString();
                        double ratingValue = 0;
                        if (rating != null && !rating.equals("")) {
                            try {
                                ratingValue = Double.parseDouble(rating);
                            }
                            catch (Exception e) {}
                        }
                        final double rv = ratingValue;

                        String cancels = userFilterCancelsEditText.getText().toString();
                        int cancelsValue = 0;
                        if (cancels != null && !cancels.equals("")) {
                            try {
                                cancelsValue = Integer.parseInt(cancels);
                            }
                            catch (Exception e) {}
                        }
                        final int cv = cancelsValue;

                        // With no cached filter, the server is searched by user id and the last
                        // match is taken; if there is none, a new record with public read and
                        // write access is created for this user. In both cases the limits are set
                        // and saved, and the preferences change only after the save succeeds.
                        if (driverFilter == null) {
                            ParseQuery<DriverFilter> query = DriverFilter.getQuery();
                            query.whereEqualTo("userId", Integer.parseInt(userId));
                            query.findInBackground(new FindCallback<DriverFilter>() {
                                @Override
                                public void done(List<DriverFilter> list, ParseException e) {
                                    if (e == null) {
                                        if (list != null && list.size() > 0) {
                                            driverFilter = list.get(list.size() - 1);
                                        }
                                        else {
                                            driverFilter = new DriverFilter();
                                            driverFilter.setUserId(Integer.parseInt(userId));

                                            ParseACL acl = new ParseACL();
                                            acl.setPublicReadAccess(true);
                                            acl.setPublicWriteAccess(true);
                                            driverFilter.setACL(acl);
                                        }

                                        driverFilter.setMinRating(rv);
                                        driverFilter.setMaxCancel(cv);
                                        driverFilter.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    MobiTaxiUtil.setStringPreference(OrdersActivity.this, "userFilterRating", String.valueOf(rv));
                                                    MobiTaxiUtil.setStringPreference(OrdersActivity.this, "userFilterCancels", String.valueOf(cv));
                                                }
                                            }
                                        });
                                    }
                                    else {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        else {
                            // A cached filter is updated and saved directly. Preferences are
                            // written in the save callback, so a failed save leaves the local
                            // limits unchanged.
                            driverFilter.setMinRating(rv);
                            driverFilter.setMaxCancel(cv);
                            driverFilter.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        MobiTaxiUtil.setStringPreference(OrdersActivity.this, "userFilterRating", String.valueOf(rv));
                                        MobiTaxiUtil.setStringPreference(OrdersActivity.this, "userFilterCancels", String.valueOf(cv));
                                    }
                                }
                            });
                        }

                        // The price choice is taken from the dialog switch, stored, and an
                        // immediate poll runs. That poll reads the limit preferences, which the
                        // save callbacks update only after the server confirms, so new limits may
                        // take effect from a later poll.
                        considerPrice = filterSwitch.isChecked();
                        MobiTaxiUtil.setBooleanPreference(OrdersActivity.this,"considerPrice",considerPrice);
                        getOrders(considerPrice);
                        filterDialog.cancel();
                    }
                });

                // Reset follows the same lookup-or-create path as Save but writes 0 for both
                // limits, then stores "0" in both preferences after the save succeeds. The dialog
                // closes at once without waiting for the server.
                filterResetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (driverFilter == null) {
                            ParseQuery<DriverFilter> query = DriverFilter.getQuery();
                            query.whereEqualTo("userId", Integer.parseInt(userId));
                            query.findInBackground(new FindCallback<DriverFilter>() {
                                @Override
                                public void done(List<DriverFilter> list, ParseException e) {
                                    if (e == null) {
                                        if (list != null && list.size() > 0) {
                                            driverFilter = list.get(list.size() - 1);
                                        }
                                        else {
                                            driverFilter = new DriverFilter();
                                            driverFilter.setUserId(Integer.parseInt(userId));

                                            ParseACL acl = new ParseACL();
                                            acl.setPublicReadAccess(true);
                                            acl.setPublicWriteAccess(true);
                                            driverFilter.setACL(acl);
                                        }

                                        driverFilter.setMinRating(0);
                                        driverFilter.setMaxCancel(0);
                                        driverFilter.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    MobiTaxiUtil.setStringPreference(OrdersActivity.this, "userFilterRating", "0");
                                                    MobiTaxiUtil.setStringPreference(OrdersActivity.this, "userFilterCancels", "0");
                                                }
                                            }
                                        });
                                    }
                                    else {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            driverFilter.setMinRating(0);
                            driverFilter.setMaxCancel(0);
                            driverFilter.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        MobiTaxiUtil.setStringPreference(OrdersActivity.this, "userFilterRating", "0");
                                        MobiTaxiUtil.setStringPreference(OrdersActivity.this, "userFilterCancels", "0");
                                    }
                                }
                            });
                        }
                        filterDialog.cancel();
                    }
                });

                filterDialog.show();
            }
        });

        /* FILTER BY PRICE */
        filterSwitch = (Switch) toolbar.findViewById(R.id.filterSwitch);

        /* MAIN TABLE - ORDER LIST */
        orderListView = (ListView) findViewById(R.id.ordersListView);
        // Order ids, user id, station id and contact details are read back from the hidden
        // TextViews that getView fills; position indexes list to get the full order object.
        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                int orderId = Integer.parseInt(
                        ((TextView) view.findViewById(R.id.orderIdHiddenTextView)).getText().toString());
                Integer orderUserId = Integer.parseInt(
                        ((TextView) view.findViewById(R.id.orderUserIdHiddenTextView)).getText().toString());
                String orderStationId = ((TextView) view.findViewById(R.id.orderStationIdHiddenTextView)).getText().toString();
                String phone = ((TextView) view.findViewById(R.id.orderStationPassPhoneHiddenTextView)).getText().toString();
                String contactName = ((TextView) view.findViewById(R.id.orderStationPassNameHiddenTextView)).getText().toString();

                buildAlertMessage(orderId, orderUserId, orderStationId, phone, contactName, position);
            }
        });

        // The adapter constructor assigns this empty list to the list field. Rows therefore stay
        // empty until the first poll callback replaces it.
        listAdapter = new OrderListAdapter(getApplicationContext(), new ArrayList<TaxiOrder>());
        orderListView.setAdapter(listAdapter);

        /* FILTER PRICE SWITCH */
        considerPrice = MobiTaxiUtil.getBooleanPreference(this, "considerPrice",false);

        // Toolbar price switch, restored from preferences. Toggling it persists the choice and
        // polls straight away instead of waiting for the next five-second tick.
        filterSwitch = (Switch) toolbar.findViewById(R.id.filterSwitch);
        filterSwitch.setChecked(considerPrice);
        filterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                considerPrice = isChecked;
                MobiTaxiUtil.setBooleanPreference(OrdersActivity.this,"considerPrice",considerPrice);
                getOrders(considerPrice);
            }
        });

        // Zero minimum time and distance request every available fix. Both the network provider
        // and GPS feed the same listener, so whichever reports last sets the position.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        userLocationListener = new UserLocationListener();
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, userLocationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, userLocationListener);
    }

    /* GET LIST OF ACTIVE ORDERS */
    private void getOrders(boolean considerPrice) {

        // The limits are read from preferences on every poll, so a filter save or a
        // DriverFilterLoader result shapes the next request; -1 is sent when no local value
        // exists.
        userFilterRating = Double.parseDouble(MobiTaxiUtil.getStringPreference(OrdersActivity.this, "userFilterRating", "-1"));
        userFilterCancels = Integer.parseInt(MobiTaxiUtil.getStringPreference(OrdersActivity.this, "userFilterCancels", "-1"));

        // Flags that say whether the driver has set car options and tariffs; they are passed
        // through to the server query unchanged.
        boolean carOptionValuesSet = MobiTaxiUtil.getBooleanPreference(OrdersActivity.this, "carOptionValuesSet", false);
        boolean driverTariffValuesSet = MobiTaxiUtil.getBooleanPreference(OrdersActivity.this, "driverTariffValuesSet", false);

        // Request built from the driver id, the price flag, the current position, the radius and
        // the filter values. The reply comes back as a JSON string rather than as Parse objects.
        TaxiOrder.getFilteredOrdersInBackground(Integer.parseInt(userId), considerPrice, latitude, longitude, radiusInKm,
                userFilterRating, userFilterCancels, carOptionValuesSet, driverTariffValuesSet, new FindMTCallback<TaxiOrder>() {
                    @Override
                    public void done(String result, Exception e) {
                        if (e == null) {
                            // The JSON becomes an array-backed list that replaces list. Because
                            // the adapter reads list directly, notifying it is enough to redraw;
                            // three orders, for example, show "(3)" in the toolbar.
                            list = MobiTaxiUtil.stringToArray(result, TaxiOrder[].class);
                            boolean empty = false;
                            if (list != null) {
                                listAdapter.updateOrderList();
                                if (list.size() > 0) {
                                    ordersCountTextView.setVisibility(View.VISIBLE);
                                    ordersCountTextView.setText("(" + list.size() + ")");
                                }
                                else {
                                    ordersCountTextView.setVisibility(View.GONE);
                                    empty = true;
                                }
                            }
                            else {
                                // No list could be built. getCount returns 0 for a null list, so
                                // clearing and notifying empties the view.
                                listAdapter.clear();
                                listAdapter.notifyDataSetChanged();
                                empty = true;
                            }

                            if (empty) {
                                // The lookup key combines a fixed prefix with the upper-cased
                                // language code, for example EMPTY_ORDER_LIST_EN for an English
                                // locale. The first matching record's value is shown and cached in
                                // orderListEmpty.
                                if (orderListEmpty == null) {
                                    Locale currentLocale = getResources().getConfiguration().locale;
                                    String lang = currentLocale.getLanguage();

                                    ParseQuery<AppSettings> query = ParseQuery.getQuery(AppSettings.class);
                                    query.whereEqualTo("name", "EMPTY_ORDER_LIST_" + lang.toUpperCase());
                                    query.findInBackground(new FindCallback<AppSettings>() {
                                        @Override
                                        public void done(List<AppSettings> list, ParseException e) {
                                            if (e == null && list != null && list.size() > 0) {
                                                AppSettings app = list.get(0);
                                                orderListEmpty = app.getValue();
                                                if (emptyListTextView != null) {
                                                    emptyListTextView.setVisibility(View.VISIBLE);
                                                    emptyListTextView.setText(orderListEmpty);
                                                }
                                            }
                                        }
                                    });
                                }
                                else {
                                    emptyListTextView.setVisibility(View.VISIBLE);
                                    emptyListTextView.setText(orderListEmpty);
                                }
                            }
                            else {
                                emptyListTextView.setVisibility(View.GONE);
                            }
                        }
                        // Runs on success and on error alike, so a failed first poll still
                        // releases the wait dialog.
                        if (dialog.isShowing()) dialog.cancel();
                    }
                });
    }

    /**
     * The first press sets a flag and shows a hint. A second press within 2000 ms opens the rate
     * dialog. super.onBackPressed is never called, so back does not finish this activity here.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            MobiTaxiUtil.showRateDialog(this);
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.click_back_again), Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Builds the action dialog for one order. The order object comes from list at the tapped
     * position, while the ids and contact fields come from the row's hidden views.
     */
    private void buildAlertMessage(final int orderId,
                                   final int orderUserId,
                                   final String orderStationId,
                                   final String phone,
                                   final String contactName,
                                   final int position) {

        final Dialog dialogBox = new Dialog(this);
        dialogBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogBox.setContentView(R.layout.order_dialog_box_layout);

        final Button orderShowMapButton = (Button) dialogBox.findViewById(R.id.orderShowMapButton);
        Button orderTakeButton = (Button) dialogBox.findViewById(R.id.orderTakeButton);
        Button orderPassengerInfoButton = (Button) dialogBox.findViewById(R.id.orderPassengerInfoButton);
        Button orderOfferPriceButton = (Button) dialogBox.findViewById(R.id.orderOfferPriceButton);
        final Button orderDialogCancelButton = (Button) dialogBox.findViewById(R.id.orderDialogCancelButton);

        // Captured once, so all four buttons act on the order as it was when the dialog opened,
        // even if a later poll replaces list.
        final TaxiOrder order = list.get(position);

        orderShowMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double fromLatitude = order.getFromLatitude();
                double fromLongitude = order.getFromLongitude();
                double toLatitude = order.getDestLatitude();
                double toLongitude = order.getDestLongitude();

                // Both coordinates equal to 0 at either end count as a missing point. For example,
                // a pickup at 0,0 with a real destination still fails: the button is disabled and
                // a toast explains why.
                if ((fromLatitude == 0d && fromLongitude == 0d) || (toLatitude == 0d && toLongitude == 0d)) {
                    orderShowMapButton.setEnabled(false);
                    Toast.makeText(OrdersActivity.this,
                            getString(R.string.could_not_show_order_on_map),
                            Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(OrdersActivity.this, OrderMapActivity.class);

                    intent.putExtra("orderId", orderId);
                    intent.putExtra("from", order.getFromAddress());
                    intent.putExtra("fromComment", "");
                    intent.putExtra("to", order.getDestAddress());
                    intent.putExtra("toComment", "");
                    intent.putExtra("price", order.getPrice());
                    intent.putExtra("points", order.getPoints());
                    intent.putExtra("priceInCash", order.getPriceInCash());
                    intent.putExtra("fromLongitude", fromLongitude);
                    intent.putExtra("fromLatitude", fromLatitude);
                    intent.putExtra("toLongitude", toLongitude);
                    intent.putExtra("toLatitude", toLatitude);
                    intent.putExtra("time", order.getTime());
                    intent.putExtra("activity", "ALL_ORDERS");

                    startActivity(intent, bndlAnimation);
                }
                dialogBox.cancel();
            }
        });

        orderTakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only orders whose status is ORDER_ACTIVE can be taken; any other status just
                // shows a toast.
                if (order.getStatus().equals("ORDER_ACTIVE")) {
                    MobiTaxiUtil.takeOrder(OrdersActivity.this, orderId, Integer.parseInt(userId), new MTCallback() {
                        @Override
                        public void done(Map map, Exception e) {
                            // A null map means the order was taken, and the driver's orders screen
                            // opens with the slide animation.
                            if (map == null) {
                                Bundle bndlAnimation =
                                        ActivityOptions.makeCustomAnimation(getApplicationContext(),
                                                R.anim.animation_left, R.anim.animation_left2
                                        ).toBundle();

                                startActivity(new Intent(OrdersActivity.this, DriverOrdersActivity2.class), bndlAnimation);
                            }
                            else {
                                // the result holds string resource names of the reasons
                                List<String> l = (List<String>) map.get("result");
                                // Each code is looked up by name among the string resources and
                                // numbered from 1. Two codes, for example, produce "1) first. \n2)
                                // second. \n" in one long toast.
                                String message = "";
                                int index = 1;
                                for (String msgCode : l) {
                                    int resourceId = getResources().getIdentifier(msgCode, "string",
                                            getApplicationContext().getPackageName());
                                    message += index + ") " + getString(resourceId) + ". \n";
                                    ++index;
                                }

                                Toast.makeText(OrdersActivity.this, message, Toast.LENGTH_LONG).show();
                            }

                        }
                    });
                }
                else {
                    Toast.makeText(OrdersActivity.this, getString(R.string.order_not_active), Toast.LENGTH_LONG).show();
                }
                dialogBox.cancel();
            }
        });

        orderPassengerInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Station orders open the station passenger screen with the contact phone and
                // name. Other orders open the passenger's profile by user id. Both ask for the
                // phone number to be hidden.
                if (orderStationId != null && !orderStationId.equals("")) {
                    Intent intent = new Intent(OrdersActivity.this, StationPassengerInfoActivity.class);
                    intent.putExtra("orderId", orderId);
                    intent.putExtra("phone", phone);
                    intent.putExtra("contactName", contactName);
                    intent.putExtra("phoneNumberVisibility", "HIDE_PHONE_NUMBER");
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(OrdersActivity.this, PassengerProfileActivity.class);
                    intent.putExtra("userId", orderUserId);
                    intent.putExtra("phoneNumberVisibility", "HIDE_PHONE_NUMBER");
                    startActivity(intent);
                }

                dialogBox.cancel();
            }
        });

        // Opens the price-offer dialog. The step comes from the BID_STEP preference, defaulting to
        // 50, and the price starts at the order price.
        orderOfferPriceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog priceDialog = new Dialog(OrdersActivity.this);
                priceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                priceDialog.setContentView(R.layout.price_offer_dialog_box_layout);

                final ImageView priceUpButton = (ImageView) priceDialog.findViewById(R.id.priceUpButton);
                final ImageView priceDownButton = (ImageView) priceDialog.findViewById(R.id.priceDownButton);

                final EditText driverBidStepEditText = (EditText) priceDialog.findViewById(R.id.driverBidStepEditText);
                Button okButton = (Button) priceDialog.findViewById(R.id.okButton);
                final TextView priceOfferTextView = (TextView) priceDialog.findViewById(R.id.priceOfferTextView);

                int bidStep = MobiTaxiUtil.getIntPreference(OrdersActivity.this, "BID_STEP", 50);
                driverBidStepEditText.setText(String.valueOf(bidStep));

                orderBidPrice = order.getPrice();
                priceOfferTextView.setText(String.valueOf(orderBidPrice));

                // Looks for this driver's existing bid on this order. If one is found, its price
                // replaces the shown price. If none is found or the lookup fails, a new bid for
                // this order and user is prepared so that OK can save it.
                OrderBid.findByQueryInBackground("where o.orderId = " + orderId + " and o.userId = " +
                        Integer.parseInt(userId), new FindMTCallback<OrderBid>() {
                    @Override
                    public void done(String json, Exception e) {
                        if (e == null) {
                            List<OrderBid> bidList = MobiTaxiUtil.stringToArray(json, OrderBid[].class);

                            if (bidList != null && bidList.size() > 0) {
                                orderBid = bidList.get(0);
                                orderBidPrice = orderBid.getPrice();
                                priceOfferTextView.setText(String.valueOf(orderBid.getPrice()));
                            }
                            else {
                                orderBid = new OrderBid();
                                orderBid.setOrderId(orderId);
                                orderBid.setUserId(Integer.parseInt(userId));
                            }
                        }
                        else {
                            orderBid = new OrderBid();
                            orderBid.setOrderId(orderId);
                            orderBid.setUserId(Integer.parseInt(userId));
                        }
                    }
                });

                // Reads the step from the field, treating blank as 0, and applies it only if the
                // result stays above 0. For example, 500 with a step of 50 becomes 550.
                priceUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String bstext = driverBidStepEditText.getText().toString();
                        int bs = 0;
                        if (bstext != null && bstext.trim().length() != 0) {
                            bs = Integer.parseInt(driverBidStepEditText.getText().toString());
                        }

                        if (orderBidPrice + bs > 0) {
                            orderBidPrice = orderBidPrice + bs;
                            priceOfferTextView.setText(String.valueOf(orderBidPrice));
                        }
                    }
                });

                // Lowers the price by the step only while the result stays above 0. For example,
                // 50 with a step of 50 would give 0, so the price stays at 50.
                priceDownButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String bstext = driverBidStepEditText.getText().toString();
                        int bs = 0;
                        if (bstext != null && bstext.trim().length() != 0) {
                            bs = Integer.parseInt(driverBidStepEditText.getText().toString());
                        }

                        if (orderBidPrice - bs > 0) {
                            orderBidPrice = orderBidPrice - bs;
                            priceOfferTextView.setText(String.valueOf(orderBidPrice));
                        }
                    }
                });

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // waits for this order's bid from the lookup above
                        if (orderBid == null || orderBid.getOrderId() != orderId) return;
                        // The step typed here is remembered for the next dialog; a blank field
                        // stores 50.
                        String stepBid = driverBidStepEditText.getText().toString();
                        int bid;
                        if (!stepBid.equals("")) {
                            bid = Integer.parseInt(stepBid);
                        }
                        else {
                            bid = 50;
                        }

                        MobiTaxiUtil.setIntPreference(OrdersActivity.this, "BID_STEP", bid);

                        // Saves the chosen price on the bid record in the background; the dialog
                        // closes without waiting for the result.
                        orderBid.setPrice(orderBidPrice);
                        orderBid.saveInBackground();

                        priceDialog.cancel();
                    }
                });

                // The action dialog closes once the price dialog opens.
                priceDialog.show();
                dialogBox.cancel();
            }
        });


        // Only a non-null, true pointsPay hides Take, leaving the offer button. A null or false
        // value hides the offer button instead, so the order can be taken directly.
        if (order.getPointsPay() != null && (order.getPointsPay() == null || order.getPointsPay())) {
            orderTakeButton.setVisibility(View.GONE);
        } else {
            orderOfferPriceButton.setVisibility(View.GONE);
        }

        // Station orders never show the passenger info button.
        if (orderStationId != null && !orderStationId.equals(""))
            orderPassengerInfoButton.setVisibility(View.GONE);

        orderDialogCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogBox.cancel();
            }
        });

        dialogBox.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() == R.id.action_share) {
            // Share is handled here, then the item is still passed to the superclass.
            MobiTaxiUtil.share(this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentInteraction(Uri uri){
    }

    /* ADAPTER FOR ACTIVE ORDERS LISTING. */
    class OrderListAdapter extends ArrayAdapter<ParseTaxiOrder> {

      /**
       * Context used only to obtain the layout inflater.
       */
      private Context context;

        /**
         * super receives no data, so the ArrayAdapter's own storage stays empty; rows and counts
         * come from the activity's list field, which this constructor sets.
         */
        public OrderListAdapter(Context context, List<TaxiOrder> newList) {
            super(context, R.layout.order_layout_new3);
            this.context = context;
            list = newList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Long stationId = list.get(position).getTaxiStationId();

            View rowView;
            if (stationId == null) {
                rowView = inflater.inflate(R.layout.order_layout_new3, parent, false);
            }
            else {
                rowView = inflater.inflate(R.layout.order_layout_new3_station, parent, false);
            }

            TextView orderFromMain = (TextView) rowView.findViewById(R.id.orderAddressFromMain);
            TextView orderToMain = (TextView) rowView.findViewById(R.id.orderAddressToMain);
            TextView orderPrice = (TextView) rowView.findViewById(R.id.orderPrice);
            TextView orderTime = (TextView) rowView.findViewById(R.id.orderTime);
            TextView orderDistance = (TextView) rowView.findViewById(R.id.orderDistance);
            TextView toOrderDistance = (TextView) rowView.findViewById(R.id.toOrderDistance);
            TextView orderId = (TextView) rowView.findViewById(R.id.orderIdHiddenTextView);
            TextView orderUserId = (TextView) rowView.findViewById(R.id.orderUserIdHiddenTextView);
            TextView orderStationId = (TextView) rowView.findViewById(R.id.orderStationIdHiddenTextView);
            TextView orderStationPassName = (TextView) rowView.findViewById(R.id.orderStationPassNameHiddenTextView);
            TextView orderStationPassPhone = (TextView) rowView.findViewById(R.id.orderStationPassPhoneHiddenTextView);

            RelativeLayout orderCommentLinearLayout = (RelativeLayout) rowView.findViewById(R.id.layout3);

            String from = list.get(position).getFromAddress();
            String to = list.get(position).getDestAddress();
            String price = list.get(position).getPrice().toString();
            String time = list.get(position).getTime();
            String id = "" + list.get(position).getId();
            Integer userId = list.get(position).getUserId();
            Date date = list.get(position).getDate();
            String comment = list.get(position).getComment();
            String phone = list.get(position).getPhone();
            String contactName = list.get(position).getContactName();

            // Labels the date by the difference in day-of-year: 0 gives today, 1 tomorrow, 2 the
            // day after, anything else dd.MM.yyyy. For example, an order on day 101 viewed on day
            // 100 shows the upper-cased tomorrow label.
            Calendar currCal = Calendar.getInstance();
            Calendar orderCal = Calendar.getInstance();
            orderCal.setTime(date);
            int diff = orderCal.get(Calendar.DAY_OF_YEAR) - currCal.get(Calendar.DAY_OF_YEAR);
            String orderDay;
            if (diff == 0)
                orderDay = getString(R.string.for_today);
            else if (diff == 1)
                orderDay = getString(R.string.for_tomorrow).toUpperCase();
            else if (diff == 2)
                orderDay = getString(R.string.for_day_after_tomorrow).toUpperCase();
            else {
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                orderDay = sdf.format(date);
            }

            String distance;
            Double dist = list.get(position).getDistance();

            // The server distance is in meters. Under 1000 it is shown as whole meters, for
            // example 850; otherwise it is shown in kilometers with one decimal, so 1530 becomes
            // "1.5".
            if (dist != null) {
                if (dist < 1000) {
                    distance = dist.intValue() + getString(R.string.meter);
                }
                else {
                    DecimalFormat df = new DecimalFormat("#0.0");
                    distance = df.format((dist / 1000d)) + getString(R.string.kilometer);
                }
                orderDistance.setText(distance);
            }
            else {
                orderDistance.setText(" - ");
            }

            // distance from the driver to the pickup point, in kilometers
            Double toOrderDist =
                    MobiTaxiUtil.distance(latitude, longitude,
                            list.get(position).getFromLatitude(), list.get(position).getFromLongitude());
            // Values under 1 km are converted to meters, so 0.42 shows as 420. Larger values keep
            // one decimal, so 3.27 shows as "3.3".
            if (toOrderDist != null) {
                if (toOrderDist < 1) {
                    toOrderDist = 1000d * toOrderDist;
                    distance = toOrderDist.intValue() + getString(R.string.meter);
                }
                else {
                    DecimalFormat df = new DecimalFormat("#0.0");
                    distance = df.format(toOrderDist) + getString(R.string.kilometer);
                }

                toOrderDistance.setText(distance);
            }
            else {
                toOrderDistance.setText(" - ");
            }

            // Blank addresses are shown as the "shown on map" text.
            if (from == null || from.trim().length() == 0) {
                from = getString(R.string.shown_on_map);
            }
            orderFromMain.setText(from);

            if (to == null || to.trim().length() == 0) {
                to = getString(R.string.shown_on_map);
            }
            orderToMain.setText(to);

            orderTime.setText(time + " " + orderDay);

            // Orders with pointsPay set to true show the price with a "~" prefix in orange, using
            // the same condition as the action dialog.
            if (list.get(position).getPointsPay() != null && (list.get(position).getPointsPay() == null || list.get(position).getPointsPay())) {
                orderPrice.setText("~" + price);
                orderPrice.setTextColor(Color.parseColor("#ff9300"));
            }
            else {
                orderPrice.setText(price);
            }
            orderId.setText(id);

            // A missing user id is written as "0" so that the click handler's parseInt always gets
            // a number.
            if (userId == null) orderUserId.setText("0");
            else orderUserId.setText(String.valueOf(userId));

            // The hidden station fields stay empty for ordinary orders, which is how the dialog
            // tells the two kinds apart.
            if (stationId == null) {
                orderStationId.setText("");
                orderStationPassName.setText("");
                orderStationPassPhone.setText("");
            }
            else {
                orderStationId.setText(String.valueOf(stationId));

                orderStationPassName.setText(contactName);
                orderStationPassPhone.setText(phone);
            }

            // The comment block is made visible only for a non-blank comment; otherwise it keeps
            // the visibility set in the layout.
            if (comment != null && comment.trim().length() > 0) {
                orderCommentLinearLayout.setVisibility(View.VISIBLE);
                TextView orderCommentTextView = (TextView) rowView.findViewById(R.id.orderCommentTextView);
                ImageView view = (ImageView) rowView.findViewById(R.id.destImageView);

                orderCommentTextView.setText(comment);
            }

            return rowView;
        }

        @Override
        public int getCount() {
            // The count follows the shared list, and a null list counts as empty.
            return list == null ? 0 : list.size();
        }

        /**
         * Removes one order from the shared list and redraws.
         */
        public void updateOrderList(int position) {
            list.remove(position);
            notifyDataSetChanged();
        }

        /**
         * The poll callback has already replaced list, so redrawing is all that is needed.
         */
        public void updateOrderList() {
            notifyDataSetChanged();
        }
    }

    /**
     * Sends the activity's latitude and longitude fields, as they are when the background step
     * runs, to the server for the given user id, off the main thread. The first completion
     * triggers one extra poll so the list reflects the real position without waiting for the next
     * tick.
     */
    private class LocationSaver extends AsyncTask<Double, Void, Void> {

        private int userId;

        public LocationSaver(int id) {
            userId = id;
        }

        @Override
        protected Void doInBackground(Double... params) {

            MobiTaxiUtil.saveUserLocation(latitude, longitude, userId);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (!firstUpdate) {
                getOrders(considerPrice);
                firstUpdate = true;
            }
        }
    }

    class UserLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // Fixes are used only once a user id is known. They are stored in preferences, which
            // onCreate reads as the starting position next time, and then sent to the server.
            if (userId != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();

                MobiTaxiUtil.saveUserLocationToPref(OrdersActivity.this, latitude, longitude);
                new LocationSaver(Integer.parseInt(userId)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new Double[]{latitude, longitude});
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    }

    /**
     * Loads the driver's filter with a blocking find on a background thread and returns the last
     * matching record. A failure or an empty result returns null, which leaves the dialog fields
     * and preferences untouched.
     */
    private class DriverFilterLoader extends AsyncTask<Void,Void,DriverFilter> {

        @Override
        protected DriverFilter doInBackground(Void... params) {
            ParseQuery<DriverFilter> query = DriverFilter.getQuery();
            query.whereEqualTo("userId", Integer.parseInt(userId));
            try {
                List<DriverFilter> list = query.find();
                if (list != null && list.size() > 0) {
                    return list.get(list.size()-1);
                }
            } catch (ParseException e){}
            return null;
        }

        @Override
        protected void onPostExecute(DriverFilter filter) {
            // Fills the open dialog's fields, caches the record and writes both limits to
            // preferences, so the next poll and the next dialog use the server's values.
            if (filter != null) {
                driverFilter = filter;

                userFilterRatingEditText.setText(filter.getMinRating() + "");
                userFilterCancelsEditText.setText(filter.getMaxCancel() + "");

                MobiTaxiUtil.setStringPreference(OrdersActivity.this, "userFilterRating", String.valueOf(filter.getMinRating()));
                MobiTaxiUtil.setStringPreference(OrdersActivity.this, "userFilterCancels", String.valueOf(filter.getMaxCancel()));
            }
        }

    }
}
