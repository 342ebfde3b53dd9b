/*
 * Shows taxi orders near the driver on a Google Map and lets the driver filter them, inspect them,
 * bid on them or take them, and also report and view speed-camera points. onCreate wires the
 * toolbar controls and starts network and GPS location updates. It also schedules a Handler
 * Runnable that calls setUpMap every 5 seconds; onPause cancels that schedule and onResume
 * restarts it. setUpMap fetches filtered orders through getOrders and, while cameras are shown,
 * starts a CameraLoader. The latitude and longitude fields are shared state: the location listener
 * writes them, and order queries, camera reports and the order dialog's distance read them. Order
 * markers are kept in markerMap so that onMarkerClick can find the clicked order. The driver
 * filter is saved both in a server DriverFilter and in preferences, and getOrders reads those
 * preferences on each refresh.
 */
package com.parse.mobitaxi;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.parse.mobitaxi.api.APIUtil;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.MTCallback;
import com.parse.mobitaxi.entity.AppSettings;
import com.parse.mobitaxi.entity.CameraLocation;
import com.parse.mobitaxi.entity.DriverFilter;
import com.parse.mobitaxi.entity.DriverTariff2;
import com.parse.mobitaxi.entity.OrderBid;
import com.parse.mobitaxi.entity.ParseTaxiOrder;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.service.GpsService;
import com.parse.mobitaxi.util.HttpConnection;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own marker-click listener so that order markers open the order dialog. It also
 * implements the drawer fragment's callback, which it leaves empty.
 */
public class NearbyOrdersActivity extends AppCompatActivity implements NavigationDrawerFragment.OnFragmentInteractionListener, GoogleMap.OnMarkerClickListener {

    /**
     * Search radius sent with each order query. It starts at the top of the 1..25 range kept by
     * the radius buttons, and onCreate resets it to 25 even though the buttons store RADIUS_KM in
     * preferences.
     */
    int radiusInKm = 25;
    private DriverFilter driverFilter;
    private Switch filterSwitch;
    /**
     * When true, order queries ask the server to take the driver's own price into account. It is
     * loaded from and saved to the considerPrice preference.
     */
    private boolean considerPrice = false;
    double latitude;
    double longitude;
    /**
     * Gates CameraLoader in setUpMap. The camera toggle flips it on every change rather than
     * copying the checked state.
     */
    private boolean showCameras = true;
    private ImageView cameraDetectedImageView;
    private ImageView filterUserImageView;
    private Toolbar toolbar;
    private ToggleButton cameraFilterToggleButton;
    private Button filterUserButton;
    private Button cameraFilterButton;
    private ToggleButton changeToListToggleButton;
    private Button changeToListButton;
    private Circle circle;
    private Marker userMarker;
    /**
     * Becomes true on the first location fix. Until then addUserMarker never moves the map camera.
     */
    private boolean userLocationFound = false;
    /**
     * Lets addUserMarker recenter the map only once, on the first fix after userLocationFound is
     * set, so later fixes don't pull the view away from where the driver panned.
     */
    private boolean moveCamera = true;
    /**
     * Markers drawn for the latest order query. getOrders removes them from the map and from
     * markerMap before drawing the next set.
     */
    private List<Marker> orderMarkers;
    /**
     * Camera markers from the last CameraLoader run. They are removed on the next run or when the
     * camera toggle is switched off.
     */
    private List<Marker> cameraLocationMarkers;
    private EditText userFilterRatingEditText;
    private EditText userFilterCancelsEditText;
    /**
     * -1 in this field and in the cancels field below means no filter has been stored locally yet.
     * That case makes the filter dialog fetch the server copy.
     */
    private double userFilterRating;
    private int userFilterCancels;
    /**
     * Set by the first back press and cleared by a 2-second delayed Runnable, so a second press
     * only counts inside that window.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Bid being edited in the price dialog. It is shared across dialogs, so the OK handler checks
     * its orderId before saving.
     */
    private OrderBid orderBid;
    /**
     * Working price in the bid dialog. It starts at the order price, is replaced by an existing
     * bid's price if one is found, and the up and down buttons move it in BID_STEP increments.
     */
    private int orderBidPrice;
    int orderId;
    Resources resources;
    public static ParseTaxiOrder selectedOrder;
    /**
     * Maps each drawn order marker to its order, which onMarkerClick uses to build the dialog.
     * Entries are removed together with their markers in getOrders.
     */
    private Map<Marker, TaxiOrder> markerMap;
    private Runnable refresh;
    private Handler handler;
    /**
     * Re-acquires the map and restarts the 5-second refresh loop that onPause cancelled. The
     * Runnable is created lazily in case the fields are still null.
     */
    @Override
    protected void onResume()
    {
        super.onResume();  // Always call the superclass method first
        MobiTaxiUtil.sendActivityToGA(mTracker, getLocalClassName());
        setUpMapIfNeeded();
        // The Runnable reposts itself after each run, so one postDelayed keeps the refresh going
        // until removeCallbacks is called.
        if(handler == null) handler = new Handler();
        if(refresh == null){
            refresh = new Runnable() {
                public void run() {
                    setUpMap(false);
                    handler.postDelayed(this, 5000); //refresh the display
                }
            };
        }
        handler.postDelayed(refresh, 5000);
    }

    /**
     * Stops the periodic refresh while the activity is not visible, so setUpMap does not keep
     * querying the server in the background.
     */
    @Override
    protected void onPause(){
        super.onPause();
        if(handler != null) if(refresh != null) handler.removeCallbacks(refresh);
    }

