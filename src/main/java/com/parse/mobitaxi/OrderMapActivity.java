/*
 * Shows one taxi order on a Google Map: pins at its origin and destination, a route between them,
 * and the order details from the launching intent's extras. The launching screen decides which
 * control panel appears, letting the user take, drop or complete the order. Each button handler
 * reloads the order by id in the background and acts on its current status, not on the extras. A
 * Handler starts a new CameraLoader every 30 seconds. Each run reads the camera settings into
 * shared fields the first time and then replaces the camera markers on the map. Extras must be
 * read before the map is set up, because the pins and route use the coordinates.
 */
package com.parse.mobitaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.MTCallback;
import com.parse.mobitaxi.api.SaveMTCallback;
import com.parse.mobitaxi.entity.AppSettings;
import com.parse.mobitaxi.entity.CameraLocation;
import com.parse.mobitaxi.entity.MobiTaxiObject;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.UserRating;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A Map Activity class. Here order Origin and Destination points are plotted to the map,
 * together with the registered cameras.
 */
public class OrderMapActivity extends AppCompatActivity {

    //<editor-fold desc="Description of class fields">
    private Tracker mTracker;
    private NotificationManager notificationManager;
    /**
     * activity holds the launching screen's tag. "ALL_ORDERS" shows the take controls and
     * "DRIVER_ORDERS" shows the drop/done controls; any other value shows neither panel.
     */
    private String activity, from, to, time;
    private GoogleMap mMap;
    /**
     * The four coordinates come from intent extras and default to 0 when an extra is missing,
     * which would put that pin at latitude 0, longitude 0.
     */
    private double fromLatitude;
    private double fromLongitude;
    private double toLatitude;
    private double toLongitude;
    /**
     * price is the total shown. priceInCash and points are shown as a split only when points is
     * above zero. orderId defaults to 0 when the extra is absent.
     */
    private int userId, price, points, priceInCash, orderId;

    /**
     * Holds the markers added by the last CameraLoader run so the next run can remove them. It
     * stays null until the first run finishes.
     */
    private List<Marker> cameraLocationMarkers;
    /**
     * -1 marks a setting as not yet loaded. The settings query runs only while both fields still
     * hold -1.
     */
    private double sameCameraRadius = -1;
    /**
     * Read as minutes when markers are aged, since it is halved and multiplied by 60*1000 to get
     * milliseconds.
     */
    private int cameraLifetime = -1;