    /**
     * Unregisters the listener that onCreate registered with both location providers. Without this
     * the LocationManager would keep a reference to the activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(userLocationListener);
    }

    int userId;
    private LocationListener userLocationListener;
    /**
     * Distance within which a new camera report counts as an existing camera. It is compared with
     * MobiTaxiUtil.distance results and is -1 until AppSettings supplies SAME_CAMERA_RADIUS.
     */
    private double sameCameraRadius = -1;
    /**
     * Camera lifetime from the CAMERA_LIFETIME setting, -1 until loaded. Half of it, multiplied by
     * 60*1000, is used as a millisecond age threshold; for example 30 gives 15*60000 = 900000 ms.
     */
    private int cameraLifetime = -1;
    private Tracker mTracker;

    /**
     * Builds the screen, picks a starting position, starts the refresh loop and location updates,
     * and installs the handlers for camera reports, the camera toggle, the list-mode switch, the
     * driver filter dialog and the price switch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_orders2);

        toolbar = (Toolbar) findViewById(R.id.app_bar_map);
        setSupportActionBar(toolbar);

        // Starts GpsService only when it isn't already running, so reopening this screen does not
        // send it a second start.
        if (!MobiTaxiUtil.isServiceRunning(GpsService.class, this)) {
            Intent serviceIntent = new Intent(this, GpsService.class);
            startService(serviceIntent);
        }
        // One-shot update prompt: the flag is cleared and the check time stored right after the
        // dialog is shown, so it appears once per flag.
        if (MobiTaxiUtil.getBooleanPreference(this, "SUGGEST_UPDATE", false)) {
            MobiTaxiUtil.showUpdateDialog(this);
            MobiTaxiUtil.setBooleanPreference(this, "SUGGEST_UPDATE", false);
            MobiTaxiUtil.setLongPreference(this, "LAST_UPDATE_CHECK", new Date().getTime());
        }
        AdWordsConversionReporter.reportWithConversionId(this.getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", "1.00", false);
        mTracker = ((ParseApplication) this.getApplication()).getDefaultTracker();
        radiusInKm = 25;
        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer_map);
        drawerFragment.setUp(
                this,
                R.id.fragment_navigation_drawer_map,
                (DrawerLayout) findViewById(R.id.drawer_layout_map),
                toolbar);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The stored user id must be numeric, otherwise parseInt throws during onCreate.
        userId = Integer.parseInt(MobiTaxiUtil.getUserId(this));
        Intent intent = getIntent();
        latitude = intent.getDoubleExtra("latitude", 0);
        longitude = intent.getDoubleExtra("longitude", 0);
        // An intent position of exactly 0,0 counts as no position and falls back to the last
        // location saved in preferences, or to fixed default coordinates when none is saved.
        if(latitude == 0 && longitude == 0){
            latitude = Double.parseDouble(MobiTaxiUtil.getStringPreference(this, "userLatitude", String.valueOf(43.244983)));
            longitude = Double.parseDouble(MobiTaxiUtil.getStringPreference(this, "userLongitude", String.valueOf(76.940747)));
        }

        // The map must exist before the refresh loop and the location listener touch mMap.
        setUpMapIfNeeded();
        handler = new Handler();
        refresh = new Runnable() {
            public void run() {
                setUpMap(false);
                handler.postDelayed(this, 5000); //refresh the display
            }
        };
        handler.postDelayed(refresh, 5000);
        // Loads the camera settings once in the background. Both fields stay at -1 if the query
        // fails or lacks these names, and the camera tasks then retry the query themselves.
        ParseQuery<AppSettings> appQuery = AppSettings.getQuery();
        appQuery.findInBackground(new FindCallback<AppSettings>() {
            @Override
            public void done(List<AppSettings> list, ParseException e) {
                if (e == null && list != null) {
                    for (AppSettings app : list) {
                        if (app.getName().equals("CAMERA_LIFETIME")) {
                            cameraLifetime = Integer.parseInt(app.getValue());
                        }
                        if (app.getName().equals("SAME_CAMERA_RADIUS")) {
                            sameCameraRadius = Double.parseDouble(app.getValue());
                        }
                    }
                }
            }
        });
        markerMap = new HashMap<>();


        // Reports a camera at the driver's current position. CameraLocationSaver first checks for
        // a nearby existing camera before saving.
        cameraDetectedImageView = (ImageView) findViewById(R.id.cameraDetectedButton);
        cameraDetectedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraLocation cameraLocation = new CameraLocation();
                cameraLocation.setUserId(userId);
                cameraLocation.setLatitude(latitude);
                cameraLocation.setLongitude(longitude);
                cameraLocation.setDetectedTime(new Date());
                new CameraLocationSaver(NearbyOrdersActivity.this, cameraLocation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Toggles camera display. Turning it off removes the drawn camera markers right away;
        // turning it on shows them from the next refresh, when CameraLoader runs again.
        cameraFilterToggleButton = (ToggleButton) findViewById(R.id.cameraFilterButton);
        cameraFilterToggleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_camera_on));
        cameraFilterToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Toast.makeText(NearbyOrdersActivity.this, getString(R.string.cameras_on), Toast.LENGTH_LONG).show();
                    cameraFilterToggleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_camera_on));
                } else {
                    Toast.makeText(NearbyOrdersActivity.this, getString(R.string.cameras_off), Toast.LENGTH_LONG).show();
                    cameraFilterToggleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_camera_off));
                    if (cameraLocationMarkers != null) {
                        for (Marker m: cameraLocationMarkers) {
                            m.remove();
                        }
                    }
                }
                // Flipped instead of set from isChecked, so showCameras matches the button only as
                // long as both start in agreement.
                showCameras = !showCameras;

            }
        });



        // Unchecking switches to the list view: it records LIST_MODE in ORDER_MODE and finishes
        // this activity so that the map screen isn't left on the back stack.
        changeToListToggleButton = (ToggleButton) toolbar.findViewById(R.id.changeToListButton);
        changeToListToggleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_orders_map));
        changeToListToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    changeToListToggleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_orders));
                    startActivity(new Intent(NearbyOrdersActivity.this, OrdersActivity.class));
                    MobiTaxiUtil.setStringPreference(NearbyOrdersActivity.this, "ORDER_MODE", "LIST_MODE");
                    NearbyOrdersActivity.this.finish();
                }
            }
        });
        // Opens the driver filter dialog, which edits the minimum passenger rating, the maximum
        // cancel count and the consider-price flag.
        filterUserImageView = (ImageView) toolbar.findViewById(R.id.filterUserButton);
        filterUserImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog filterDialog = new Dialog(NearbyOrdersActivity.this);
                filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                filterDialog.setContentView(R.layout.filter_user_layout);
                userFilterRatingEditText = (EditText)filterDialog.findViewById(R.id.userFilterRatingEditText);
                userFilterCancelsEditText = (EditText)filterDialog.findViewById(R.id.userFilterCancelsEditText);
                Button filterSaveButton = (Button) filterDialog.findViewById(R.id.filterSaveButton);
                Button filterResetButton = (Button) filterDialog.findViewById(R.id.filterResetButton);
                // This local Switch belongs to the dialog layout and hides the toolbar Switch
                // field of the same name. Its state is read only when Save is pressed.
                Switch filterSwitch = (Switch) filterDialog.findViewById(R.id.filterSwitch);
                filterSwitch.setChecked(considerPrice);
                filterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    }
                });
                // Values cached in preferences are shown directly. If both are -1 the server copy
                // is fetched and DriverFilterLoader fills the fields when it arrives.
                userFilterRating = Double.parseDouble(MobiTaxiUtil.getStringPreference(NearbyOrdersActivity.this, "userFilterRating", "-1"));
                userFilterCancels = Integer.parseInt(MobiTaxiUtil.getStringPreference(NearbyOrdersActivity.this, "userFilterCancels", "-1"));
                if(userFilterRating == -1 && userFilterCancels == -1) new DriverFilterLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else {
                    userFilterRatingEditText.setText(""+userFilterRating);
                    userFilterCancelsEditText.setText(""+userFilterCancels);
                }
                filterSaveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty or unparsable input becomes 0; for example "4.5" gives 4.5 and
                        // "abc" gives 0. The cancels field below follows the same rule for
                        // integers.
                        final double rv;
                        String rating = userFilterRatingEditText.getText().toString();
                        if (rating == null || rating.equals("")) rv = 0;
                        else {
                            double rvTemp;
                            try {
                                rvTemp = Double.parseDouble(rating);
                            } catch (Exception e) {
                                rvTemp = 0;
                            }
                            rv = rvTemp;
                        }
                        final int cv;
                        String cancels = userFilterCancelsEditText.getText().toString();
                        if (cancels == null || cancels.equals("")) cv = 0;
                        else {
                            int cvTemp;
                            try {
                                cvTemp = Integer.parseInt(cancels);
                            } catch (Exception e) {
                                cvTemp = 0;
                            }
                            cv = cvTemp;
                        }
                        // Without a cached DriverFilter it looks up this user's filters and edits
                        // the last one returned, or creates a publicly readable and writable one
                        // if none exists, before saving.
                        if (driverFilter == null) {
                            ParseQuery<DriverFilter> query = DriverFilter.getQuery();
                            query.whereEqualTo("userId", userId);
                            query.findInBackground(new FindCallback<DriverFilter>() {
                                @Override
                                public void done(List<DriverFilter> list, ParseException e) {
                                    if (e == null) {
                                        if (list != null && list.size() > 0)
                                            driverFilter = list.get(list.size() - 1);
                                        else {
                                            driverFilter = new DriverFilter();
                                            driverFilter.setUserId(userId);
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
                                                    // Preferences are updated only after the server save
                                                    // succeeds, so getOrders keeps using the old local
                                                    // values if the save fails.
                                                    MobiTaxiUtil.setStringPreference(NearbyOrdersActivity.this, "userFilterRating", String.valueOf(rv));
                                                    MobiTaxiUtil.setStringPreference(NearbyOrdersActivity.this, "userFilterCancels", String.valueOf(cv));
                                                }
                                            }
                                        });
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            driverFilter.setMinRating(rv);
                            driverFilter.setMaxCancel(cv);
                            driverFilter.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        MobiTaxiUtil.setStringPreference(NearbyOrdersActivity.this, "userFilterRating", String.valueOf(rv));
                                        MobiTaxiUtil.setStringPreference(NearbyOrdersActivity.this, "userFilterCancels", String.valueOf(cv));
                                    }
                                }
                            });
                        }
                        // The price flag is saved at once, but the rating and cancels preferences
                        // change only in the save callback, so this immediate refresh may still
                        // use the old limits until a later refresh.
                        considerPrice = filterSwitch.isChecked();
                        MobiTaxiUtil.setBooleanPreference(NearbyOrdersActivity.this, "considerPrice", considerPrice);
                        setUpMap(false);
                        filterDialog.cancel();
                    }
                });
                // Reset follows the same lookup-or-create path as Save but writes 0 for both
                // limits. It leaves considerPrice unchanged and doesn't refresh the map.
                filterResetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (driverFilter == null) {
                            ParseQuery<DriverFilter> query = DriverFilter.getQuery();
                            query.whereEqualTo("userId", userId);
                            query.findInBackground(new FindCallback<DriverFilter>() {
                                @Override
                                public void done(List<DriverFilter> list, ParseException e) {
                                    if (e == null) {
                                        if (list != null && list.size() > 0)
                                            driverFilter = list.get(list.size() - 1);
                                        else {
                                            driverFilter = new DriverFilter();
                                            driverFilter.setUserId(userId);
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
                                                    MobiTaxiUtil.setStringPreference(NearbyOrdersActivity.this, "userFilterRating", "0");
                                                    MobiTaxiUtil.setStringPreference(NearbyOrdersActivity.this, "userFilterCancels", "0");
                                                }
                                            }
                                        });
                                    } else {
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
                                        MobiTaxiUtil.setStringPreference(NearbyOrdersActivity.this, "userFilterRating", "0");
                                        MobiTaxiUtil.setStringPreference(NearbyOrdersActivity.this, "userFilterCancels", "0");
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
        resources = getResources();
        // The toolbar switch starts from the saved flag. Each change persists the flag and
        // requeries orders at once.
        considerPrice  = MobiTaxiUtil.getBooleanPreference(this, "considerPrice", false);
        filterSwitch = (Switch) toolbar.findViewById(R.id.filterSwitch);
        filterSwitch.setChecked(considerPrice);
        filterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                considerPrice = isChecked;
                MobiTaxiUtil.setBooleanPreference(NearbyOrdersActivity.this, "considerPrice", considerPrice);
                setUpMap(false);
            }
        });

        // Listens to both network and GPS providers with zero minimum time and distance, so every
        // fix from either provider reaches the listener.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        userLocationListener = new UserLocationListener();
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, userLocationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, userLocationListener);
    }

    /**
     * The first back press only arms a 2-second window and shows a hint. A second press inside
     * that window shows the rate dialog instead of the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            MobiTaxiUtil.showRateDialog(this);
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.click_back_again), Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Share opens the share flow; the home button finishes the activity. Every item still goes to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_share) {
            MobiTaxiUtil.share(this);
        }
        else if(id == android.R.id.home){
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Raises the radius by 1 km, disables itself at 25, and re-enables the decrease button when
     * coming up from 1 to 2. The new value is stored and orders are requeried.
     */
    public void increaseRadiusButtonClick(View v) {
        radiusInKm++;
        MobiTaxiUtil.setIntPreference(this, "RADIUS_KM", radiusInKm);
        if (radiusInKm >= 25) {
            v.setEnabled(false);
        }
        if (radiusInKm == 2) {
            findViewById(R.id.decreaseRadiusButton).setEnabled(true);
        }
        Toast.makeText(this, getString(R.string.orders_in_km) + " " + radiusInKm + "km", Toast.LENGTH_LONG).show();
        setUpMap(false);
    }

    /**
     * Mirror of the increase handler: it disables itself at 1 and re-enables the increase button
     * when dropping from 25 to 24.
     */
    public void decreaseRadiusButtonClick(View v) {
        radiusInKm--;
        MobiTaxiUtil.setIntPreference(this, "RADIUS_KM", radiusInKm);
        if (radiusInKm <= 1) {
            v.setEnabled(false);
        }
        if (radiusInKm == 24) {
            findViewById(R.id.increaseRadiusButton).setEnabled(true);
        }
        Toast.makeText(this, getString(R.string.orders_in_km) + " " + radiusInKm + "km", Toast.LENGTH_LONG).show();
        setUpMap(false);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }


    private GoogleMap mMap; // Might be null if Google Play services APK is not available.
    /**
     * Gets the map from the fragment on first use, then re-applies the listeners and settings and
     * redraws with animation, so the camera recenters on the current position at zoom 13.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
        }
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setOnMapLongClickListener(new CameraInstallerListener());
        mMap.setOnMarkerClickListener(this);
        // Passing true here is the only place that centers the map immediately. The periodic
        // refresh passes false.
        setUpMap(true);
    }

    /**
     * Reads the filter limits and option flags from preferences on each call, so changes saved
     * elsewhere take effect on the next refresh. The server query runs in the background and
     * redraws order markers in its callback.
     */
    private void getOrders(boolean considerUserPrice){
        userFilterRating = Double.parseDouble(MobiTaxiUtil.getStringPreference(this, "userFilterRating", "-1"));
        userFilterCancels = Integer.parseInt(MobiTaxiUtil.getStringPreference(this, "userFilterCancels", "-1"));
        boolean carOptionValuesSet = MobiTaxiUtil.getBooleanPreference(this, "carOptionValuesSet", false);
        boolean driverTariffValuesSet = MobiTaxiUtil.getBooleanPreference(this, "driverTariffValuesSet", false);
        TaxiOrder.getFilteredOrdersInBackground(userId, considerUserPrice, latitude, longitude, radiusInKm, userFilterRating, userFilterCancels, carOptionValuesSet, driverTariffValuesSet, new FindMTCallback<TaxiOrder>() {
            @Override
            public void done(String result, Exception e) {
                // On error the previous markers stay on the map untouched.
                if(e == null) {
                    List<TaxiOrder> list = MobiTaxiUtil.stringToArray(result, TaxiOrder[].class);
                    addUserMarker();
                    // Old markers are removed from both the map and markerMap before the new list
                    // is drawn, so a stale marker can't open an order dialog.
                    if(markerMap == null) markerMap = new HashMap<Marker, TaxiOrder>();
                    if(orderMarkers == null) orderMarkers = new ArrayList<Marker>();
                    else{
                        for(Marker marker: orderMarkers){
                            marker.remove();
                            markerMap.remove(marker);
                        }
                    }
                    if (list != null) {
                        for (TaxiOrder order : list) {
                            // Each order is pinned at its pickup coordinates, and the marker is
                            // registered in markerMap for onMarkerClick.
                            Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(order.getFromLatitude(), order.getFromLongitude()))
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_pin_small)));
                            markerMap.put(marker, order);
                            orderMarkers.add(marker);
                        }
                    }

                }
            }
        });
    }
    /**
     * Called on every 5-second tick and after filter, radius or camera changes. Orders and cameras
     * load asynchronously, so the markers update after this returns.
     */
    private void setUpMap(boolean animation) {
        getOrders(considerPrice);
        if(showCameras){
            new CameraLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        addUserMarker();
        if(animation)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 13));
    }

    /**
     * Falls back to the saved or default coordinates when a position field is -1. After the first
     * fix it centers the map once; it adds no marker itself.
     */
    private void addUserMarker(){
        if(latitude == -1 || longitude == -1){

            latitude = Double.parseDouble(MobiTaxiUtil.getStringPreference(this, "userLatitude", String.valueOf(43.244983)));
            longitude = Double.parseDouble(MobiTaxiUtil.getStringPreference(this, "userLongitude", String.valueOf(76.940747)));

        }
        if(userLocationFound && moveCamera) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 13));
            moveCamera = false;
        }
    }
    /**
     * On every fix it updates the shared position fields, saves the position to preferences and to
     * the server, and on the first fix enables the one-time recentering.
     */
    private class UserLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {

            if(!userLocationFound){
                userLocationFound = true;

            }
            location.removeAccuracy();
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            addUserMarker();
            MobiTaxiUtil.saveUserLocationToPref(NearbyOrdersActivity.this, latitude, longitude);
            // The task reads the activity's latitude and longitude fields when it runs, not the
            // values passed as execute parameters.
            new LocationSaver(userId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latitude, longitude);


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
    private class LocationSaver extends AsyncTask<Double, Void, Void> {

        private int userId;

        public LocationSaver(int userId){
            this.userId = userId;
        }

        @Override
        protected Void doInBackground(Double... params) {
            MobiTaxiUtil.saveUserLocation(latitude, longitude, userId);
            return null;
        }
    }
    /**
     * Long-pressing the map adds a camera at the pressed point, but only when the stored USER_ROLE
     * is ROLE_ADMIN. Unlike the report button, it saves directly with no duplicate check.
     */
    private class CameraInstallerListener implements GoogleMap.OnMapLongClickListener {

        @Override
        public void onMapLongClick(LatLng latLng) {
            String userRole = MobiTaxiUtil.getStringPreference(NearbyOrdersActivity.this, "USER_ROLE", null);
            if(userRole != null && userRole.equals("ROLE_ADMIN")) {
                CameraLocation cameraLocation = new CameraLocation();

                cameraLocation.setUserId(userId);
                cameraLocation.setLatitude(latLng.latitude);
                cameraLocation.setLongitude(latLng.longitude);
                cameraLocation.setDetectedTime(new Date());
                ParseACL acl = new ParseACL();
                acl.setPublicReadAccess(true);
                acl.setPublicWriteAccess(true);
                cameraLocation.setACL(acl);
                cameraLocation.saveInBackground();
                // A 100 ms vibration confirms the long press, because no toast or map refresh
                // follows the save.
                Vibrator v = (Vibrator) NearbyOrdersActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);
            }
        }
    }
    /**
     * Fetches current camera locations off the main thread and redraws the camera markers, using
     * different icons for recent and older reports.
     */
    private class CameraLoader extends AsyncTask<Void, Void, List<CameraLocation>> {

        private Context context;

        public CameraLoader() {

        }

        public CameraLoader(Context context) {
            this.context = context;
        }


        @Override
        protected List<CameraLocation> doInBackground(Void... values) {
            // Loads the settings synchronously only when both are still -1, which means the
            // onCreate query has not filled them yet.
            if(cameraLifetime == -1  && sameCameraRadius == -1) {
                ParseQuery<AppSettings> query = AppSettings.getQuery();
                try {
                    List<AppSettings> list = query.find();
                    if (list != null) {
                        for (AppSettings app : list) {
                            if (app.getName().equals("CAMERA_LIFETIME")) {
                                cameraLifetime = Integer.parseInt(app.getValue());
                            }
                            if (app.getName().equals("SAME_CAMERA_RADIUS")) {
                                sameCameraRadius = Double.parseDouble(app.getValue());
                            }
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
            return MobiTaxiUtil.getCameraLocations(cameraLifetime);
        }
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(List<CameraLocation>list) {
            // All previous camera markers are removed before drawing, so repeated refreshes don't
            // stack duplicates.
            if(cameraLocationMarkers == null) cameraLocationMarkers = new ArrayList<>();
            else{
                for(Marker marker: cameraLocationMarkers){
                    marker.remove();
                }
            }
            if (list != null && !list.isEmpty()) {

                Marker marker;
                Date date = new Date();
                for (CameraLocation cameraLocation : list) {
                    // A camera seen within the last half lifetime gets the normal icon, older ones
                    // the old icon. With a lifetime of 30, a report 10 minutes old is recent and
                    // one 20 minutes old is old. Integer division drops the remainder, so 31 also
                    // gives 15 minutes.
                    if(cameraLocation.getDetectedTime().getTime() > new Date(date.getTime() - (cameraLifetime / 2 * 60 * 1000)).getTime()) {
                        marker = mMap.addMarker(new MarkerOptions().position(new LatLng(cameraLocation.getLatitude(), cameraLocation.getLongitude()))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_camera)));
                    } else{
                        marker = mMap.addMarker(new MarkerOptions().position(new LatLng(cameraLocation.getLatitude(), cameraLocation.getLongitude()))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_camera_old)));
                    }
                    cameraLocationMarkers.add(marker);
                }
            }
        }
    }
    /**
     * Decides whether a reported camera is new. It saves it if so; otherwise it refreshes the
     * detection time of an old nearby one.
     */
    private class CameraLocationSaver extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set only when the nearby existing camera is older than half the lifetime. onPostExecute
         * then resets its detection time to now.
         */
        private CameraLocation tempCameraLocation;
        private Context context;
        private CameraLocation cameraLocation;

        public CameraLocationSaver() {

        }
        public CameraLocationSaver(Context context, CameraLocation cameraLocation) {
            this.context = context;
            this.cameraLocation = cameraLocation;

        }


        @Override
        protected Boolean doInBackground(Void... values) {
        if(cameraLifetime == -1  && sameCameraRadius == -1) {
                ParseQuery<AppSettings> query = AppSettings.getQuery();
                try {
                    List<AppSettings> list = query.find();
                    if (list != null) {
                        for (AppSettings app : list) {
                            if (app.getName().equals("CAMERA_LIFETIME")) {
                                cameraLifetime = Integer.parseInt(app.getValue());
                            }
                            if (app.getName().equals("SAME_CAMERA_RADIUS")) {
                                sameCameraRadius = Double.parseDouble(app.getValue());
                            }
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
            // If sameCameraRadius is still -1, no distance can be below it, so every report is
            // treated as new.
            List<CameraLocation> list = MobiTaxiUtil.getCameraLocations(cameraLifetime);
            if (list != null && list.size() > 0) {
                double distance;
                Date date = new Date();
                for (CameraLocation cLocation : list) {
                    distance = MobiTaxiUtil.distance(cLocation.getLatitude(), cLocation.getLongitude(), cameraLocation.getLatitude(), cameraLocation.getLongitude());
                    // The first existing camera inside the radius decides the result. A match
                    // returns false whether or not that camera was old.
                    if (distance < sameCameraRadius) {
                        if(cLocation.getDetectedTime().getTime() < new Date(date.getTime() - (cameraLifetime / 2 * 60 * 1000)).getTime()) {
                            tempCameraLocation = cLocation;
                        }
                        return false;
                    }
                }
            }
            return true;
        }
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A new camera is saved and the map redrawn only after the save succeeds. A duplicate
            // just shows a toast and, if it was old, refreshes that camera's time.
            if(result){
                Toast.makeText(context, getString(R.string.camera_installed), Toast.LENGTH_LONG).show();
                cameraLocation.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if(e == null){
                            setUpMap(false);
                        }
                    }
                });
            }else{
                Toast.makeText(context, getString(R.string.camera_already_exists), Toast.LENGTH_LONG).show();
                if(tempCameraLocation != null){
                    tempCameraLocation.setDetectedTime(new Date());
                    tempCameraLocation.saveInBackground();
                }
            }
        }
    }
    /**
     * Appends the driver's own tariff price for the order to the dialog's price text.
     */
    private class OrderDetailLoader extends AsyncTask<Void, Void, String> {

        private Context context;
        private TaxiOrder order;
        private TextView view;
        public OrderDetailLoader() {

        }

        public OrderDetailLoader(Context context, TaxiOrder order, TextView view) {
            this.context = context;
            this.order = order;
            this.view = view;

        }


        @Override
        protected String doInBackground(Void... values) {
            try {
                // The endpoint's single object is wrapped in brackets so that stringToArray can
                // parse it as a one-element array. The last element is then used as the tariff.
                List<DriverTariff2> list = MobiTaxiUtil.stringToArray("[" + new HttpConnection().readUrl(APIUtil.API_URL + "/" + DriverTariff2.path + "/get/" + userId) + "]", DriverTariff2[].class);
                if(list != null && list.size() > 0 && order.getDistance() != null) {
                    DriverTariff2 tariff = list.get(list.size() - 1);
                    double forTakeAmount = tariff.getForTakeAmount();
                    double kmAmount = tariff.getKmAmount();

                    // Price is distance in metres / 1000 * per-km rate + pickup fee, truncated to
                    // int. For example 5400 m at 80 per km plus 300 gives 432 + 300 = 732.
                    String driverAmount = "(" + getString(R.string.my_price) + ": " + (int)(((order.getDistance() / 1000 * kmAmount) + forTakeAmount)) + "KZT" + ")";
                    return driverAmount;
                }
            }catch (IOException e) {
                e.printStackTrace();
                }
            // An empty string is returned when no tariff is found, the order has no distance or
            // the request fails, so the price text only gains a trailing space.
            return "";
        }
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String driverPrice) {
            view.setText(view.getText().toString() + " " + driverPrice);
        }
    }
    /**
     * Fetches the server-side filter for this user when no local copy exists. It caches the filter
     * in driverFilter, shows it in the open dialog's fields and mirrors it into preferences.
     */
    private class DriverFilterLoader extends AsyncTask<Void, Void, DriverFilter> {
        @Override
        protected DriverFilter doInBackground(Void... params) {
            ParseQuery<DriverFilter> query = DriverFilter.getQuery();
            query.whereEqualTo("userId", userId);

            try {
                List<DriverFilter> list = query.find();
                if(list != null && list.size() > 0) {
                    return list.get(list.size()-1);
                }
            }catch (ParseException ignored) {
                }
            return null;
        }
        @Override
        protected void onPostExecute(DriverFilter filter) {
            if(filter != null) {
                driverFilter = filter;
                userFilterRatingEditText.setText(""+filter.getMinRating());
                userFilterCancelsEditText.setText(""+filter.getMaxCancel());
                MobiTaxiUtil.setStringPreference(NearbyOrdersActivity.this, "userFilterRating", String.valueOf(filter.getMinRating()));
                MobiTaxiUtil.setStringPreference(NearbyOrdersActivity.this, "userFilterCancels", String.valueOf(filter.getMaxCancel()));
            }
        }
    }

    /**
     * Opens the order dialog for a clicked order marker. Returning true stops the map's default
     * marker behaviour; returning false for other markers, such as cameras, keeps it.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if(markerMap != null) {
            final TaxiOrder order = markerMap.get(marker);
            if (order != null) {
                AlertDialog.Builder orderDialog = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                final View dialogView = inflater.inflate(R.layout.order_on_map_dialog_layout, null);
                orderDialog.setView(dialogView);
                final AlertDialog dialog = orderDialog.create();
                TextView orderAddressFromMain = (TextView) dialogView.findViewById(R.id.orderAddressFromMain);
                TextView orderAddressToMain = (TextView) dialogView.findViewById(R.id.orderAddressToMain);
                TextView orderTime = (TextView) dialogView.findViewById(R.id.orderTime);
                TextView orderPrice = (TextView) dialogView.findViewById(R.id.orderPrice);
                TextView orderDistance = (TextView) dialogView.findViewById(R.id.orderDistance);
                TextView toOrderDistance = (TextView) dialogView.findViewById(R.id.toOrderDistance);
                Button takeOrderFromMapButton = (Button) dialogView.findViewById(R.id.takeOrderFromMapButton);
                Button offerPriceFromMapButton = (Button) dialogView.findViewById(R.id.offerPriceFromMapButton);
                // Opens the bid dialog starting from the order price. An existing bid by this
                // driver for the order replaces both the shown price and the bid object.
                offerPriceFromMapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Dialog priceDialog = new Dialog(NearbyOrdersActivity.this);
                        priceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        priceDialog.setContentView(R.layout.price_offer_dialog_box_layout);
                        ImageView priceUpButton = (ImageView) priceDialog.findViewById(R.id.priceUpButton);
                        ImageView priceDownButton = (ImageView) priceDialog.findViewById(R.id.priceDownButton);
                        Button okButton = (Button) priceDialog.findViewById(R.id.okButton);
                        final TextView priceOfferTextView = (TextView) priceDialog.findViewById(R.id.priceOfferTextView);
                        orderBidPrice = order.getPrice();
                        priceOfferTextView.setText(String.valueOf(orderBidPrice));

                        // If the lookup fails or finds nothing, a new unsaved bid is prepared for
                        // this order and user, so OK always has a bid once the callback has run.
                        OrderBid.findByQueryInBackground("where o.orderId = " + order.getId() + " and o.userId = " + userId, new FindMTCallback<OrderBid>() {
                            @Override
                            public void done(String json, Exception e) {
                                if (e == null) {
                                    List<OrderBid> bidList = MobiTaxiUtil.stringToArray(json, OrderBid[].class);
                                    if (bidList != null && bidList.size() > 0) {
                                        orderBid = bidList.get(0);
                                        orderBidPrice = orderBid.getPrice();
                                        priceOfferTextView.setText(String.valueOf(orderBid.getPrice()));
                                    } else {
                                        orderBid = new OrderBid();
                                        orderBid.setOrderId(order.getId());
                                        orderBid.setUserId(userId);
                                    }
                                } else {
                                    orderBid = new OrderBid();
                                    orderBid.setOrderId(order.getId());
                                    orderBid.setUserId(userId);
                                }
                            }
                        });

                        final int bidStep = MobiTaxiUtil.getIntPreference(NearbyOrdersActivity.this, "BID_STEP", 50);
                        priceUpButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Both buttons keep the price positive. With price 80 and step 50,
                                // down gives 30, and a second down (30 - 50 = -20) is refused.
                                if ((orderBidPrice + bidStep) > 0) {
                                    orderBidPrice += bidStep;
                                    priceOfferTextView.setText(String.valueOf(orderBidPrice));
                                }
                            }
                        });
                        priceDownButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if ((orderBidPrice - bidStep) > 0) {
                                    orderBidPrice -= bidStep;
                                    priceOfferTextView.setText(String.valueOf(orderBidPrice));
                                }
                            }
                        });
                        // OK does nothing until the lookup callback has set a bid for this same
                        // order, because orderBid may still hold one from an earlier order.
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // waits for this order's bid from the lookup above
                                if (orderBid == null || orderBid.getOrderId() != order.getId()) return;
                                orderBid.setPrice(orderBidPrice);
                                orderBid.saveInBackground();
                                priceDialog.cancel();
                            }
                        });
                        priceDialog.show();
                        // The order dialog is dismissed as soon as the bid dialog opens.
                        dialog.cancel();
                    }
                });
                // Re-reads the order from the server and tries to take it only if its status is
                // still ORDER_ACTIVE; otherwise it shows a not-active toast.
                takeOrderFromMapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TaxiOrder.findByIdInBackground("" + order.getId(), new FindMTCallback<TaxiOrder>() {
                            @Override
                            public void done(String result, Exception e) {
                                if(e == null){
                                    List<TaxiOrder> found = MobiTaxiUtil.stringToArray(result, TaxiOrder[].class);
                                    TaxiOrder o = found != null && found.size() > 0 ? found.get(0) : null;
                                    if(o != null && o.getStatus().equals("ORDER_ACTIVE")){
                                        MobiTaxiUtil.takeOrder(NearbyOrdersActivity.this, order, userId, new MTCallback() {
                                            @Override
                                            public void done(Map map, Exception e) {
                                                // takeOrder reports success with a null map and
                                                // opens the driver's orders screen. Failures carry a
                                                // list of string-resource names under result.
                                                if (map == null) {
                                                    Bundle bndlAnimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation_left, R.anim.animation_left2).toBundle();
                                                    startActivity(new Intent(NearbyOrdersActivity.this, DriverOrdersActivity2.class), bndlAnimation);
                                                } else {
                                                    // Each code is resolved to a string resource and
                                                    // numbered. Two codes give "1) first. \n2) second.
                                                    // \n".
                                                    List<String> l = (List<String>) map.get("result");
                                                    String message = "";
                                                    int index = 1;
                                                    for (String msgCode : l) {
                                                        int resourceId = getResources().getIdentifier(msgCode, "string", getApplicationContext().getPackageName());
                                                        message += index + ") " + getString(resourceId) + ". \n";
                                                        index++;
                                                    }
                                                    Toast.makeText(NearbyOrdersActivity.this, message, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    } else {
                                        Toast.makeText(NearbyOrdersActivity.this, getString(R.string.order_not_active), Toast.LENGTH_LONG).show();
                                    }

                                }
                            }
                        });
                        // The dialog closes right away while the status check continues in the
                        // background.
                        dialog.cancel();
                    }
                });

                // Exactly one action is offered: orders paid with points get only the price-offer
                // button, and all others get only the take button.
                if (order.getPointsPay() != null && order.getPointsPay()) {
                    takeOrderFromMapButton.setVisibility(View.GONE);
                } else {
                    offerPriceFromMapButton.setVisibility(View.GONE);
                }
                String from = order.getFromAddress();
                String dest = order.getDestAddress();

                // A blank or missing address shows the shown-on-map text instead.
                if (from == null || from.trim().length() == 0)
                    from = getString(R.string.shown_on_map);
                orderAddressFromMain.setText(from);
                if (dest == null || dest.trim().length() == 0)
                    dest = getString(R.string.shown_on_map);
                orderAddressToMain.setText(dest);

                Calendar currCal = Calendar.getInstance();
                Calendar orderCal = Calendar.getInstance();
                orderCal.setTime(order.getDate());
                String orderDay = "";
                // Compares only the day of year. A difference of 0, 1 or 2 shows today, tomorrow
                // or the day after; any other value, including a negative one, shows the date as
                // dd.MM.yyyy.
                int diff = orderCal.get(Calendar.DAY_OF_YEAR) - currCal.get(Calendar.DAY_OF_YEAR);
                if (diff == 0) orderDay = getString(R.string.today);
                else if (diff == 1) orderDay = getString(R.string.tomorrow);
                else if (diff == 2) orderDay = getString(R.string.day_after_tomorrow);
                else orderDay = new SimpleDateFormat("dd.MM.yyyy").format(order.getDate());
                orderTime.setText(orderDay + " " + order.getTime());


                int price = order.getPrice();
                int cashAmount = order.getPriceInCash().intValue();
                orderPrice.setText("" + price);

                //order distance
                Double dist = order.getDistance();
                String distance;
                if (dist != null)
                {
                    // Order distance is in metres. 850 shows as 850 metres, and 2350 shows as 2.35
                    // kilometres.
                    if (dist < 1000)
                        distance = dist.intValue() + getString(R.string.meter);
                    else {
                        distance = new DecimalFormat("#0.00").format(dist / 1000) + getString(R.string.kilometer);
                    }
                    orderDistance.setText(distance);
                } else {
                    orderDistance.setText(" - ");
                }

                //distance to order
                Double toOrderDist = MobiTaxiUtil.distance(latitude, longitude, order.getFromLatitude(), order.getFromLongitude());

                if (toOrderDist != null) {
                    // The distance from MobiTaxiUtil.distance is treated as kilometres here. 0.42
                    // becomes 420 metres, and 3.5 shows as 3.50 kilometres.
                    if (toOrderDist < 1) {
                        toOrderDist = toOrderDist * 1000;
                        distance = toOrderDist.intValue() + getString(R.string.meter);
                    } else {
                        distance = new DecimalFormat("#0.00").format(toOrderDist) + getString(R.string.kilometer);
                    }
                    toOrderDistance.setText(getString(R.string.to_order_distance) + ": " + distance);
                } else {
                    toOrderDistance.setText(" - ");
                }

                // Runs after the price text is set, because the loader appends the driver's own
                // price to that text.
                new OrderDetailLoader(this, order, orderPrice).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                dialog.show();
                return true;
            }
        }
        return false;
    }
}