    /**
     * Only the layout matching the launching screen is looked up, so the other field stays null.
     */
    LinearLayout orderControlsLinearLayout, driverOrderControlsLinearLayout;
    TextView orderFromTextView, orderToTextView, orderPriceTextView, orderTimeTextView;
    /**
     * Assigned when the rating dialog is built and read again when its OK button is pressed.
     */
    private RatingBar userRatingBar;
    /**
     * The handler and runnable form the periodic camera reload; the runnable reposts itself on
     * every tick.
     */
    private Handler handler;
    private Runnable runnable;
    //</editor-fold>

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_map);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ParseApplication application = (ParseApplication) getApplication();
        mTracker = application.getDefaultTracker();

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // If the stored user id is not a decimal integer, parseInt throws and the screen fails to
        // open.
        userId = Integer.parseInt(MobiTaxiUtil.getUserId(this));

        Intent intent = getIntent();
        activity = intent.getStringExtra("activity");
        orderId = intent.getIntExtra("orderId", 0);

        from = intent.getStringExtra("from");
        to = intent.getStringExtra("to");
        time = intent.getStringExtra("time");
        price = intent.getIntExtra("price", 0);
        points = intent.getIntExtra("points", 0);
        priceInCash = intent.getIntExtra("priceInCash", 0);
        fromLatitude = intent.getDoubleExtra("fromLatitude", 0);
        fromLongitude = intent.getDoubleExtra("fromLongitude", 0);
        toLatitude = intent.getDoubleExtra("toLatitude", 0);
        toLongitude = intent.getDoubleExtra("toLongitude", 0);


        orderFromTextView = (TextView) findViewById(R.id.orderFromTextView);
        orderToTextView = (TextView) findViewById(R.id.orderToTextView);
        orderPriceTextView = (TextView) findViewById(R.id.orderPriceTextView);
        orderTimeTextView = (TextView) findViewById(R.id.orderTimeTextView);

        // trim makes a whitespace-only address count as blank, so "  " is replaced by the
        // shown_on_map text just like null or "".
        orderFromTextView.setText(from == null || from.trim().length() == 0 ? getString(R.string.shown_on_map) : from);
        orderToTextView.setText(to == null || to.trim().length() == 0 ? getString(R.string.shown_on_map) : to);
        // Example: price 2000, priceInCash 1500 and points 500 give "2000 (1500" + tenge text + "
        // + 500" + points text + ")". With points 0, only "2000" is shown.
        if (points > 0) {
            orderPriceTextView.setText(price + " (" + priceInCash + getString(R.string.tenge_in_short) +
                    " + " + points + getString(R.string.points_in_short) + ")");
        } else {
            orderPriceTextView.setText("" + price);
        }
        orderTimeTextView.setText(time);
        // The "activity" extra must be present, since equals is called on it directly.
        if (activity.equals("ALL_ORDERS")) {
            orderControlsLinearLayout = (LinearLayout) findViewById(R.id.orderControlsLinearLayout);
            orderControlsLinearLayout.setVisibility(View.VISIBLE);
        } else if (activity.equals("DRIVER_ORDERS")) {
            driverOrderControlsLinearLayout = (LinearLayout) findViewById(R.id.driverOrderControlsLinearLayout);
            driverOrderControlsLinearLayout.setVisibility(View.VISIBLE);
        }
        // Called after the extras are read, because setUpMap places the pins from the coordinate
        // fields.
        setUpMapIfNeeded();
        // Cameras are first loaded one second after creation and then every 30 seconds until the
        // screen is destroyed. Each tick builds a new CameraLoader because an AsyncTask instance
        // can be executed only once. THREAD_POOL_EXECUTOR lets it run alongside other tasks
        // instead of queuing on the serial executor.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                CameraLoader cameraLoader = new CameraLoader();
                cameraLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Reposting after execute keeps the interval measured from the start of each tick.
                // A slow load does not delay the next one.
                handler.postDelayed(this, 30000); //30 seconds
            }
        };
        // The first camera load waits one second after creation.
        handler.postDelayed(runnable, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops future ticks only; a CameraLoader that is already executing is not cancelled here.
        handler.removeCallbacks(runnable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button closes the screen with the slide-out animation. The method returns true
        // for every item.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.animation_right2, R.anim.animation_right);
        }
        return true;
    }

    /**
     * This function is responsible for order take process. If the order is still active, it is taken
     * by the current User; otherwise the reasons returned are shown.
     */
    public void orderTakeButtonClick(View v) {
        // The order is fetched again so the decision uses its current server status, not the
        // status it had when this screen opened. If the lookup reports an error, nothing is shown.
        TaxiOrder.findByIdInBackground("" + orderId, new FindMTCallback<TaxiOrder>() {
                    @Override
                    public void done(final String result, Exception e) {
                        if (e == null) {
                            // An empty result, an order no longer there, counts as not active.
                            List<TaxiOrder> found = MobiTaxiUtil.stringToArray(result, TaxiOrder[].class);
                            TaxiOrder o = found != null && found.size() > 0 ? found.get(0) : null;
                            // Only the exact status "ORDER_ACTIVE" allows taking the order. Any
                            // other status, or no order at all, shows order_not_active.
                            if (o != null && o.getStatus().equals("ORDER_ACTIVE")) {
                                // In takeOrder's callback, a null map means success and closes the
                                // screen. Otherwise the map's "result" entry lists message codes
                                // that explain why the order could not be taken.
                                MobiTaxiUtil.takeOrder(OrderMapActivity.this, orderId, userId, new MTCallback() {
                                    @Override
                                    public void done(Map object, Exception e) {
                                        if (object == null) {
                                            finish();
                                            overridePendingTransition(R.anim.animation_right2, R.anim.animation_right);
                                        } else {
                                            // Example: codes ["a","b"] build "1) <text of a>. \n2)
                                            // <text of b>. \n". Each code must name an existing
                                            // string resource, since getIdentifier returns 0
                                            // otherwise and getString(0) throws.
                                            List<String> l = (List<String>) object.get("result");
                                            String message = "";
                                            int index = 1;
                                            for (String msgCode : l) {
                                                // resolve the message code to a string resource
                                                int resourceId = getResources().getIdentifier(msgCode,
                                                        "string", getApplicationContext().getPackageName());
                                                message += index + ") " + getString(resourceId) + ". \n";
                                                index++;
                                            }
                                            Toast t = Toast.makeText(OrderMapActivity.this, message, Toast.LENGTH_LONG);
                                            t.show();
                                        }
                                    }
                                });
                            } else {
                                Toast t = Toast.makeText(OrderMapActivity.this, getString(R.string.order_not_active), Toast.LENGTH_LONG);
                                t.show();
                            }
                        }
                    }
                }
        );
    }

    /**
     * This function is responsible for order cancellation. It opens a confirm dialog and if the User confirms
     * the action, the order becomes active again, its 'performerId' is cleared and the debt is saved.
     */
    public void orderDropButtonClick(View v) {
        // COMMISSION is read as a whole-number percentage and must parse as an int.
        int commission = Integer.parseInt(MobiTaxiUtil.getAppSettings("COMMISSION"));
        // Integer arithmetic truncates. Price 2000 with commission 10 gives 200, and price 999
        // with commission 5 gives 4995/100 = 49.
        int debt = (price * commission / 100);
        // create confirm dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) means the back key does not dismiss the dialog; the user must pick
        // one of the two buttons.
        builder.setMessage(getString(R.string.really_cancel_order) + " (" + getString(R.string.commission) + " " + debt + "KZT)")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes_cancel_order), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The order is looked up again, and changes are made only when exactly one
                        // order comes back; zero or several results change nothing.
                        TaxiOrder.findByIdInBackground("" + orderId, new FindMTCallback<TaxiOrder>() {
                            @Override
                            public void done(String result, Exception e) {
                                if (e == null) {
                                    List<TaxiOrder> l = MobiTaxiUtil.stringToArray(result, TaxiOrder[].class);
                                    if (l != null && l.size() == 1) {
                                        final TaxiOrder order = l.get(0);
                                        // Reopening the order sets its status back to active and
                                        // clears its performer before it is saved.
                                        order.setStatus("ORDER_ACTIVE");
                                        order.setPerformerId(null);
                                        order.saveInBackground(new SaveMTCallback() {
                                            @Override
                                            public void done(MobiTaxiObject object, Exception e) {
                                                // The debt and the follow-up checks run only after
                                                // the save succeeds. saveUserDebt receives the order
                                                // price and the order id, and the commission shown
                                                // in the dialog is computed here only for display.
                                                if (e == null) {
                                                    // save debt to User object
                                                    MobiTaxiUtil.saveUserDebt(OrderMapActivity.this, userId, price, order.getOrderId());
                                                    // the checks see the order reopened
                                                    MobiTaxiUtil.checkIfUserHasOrdersInWork(OrderMapActivity.this);
                                                    MobiTaxiUtil.checkIfUserControlled(OrderMapActivity.this);
                                                }
                                            }
                                        });

                                        // This toast appears as soon as one order is found, before
                                        // the save completes and whether or not it succeeds.
                                        Toast t = Toast.makeText(OrderMapActivity.this, getString(R.string.order_cancelled), Toast.LENGTH_LONG);
                                        t.show();
                                    }
                                } else {
                                    // A lookup error is shown through the application context
                                    // rather than the activity.
                                    Toast t = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
                                    t.show();
                                }
                            }
                        });
                        // The dialog cancel and finish() run as soon as the lookup is started.
                        // They do not wait for the lookup or the save to complete.
                        dialog.cancel();
                        finish();
                        overridePendingTransition(R.anim.animation_right2, R.anim.animation_right);
                    }
                })
                .setNegativeButton(getString(R.string.no_dont_cancel_order), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining only closes the dialog; no request is sent and the screen
                        // stays open.
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * This function is responsible for order done process. When User pressed button 'Done', then
     * order status will be changed and after that the User who created the order can be rated.
     */
    public void orderDoneButtonClick(View v) {
        // Completing runs lookup, then status change to ORDER_DONE, then save, and only after a
        // successful save shows the rating dialog.
        TaxiOrder.findByIdInBackground("" + orderId, new FindMTCallback<TaxiOrder>() {
            @Override
            public void done(String result, Exception e) {
                if (e == null) {
                    List<TaxiOrder> l = MobiTaxiUtil.stringToArray(result, TaxiOrder[].class);
                    // With zero or several results nothing happens and the screen stays open. A
                    // failed save likewise shows nothing.
                    if (l != null && l.size() == 1) {
                        final TaxiOrder order = l.get(0);
                        order.setStatus("ORDER_DONE");
                        order.saveInBackground(new SaveMTCallback() {
                            @Override
                            public void done(MobiTaxiObject obj, Exception e) {
                                if (e == null) {
                                    // The checks run after the status change so they see the order
                                    // as done.
                                    MobiTaxiUtil.checkIfUserHasOrdersInWork(OrderMapActivity.this);
                                    MobiTaxiUtil.checkIfUserControlled(OrderMapActivity.this);
                                    Toast t = Toast.makeText(OrderMapActivity.this, getString(R.string.order_done), Toast.LENGTH_LONG);
                                    t.show();

                                    // rating dialog, where the current User rates the User who created the order
                                    final Dialog dialogRatingBox = new Dialog(OrderMapActivity.this);
                                    dialogRatingBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialogRatingBox.setContentView(R.layout.user_rating_layout);
                                    userRatingBar = (RatingBar) dialogRatingBox.findViewById(R.id.userRatingBar);
                                    // The rating starts at 5 stars, so pressing OK without
                                    // touching the bar submits 5.
                                    userRatingBar.setRating(5);

                                    // The rated user is the order's creator, read from the object
                                    // the save callback returns, which is cast to TaxiOrder.
                                    final int orderUserId = ((TaxiOrder) obj).getUserId();
                                    Button userRatingOkButton = (Button) dialogRatingBox.findViewById(R.id.userRatingOkButton);

                                    userRatingOkButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The rating is read from the shared userRatingBar
                                            // field set when this dialog was built.
                                            float rating = userRatingBar.getRating();
                                            final UserRating userRating = new UserRating();
                                            userRating.setUserId(orderUserId);
                                            userRating.setRating(rating);
                                            userRating.setRateDate(new Date());
                                            userRating.setRater(userId);
                                            // The rating carries the creator as the rated user,
                                            // the current user as the rater, and the current time
                                            // as the rating date.
                                            MobiTaxiUtil.saveUserRating(OrderMapActivity.this, userRating, orderUserId);
                                            dialogRatingBox.cancel();
                                            // Closing here happens right after the save is
                                            // started, without waiting for it to finish.
                                            finish();
                                        }
                                    });

                                    dialogRatingBox.show();
                                }
                            }
                        });
                    }
                } else {
                    // A failed lookup shows the error and closes the screen, unlike the take flow,
                    // which stays silent.
                    Toast t = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
                    t.show();
                    finish();
                }
            }
        });
    }

    /**
     * Leaves the screen without changing the order.
     */
    public void orderCancelButtonClick(View v) {
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to analytics on every resume, not only on creation.
        MobiTaxiUtil.sendActivityToGA(mTracker, this.getLocalClassName());
        // Retries map setup in case the map was not ready during onCreate.
        setUpMapIfNeeded();
    }

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // getMap can return null when the map is not available yet. mMap then stays null, so
            // the next onResume tries again and setUpMap runs at most once.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.orderMap))
                    .getMap();
            if (mMap != null) {
                // The Map is verified. It is now safe to manipulate the map, once.
                // Enable MyLocation Layer of Google Map
                mMap.setMyLocationEnabled(true);
                // Disables the map toolbar that Google Maps shows when a marker is tapped.
                mMap.getUiSettings().setMapToolbarEnabled(false);
                setUpMap();
            }
        }
    }

    private void setUpMap() {
        // Adds the origin and destination pins with their own icons, draws the route between them
        // with MobiTaxiUtil.drawPath, then centers the camera on the origin at zoom 13.
        mMap.addMarker(new MarkerOptions().position(new LatLng(fromLatitude, fromLongitude)).title(getString(R.string.trip_from_here))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.from_pin_half)));
        mMap.addMarker(new MarkerOptions().position(new LatLng(toLatitude, toLongitude)).title(getString(R.string.trip_to_here))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.to_pin_half)));
        MobiTaxiUtil.drawPath(null, new LatLng(fromLatitude, fromLongitude), new LatLng(toLatitude, toLongitude), mMap, null);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(fromLatitude, fromLongitude), 13));
    }

    /**
     * This class is responsible for background camera loading from DB and after that showing
     * cameras on the map as markers. Older cameras get a different icon than newer ones.
     */
    private class CameraLoader extends AsyncTask<Void, Void, List<CameraLocation>> {

        private Context context;

        public CameraLoader() {
            super();
        }

        public CameraLoader(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<CameraLocation> doInBackground(Void... params) {
            // Settings are queried only while both values are still -1. If just one of them is
            // found, the other keeps -1 but no further query runs. If neither is found, the query
            // repeats on every tick.
            if(cameraLifetime == -1 && sameCameraRadius == -1){
                ParseQuery<AppSettings> query = AppSettings.getQuery();
                try {
                    // find() is a blocking network call, which is acceptable here because
                    // doInBackground runs off the UI thread.
                    List<AppSettings> appSettings = query.find();
                    if(appSettings != null){
                        for(AppSettings as : appSettings){
                            if(as.getName().equals("CAMERA_LIFETIME")){
                                cameraLifetime = Integer.parseInt(as.getValue());
                            }
                            if(as.getName().equals("SAME_CAMERA_RADIUS")){
                                sameCameraRadius = Double.parseDouble(as.getValue());
                            }
                        }
                    }
                } catch (ParseException e) {
                    // On a query failure both values stay -1, so the next tick queries the
                    // settings again.
                    e.printStackTrace();
                }
            }

            // cameraLifetime is passed even when the setting was not found, in which case it is
            // still -1.
            List<CameraLocation> cameraLocations = MobiTaxiUtil.getCameraLocations(cameraLifetime);

            return cameraLocations;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(List<CameraLocation> result) {
            // The first run creates the list. Later runs remove the previous markers from the map
            // before adding new ones, so cameras that have disappeared are not left behind.
            if(cameraLocationMarkers == null){
                cameraLocationMarkers = new ArrayList<Marker>();
            } else {
                for(Marker marker : cameraLocationMarkers){
                    marker.remove();
                }
            }
            // A null or empty result adds no markers.
            if(result != null && !result.isEmpty()){
                Date now = new Date();
                Marker m;
                for(CameraLocation cameraLocation : result){
                    // Cameras detected within the last half lifetime get the current icon and
                    // older ones get the old icon. Example: lifetime 60 gives a 30-minute window
                    // of 1,800,000 ms; lifetime 45 gives 45/2 = 22 minutes because of integer
                    // division.
                    if(cameraLocation.getDetectedTime().getTime() > (new Date(now.getTime()-(cameraLifetime/2)*60*1000)).getTime()){
                        m = mMap.addMarker(new MarkerOptions().position(new LatLng(cameraLocation.getLatitude(), cameraLocation.getLongitude())).
                                icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_camera)));
                    } else {
                        m = mMap.addMarker(new MarkerOptions().position(new LatLng(cameraLocation.getLatitude(), cameraLocation.getLongitude())).
                                icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_camera_old)));
                    }

                    // Each new marker is recorded so the next run can remove it from the map.
                    cameraLocationMarkers.add(m);
                }
            }
        }

    }

}
