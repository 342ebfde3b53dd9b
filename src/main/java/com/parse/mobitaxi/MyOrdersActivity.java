/*
 * Shows the signed-in customer's taxi orders in a list that reloads every five seconds while the
 * screen is in front, and lets the customer act on an order according to its status. setUpList
 * queries the orders whose status is active, in work or archived, moves active orders more than 30
 * minutes past their date to archived, and hands the list to MyOrderListAdapter. The adapter
 * writes each order's id, status, price and performer into hidden row views. The item click
 * handler reads those hidden views back and opens a dialog for the order's status; the actions
 * there that change an order fetch it by id first, change its status, price or ratings, save it
 * and reload the list. onResume starts the periodic reload through handler and refresh, and
 * onPause stops it.
 */
package com.parse.mobitaxi;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.mobitaxi.api.APIUtil;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.SaveMTCallback;
import com.parse.mobitaxi.entity.MobiTaxiObject;
import com.parse.mobitaxi.entity.ParseTaxiOrder;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.UserCarOption;
import com.parse.mobitaxi.entity.UserCarRating;
import com.parse.mobitaxi.entity.UserLocation2;
import com.parse.mobitaxi.entity.UserProfile;
import com.parse.mobitaxi.entity.UserRating;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyOrdersActivity extends AppCompatActivity {

    /**
     * Request code for picking a contact; onActivityResult acts only on results that carry this
     * code.
     */
    private final static int CONTACT_PICKER=0;
    ListView myOrdersListView;
    ProgressDialog progressDialog;
    Toolbar toolbar;
    MyOrderListAdapter listAdapter;
    /**
     * Last list loaded by setUpList, replaced on each successful reload.
     */
    List<TaxiOrder> orderList;
    SharedPreferences preferences;
    private Bundle bndlAnimation;
    /**
     * The signed-in user's numeric id, parsed once in onCreate; it filters the order query and is
     * recorded as rater and debtor by the dialog actions.
     */
    private int userId;
    /**
     * Price of the row last clicked; a successful +50 increase updates it so the toast and button
     * label show the new amount.
     */
    private int price;
    private TextView totalAvailableCarsCountTextView;

    /**
     * Car options of drivers, set by DriverCarOptionsLoader and read by setAvailableCarsCount.
     */
    private List<UserCarOption> optionList;

    private CheckBox carFreeWifiCheckBox;
    private CheckBox carNonSmokingCheckBox;
    private CheckBox carAllBeltsWorkCheckBox;
    private CheckBox carAirConditionerCheckBox;
    private CheckBox carHasChildrenSeatCheckBox;
    /**
     * Nearby user locations, filled in the background when an active order is clicked; a failed or
     * empty lookup leaves the previous value.
     */
    private List<UserLocation2> locationList;


    /**
     * Status text last shown for each order id, kept across the five-second reloads so a rebuilt
     * row starts with the previous text, such as a driver's car details, until its own lookup
     * returns.
     */
    private Map<String, String> statusMap;

    /**
     * Task that reloads the list and posts itself again five seconds later, so one post keeps it
     * running until onPause removes it.
     */
    private Runnable refresh;

    private Handler handler;

    private NotificationManager notificationManager;

    /**
     * Set to true by OnCheckBoxChange whenever a car option box is toggled.
     */
    private boolean optionsChanged = false;

    private int radiusInKm = 25;

    private Tracker mTracker;

    /**
     * Reports the screen to analytics and restarts the reload loop; handler and refresh are built
     * here only if missing, and the first run is posted with no delay so the list updates as soon
     * as the screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();

        MobiTaxiUtil.sendActivityToGA(mTracker, getLocalClassName());

        if (handler == null) {
            handler = new Handler();
        }
        if (refresh == null) {
            refresh = new Runnable() {
                public void run() {
                    setUpList();
                    handler.postDelayed(this, 5000);
                }
            };
        }
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        // Stops the reload loop and closes a visible progress dialog; removeCallbacks drops every
        // pending post of refresh, so no reload runs while the screen is paused.
        super.onPause();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        if (handler != null && refresh != null) {
            handler.removeCallbacks(refresh);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the toolbar and analytics tracker, shows the progress dialog, loads the list
        // once, schedules the periodic reload and attaches the row click handler that drives every
        // order action.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_orders);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTracker = ((ParseApplication) getApplication()).getDefaultTracker();

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        statusMap = new HashMap<String, String>();

        // Slide animation bundle passed to the startActivity calls below.
        bndlAnimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation_left, R.anim.animation_left2).toBundle();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        // Stays up until a setUpList callback or onPause cancels it.
        progressDialog.show();
        preferences = getSharedPreferences("kz.mobitaxi", MODE_PRIVATE);

        // Integer.parseInt throws NumberFormatException if the stored id is not a plain integer,
        // so the screen needs a numeric user id to open.
        userId = Integer.parseInt(MobiTaxiUtil.getUserId(this));

        setUpList();
        handler = new Handler();
        refresh = new Runnable() {
            public void run() {
                setUpList();
                handler.postDelayed(this, 5000);
            }
        };
        // The first periodic run is delayed five seconds because setUpList was just called
        // directly.
        handler.postDelayed(refresh, 5000);

        myOrdersListView = (ListView) findViewById(R.id.myOrdersListView);
        myOrdersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // The row's data comes back from the hidden TextViews filled in getView; orderId
                // and price must parse as integers. performerId stays text because getView only
                // sets it on rows whose status is ORDER_IN_WORK or ORDER_DRIVER_ARRIVED.
                int orderId = Integer.parseInt(((TextView) view.findViewById(R.id.myOrderIdHiddenTextView)).getText().toString());
                String status = ((TextView) view.findViewById(R.id.myOrderStatusHiddenTextView)).getText().toString();
                final String performerId = ((TextView) view.findViewById(R.id.myOrderPerformerHiddenTextView)).getText().toString();
                price = Integer.parseInt(((TextView) view.findViewById(R.id.myOrderPriceHiddenTextView)).getText().toString());

                // Each branch matches one status string; a row with any other status, such as
                // ORDER_DRIVER_ARRIVED, does nothing when clicked.
                if (status.equals("ORDER_ACTIVE")) {
                    // Fetches the order for its pickup point and then loads nearby user locations
                    // into locationList; the dialog below opens without waiting for either call.
                    TaxiOrder.findByIdInBackground(orderId + "", new FindMTCallback<TaxiOrder>() {
                        @Override
                        public void done(String json, Exception e) {
                            if (e == null) {
                                List<TaxiOrder> orderList = MobiTaxiUtil.stringToArray(json, TaxiOrder[].class);
                                // The lookup is by id, so the first element is taken as the order.
                                TaxiOrder order = orderList.get(0);

                                APIUtil.getNearbyUserLocations(order.getFromLatitude(), order.getFromLongitude(), userId, new FindMTCallback<UserLocation2>() {
                                    @Override
                                    public void done(String json, Exception e) {
                                        if (e == null && json != null && !json.equals("")) {
                                            locationList = MobiTaxiUtil.stringToArray(json, UserLocation2[].class);
                                        }
                                    }
                                });

                            }
                        }
                    });

                    final Dialog dialog = new Dialog(MyOrdersActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.my_active_order_dialog_box_layout);

                    Button orderActiveCancelButton = (Button) dialog.findViewById(R.id.orderActiveCancelButton);
                    Button myOrderNearbyDriversButton = (Button) dialog.findViewById(R.id.myOrderNearbyDriversButton);
                    Button myOrderDialogCancelButton = (Button) dialog.findViewById(R.id.myOrderDialogCancelButton);
                    // Final so the save callback further down can change its label and enabled
                    // state.
                    final Button increaseOrderPriceButton = (Button) dialog.findViewById(R.id.increaseOrderPriceButton);

                    // Shows the price read from the row, e.g. a row price of 500 gives the price
                    // label followed by ": 500 +50", all in upper case.
                    increaseOrderPriceButton.setText((getString(R.string.price) + ": " + price + " +50").toUpperCase());

                    increaseOrderPriceButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The status check runs on a freshly fetched copy: if the order is no
                            // longer ORDER_ACTIVE the price is left alone and the button is
                            // disabled.
                            TaxiOrder.findByIdInBackground(orderId+"", new FindMTCallback<TaxiOrder>() {
                                @Override
                                public void done(String json, Exception e) {
                                    if (e == null) {
                                        List<TaxiOrder> orderList = MobiTaxiUtil.stringToArray(json, TaxiOrder[].class);
                                        final TaxiOrder order = orderList.get(0);
                                        if (order.getStatus().equals("ORDER_ACTIVE")) {
                                            // 50 is added to the stored price, not to the one
                                            // shown: a stored 550 becomes 600 even if the row
                                            // still showed 500.
                                            price = order.getPrice() + 50;
                                            order.setPrice(price);
                                            order.saveInBackground(new SaveMTCallback() {
                                                @Override
                                                public void done(MobiTaxiObject object, Exception e) {
                                                    if (e == null) {
                                                        Toast.makeText(MyOrdersActivity.this, getString(R.string.current_order_price) + " " + price, Toast.LENGTH_SHORT).show();
                                                        // After a successful save the label is set again
                                                        // without the upper-casing used when the dialog
                                                        // opened.
                                                        increaseOrderPriceButton.setText(getString(R.string.price) + ": " + price + " +50");
                                                        setUpList();
                                                    }
                                                    else {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                        else {
                                            Toast.makeText(MyOrdersActivity.this, getString(R.string.order_accepted_already), Toast.LENGTH_SHORT).show();
                                            increaseOrderPriceButton.setText(getString(R.string.orders_in_work));
                                            increaseOrderPriceButton.setEnabled(false);
                                        }
                                    }
                                }
                            });
                        }
                    });

                    myOrderNearbyDriversButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TaxiOrder.findByIdInBackground(orderId+"", new FindMTCallback<TaxiOrder>() {
                                @Override
                                public void done(String json, Exception e) {
                                    if (e == null) {
                                        List<TaxiOrder> orderList = MobiTaxiUtil.stringToArray(json, TaxiOrder[].class);
                                        TaxiOrder order = orderList.get(0);

                                        // The map needs both pickup coordinates; an order lacking
                                        // either gets a toast instead.
                                        if (order.getFromLatitude() != null && order.getFromLongitude() != null) {
                                            Intent intent = new Intent(MyOrdersActivity.this, DriversNearbyMapActivity.class);
                                            intent.putExtra("latitude", order.getFromLatitude());
                                            intent.putExtra("longitude", order.getFromLongitude());
                                            intent.putExtra("price", order.getPrice());
                                            intent.putExtra("orderId", orderId);
                                            intent.putExtra("flag", true);
                                            startActivity(intent, bndlAnimation);
                                            // finish removes this screen from the back stack once
                                            // the map is started.
                                            finish();
                                        }
                                        else {
                                            Toast.makeText(getApplicationContext(), getString(R.string.could_not_show_order_on_map), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                            // The dialog closes at once; the fetch and the map launch finish after
                            // it.
                            dialog.cancel();
                        }
                    });

                    orderActiveCancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Asks for confirmation in a separate alert; the order dialog is
                            // closed right after the alert is shown.
                            AlertDialog.Builder builder = new AlertDialog.Builder(MyOrdersActivity.this);
                            builder.setMessage(getString(R.string.really_cancel_order))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.yes_cancel_order),
                                            new DialogInterface.OnClickListener() {
                                                // Inside this listener the name dialog refers to the
                                                // alert's DialogInterface, hiding the outer Dialog,
                                                // so the cancel below closes the alert.
                                                public void onClick(DialogInterface dialog, int id) {
                                                    TaxiOrder.findByIdInBackground(orderId+"", new FindMTCallback<TaxiOrder>() {
                                                        @Override
                                                        public void done(String json, Exception e) {
                                                            if (e == null) {
                                                                List<TaxiOrder> orderList = MobiTaxiUtil.stringToArray(json, TaxiOrder[].class);
                                                                TaxiOrder order = orderList.get(0);

                                                                order.setStatus("ORDER_CANCELLED");
                                                                // The save is not awaited; the debt update, reload
                                                                // and toast follow at once.
                                                                order.saveInBackground();

                                                                // Positive points tied to the order go to
                                                                // MobiTaxiUtil.updateUserDebt; null or zero points
                                                                // skip the call.
                                                                if (order.getPoints() != null && order.getPoints() > 0) {
                                                                    int points = order.getPoints();
                                                                    MobiTaxiUtil.updateUserDebt(userId, points);
                                                                }

                                                                setUpList();
                                                                dialog.cancel();

                                                                Toast.makeText(MyOrdersActivity.this, getString(R.string.order_cancelled), Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });

                                                }
                                            })
                                    .setNegativeButton(getString(R.string.no_dont_cancel_order),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                            dialog.cancel();
                        }
                    });

                    myOrderDialogCancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            dialog.cancel();
                        }
                    });

                    dialog.show();

                }
                else if (status.equals("ORDER_DONE")) {
                    // A finished order opens the profile of the driver who performed it.
                    TaxiOrder.findByIdInBackground(orderId+"", new FindMTCallback<TaxiOrder>() {
                        @Override
                        public void done(String json, Exception e) {
                            if (e == null) {
                                List<TaxiOrder> orderList = MobiTaxiUtil.stringToArray(json, TaxiOrder[].class);
                                TaxiOrder order = orderList.get(0);
                                Intent intent = new Intent(MyOrdersActivity.this, DriverProfileActivity.class);
                                intent.putExtra("performerId", order.getPerformerId());
                                startActivity(intent);
                            }
                        }
                    });
                }
                else if (status.equals("ORDER_IN_WORK")) {
                    final Dialog dialog = new Dialog(MyOrdersActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.my_order_dialog_box_layout);

                    Button myOrderShowMapButton = (Button) dialog.findViewById(R.id.myOrderShowMapButton);
                    Button myOrderDriverInfoButton = (Button) dialog.findViewById(R.id.myOrderDriverInfoButton);
                    Button myOrderDriverCallButton = (Button) dialog.findViewById(R.id.myOrderDriverCallButton);
                    Button myOrderDialogCancelButton = (Button) dialog.findViewById(R.id.myOrderDialogCancelButton);
                    Button myOrderCancelButton = (Button) dialog.findViewById(R.id.myOrderCancelButton);
                    // Hidden until the fetch below finds the order at least one hour past its
                    // date.
                    final Button myOrderDoneButton = (Button) dialog.findViewById(R.id.myOrderDoneButton);

                    TaxiOrder.findByIdInBackground(orderId+"", new FindMTCallback<TaxiOrder>() {
                        @Override
                        public void done(String json, Exception e) {
                            if (e == null) {
                                List<TaxiOrder> orderList = MobiTaxiUtil.stringToArray(json, TaxiOrder[].class);
                                final TaxiOrder order = orderList.get(0);

                                long offset = 3600000; // one hour idle_time

                                Date currentDate = new Date();
                                // Example: order date 14:00 and now 15:00 give diff 3600000, equal
                                // to offset, so the done button appears; at 14:59 it stays hidden.
                                long diff = currentDate.getTime() - order.getDate().getTime();

                                if (diff >= offset) {
                                    myOrderDoneButton.setVisibility(View.VISIBLE);
                                    myOrderDoneButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // Marks the order done, closes this dialog and reloads
                                            // the list, then opens the rating box for the order's
                                            // performer.
                                            order.setStatus("ORDER_DONE");
                                            order.saveInBackground();
                                            dialog.cancel();
                                            setUpList();

                                            final Dialog dialogRatingBox = new Dialog(MyOrdersActivity.this);
                                            dialogRatingBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialogRatingBox.setContentView(R.layout.taxi_rating_layout);

                                            final RatingBar driverRatingBar = (RatingBar) dialogRatingBox.findViewById(R.id.driverRatingBar);
                                            final RatingBar carRatingBar = (RatingBar) dialogRatingBox.findViewById(R.id.carRatingBar);

                                            // Both bars start at zero and take the driver's stored
                                            // driver and car ratings once the profile arrives;
                                            // with no profile found they stay at zero.
                                            driverRatingBar.setRating(0f);
                                            carRatingBar.setRating(0f);

                                            UserProfile.findByUserIdInBackground(order.getPerformerId(), new FindMTCallback<UserProfile>() {
                                                @Override
                                                public void done(String json, Exception e) {
                                                    if (e == null) {
                                                        List<UserProfile> profileList = MobiTaxiUtil.stringToArray(json, UserProfile[].class);

                                                        if (profileList != null && profileList.size() > 0) {
                                                            UserProfile userProfile = profileList.get(0);
                                                            driverRatingBar.setRating(userProfile.getRating().floatValue());
                                                            carRatingBar.setRating(userProfile.getCarRating().floatValue());
                                                        }
                                                    }
                                                }
                                            });
                                            final Button userRatingOkButton = (Button) dialogRatingBox.findViewById(R.id.userRatingOkButton);
                                            userRatingOkButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Saves the driver and car ratings as two separate
                                                    // records, each with this user as rater and the
                                                    // performer as rated user, then closes the box.
                                                    float rating = driverRatingBar.getRating();
                                                    UserRating userRating = new UserRating();

                                                    userRating.setUserId(order.getPerformerId());
                                                    userRating.setRating(rating);
                                                    userRating.setRateDate(new Date());
                                                    userRating.setRater(userId);

                                                    MobiTaxiUtil.saveUserRating(MyOrdersActivity.this, userRating, order.getPerformerId());

                                                    float carRating = carRatingBar.getRating();
                                                    UserCarRating userCarRating = new UserCarRating();

                                                    userCarRating.setUserId(order.getPerformerId());
                                                    userCarRating.setRating(carRating);
                                                    userCarRating.setRateDate(new Date());
                                                    userCarRating.setRater(userId);

                                                    MobiTaxiUtil.saveUserCarRating(MyOrdersActivity.this, userCarRating, order.getPerformerId());

                                                    dialogRatingBox.cancel();

                                                }
                                            });

                                            dialogRatingBox.show();
                                        }
                                    });
                                }

                            }
                        }
                    });

                    myOrderDriverCallButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.cancel();
                            // Pads the performer id with leading zeros to five characters before
                            // looking up the user, e.g. "42" becomes "00042"; an id of five or
                            // more characters gets no zeros.
                            String prePerformerId = "";
                            for (int k = 0; k < 5 - performerId.length(); k++) {
                                prePerformerId += "0";
                            }
                            ParseUser user = MobiTaxiUtil.getUser(MyOrdersActivity.this, prePerformerId + performerId);
                            // The user's username is used as the phone number; ACTION_DIAL only
                            // opens the dialer with it and does not place the call.
                            String uri = "tel:" + user.getUsername();
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                            startActivity(intent, bndlAnimation);
                        }
                    });

                    myOrderShowMapButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Opens the driver map with the performer, price and pickup point of a
                            // freshly fetched copy; the dialog closes before the fetch returns.
                            TaxiOrder.findByIdInBackground(orderId+"", new FindMTCallback<TaxiOrder>() {
                                @Override
                                public void done(String json, Exception e) {
                                    if (e == null) {
                                        List<TaxiOrder> orderList = MobiTaxiUtil.stringToArray(json, TaxiOrder[].class);
                                        TaxiOrder order = orderList.get(0);
                                        Intent intent = new Intent(MyOrdersActivity.this, DriverMapsActivity.class);
                                        intent.putExtra("performerId", order.getPerformerId());
                                        intent.putExtra("orderPrice", order.getPrice());
                                        intent.putExtra("latitude", order.getFromLatitude());
                                        intent.putExtra("longitude", order.getFromLongitude());
                                        startActivity(intent, bndlAnimation);
                                    }
                                }
                            });
                            dialog.cancel();
                        }
                    });

                    myOrderDriverInfoButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Opens the performer's profile from a freshly fetched copy of the
                            // order.
                            TaxiOrder.findByIdInBackground(orderId+"", new FindMTCallback<TaxiOrder>() {
                                @Override
                                public void done(String json, Exception e) {
                                    if (e == null) {
                                        List<TaxiOrder> orderList = MobiTaxiUtil.stringToArray(json, TaxiOrder[].class);
                                        TaxiOrder order = orderList.get(0);
                                        Intent intent = new Intent(MyOrdersActivity.this, DriverProfileActivity.class);
                                        intent.putExtra("performerId", order.getPerformerId());
                                        startActivity(intent, bndlAnimation);
                                    }
                                }
                            });
                            dialog.cancel();
                        }
                    });

                    myOrderCancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // The order dialog is replaced by a confirmation dialog before
                            // anything changes.
                            dialog.cancel();
                            final Dialog cdialog = new Dialog(MyOrdersActivity.this);
                            cdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            cdialog.setContentView(R.layout.my_order_cancel_dialog_box_layout_2);

                            Button myOrderOkDialogCancelButton = (Button) cdialog.findViewById(R.id.myOrderOkDialogButton);
                            Button myOrderCancelDialogCancelButton = (Button) cdialog.findViewById(R.id.myOrderCancelDialogButton);

                            myOrderOkDialogCancelButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // On confirmation, records a zero rating with this user as
                                    // both rater and rated user, readable by everyone, then
                                    // cancels the order.
                                    UserRating rating = new UserRating();
                                    rating.setRater(userId);
                                    rating.setRateDate(new Date());
                                    rating.setUserId(userId);
                                    rating.setRating(0d);
                                    ParseACL acl = new ParseACL();
                                    acl.setPublicReadAccess(true);
                                    rating.setACL(acl);
                                    rating.saveInBackground();

                                    TaxiOrder.findByIdInBackground(orderId+"", new FindMTCallback<TaxiOrder>() {
                                        @Override
                                        public void done(String json, Exception e) {
                                            if (e == null) {
                                                List<TaxiOrder> orderList = MobiTaxiUtil.stringToArray(json, TaxiOrder[].class);
                                                TaxiOrder order = orderList.get(0);
                                                order.setStatus("ORDER_CANCELLED");
                                                // The list reloads in the save callback whether or
                                                // not the save failed.
                                                order.saveInBackground(new SaveMTCallback() {
                                                    @Override
                                                    public void done(MobiTaxiObject object, Exception e) {
                                                        setUpList();
                                                    }
                                                });

                                                // Same debt rule as for cancelling an active order:
                                                // only positive points are passed on.
                                                if (order.getPoints() != null && order.getPoints() > 0) {
                                                    int points = order.getPoints();
                                                    MobiTaxiUtil.updateUserDebt(userId, points);
                                                }

                                            }
                                        }
                                    });
                                    cdialog.cancel();
                                }
                            });
                            myOrderCancelDialogCancelButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    cdialog.cancel();
                                }
                            });
                            cdialog.show();
                        }
                    });

                    myOrderDialogCancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            dialog.cancel();
                        }
                    });

                    dialog.show();
                }
                else if (status.equals("ORDER_ARCHIVED")) {

                    final Dialog adialog = new Dialog(MyOrdersActivity.this);
                    adialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    adialog.setContentView(R.layout.my_archived_order_dialog_box_layout);

                    Button myOrderActivateButton = (Button) adialog.findViewById(R.id.myOrderActivateButton);
                    Button myOrderDeleteButton = (Button) adialog.findViewById(R.id.myOrderDeleteButton);
                    Button myOrderDialogCancelButton = (Button) adialog.findViewById(R.id.myOrderDialogCancelButton);

                    myOrderActivateButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Restores the order as active with the current date and time, which
                            // also restarts the 30-minute archiving window in setUpList.
                            TaxiOrder.findByIdInBackground(orderId+"", new FindMTCallback<TaxiOrder>() {
                                @Override
                                public void done(String json, Exception e) {
                                    if (e == null) {
                                        List<TaxiOrder> orderList = MobiTaxiUtil.stringToArray(json, TaxiOrder[].class);
                                        Calendar cal = Calendar.getInstance();
                                        TaxiOrder order = orderList.get(0);
                                        order.setStatus("ORDER_ACTIVE");
                                        order.setDate(new Date());
                                        int hour = cal.get(Calendar.HOUR_OF_DAY);
                                        int minute = cal.get(Calendar.MINUTE);
                                        // Zero-pads both parts to HH:mm, e.g. 9:05 gives "09:05"
                                        // and 14:30 gives "14:30".
                                        order.setTime((hour < 10 ? "0"+hour : hour) + ":" + (minute < 10 ? "0"+minute : minute));
                                        order.saveInBackground(new SaveMTCallback() {
                                            @Override
                                            public void done(MobiTaxiObject object, Exception e) {
                                                if (e == null) {
                                                    setUpList();
                                                    Toast.makeText(MyOrdersActivity.this, getString(R.string.order_restored), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                            adialog.cancel();
                        }
                    });

                    myOrderDeleteButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Marks the order removed and dated now; that status is outside
                            // setUpList's filter, so the row disappears on reload. Debt is updated
                            // only after the save succeeds.
                            TaxiOrder.findByIdInBackground(orderId+"", new FindMTCallback<TaxiOrder>() {
                                @Override
                                public void done(String json, Exception e) {
                                    if (e == null) {
                                        List<TaxiOrder> orderList = MobiTaxiUtil.stringToArray(json, TaxiOrder[].class);
                                        final TaxiOrder order = orderList.get(0);
                                        order.setStatus("ORDER_REMOVED");
                                        order.setDate(new Date());
                                        order.saveInBackground(new SaveMTCallback() {
                                            @Override
                                            public void done(MobiTaxiObject object, Exception e) {
                                                if (e == null) {
                                                    setUpList();

                                                    if (order.getPoints() != null && order.getPoints() > 0) {
                                                        int points = order.getPoints();
                                                        MobiTaxiUtil.updateUserDebt(userId, points);
                                                    }

                                                    Toast.makeText(MyOrdersActivity.this, getString(R.string.order_removed), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                            adialog.cancel();
                        }
                    });

                    myOrderDialogCancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            adialog.cancel();
                        }
                    });

                    adialog.show();
                }

            }
        });

    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case (CONTACT_PICKER) :
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor c = managedQuery(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        String phone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        Toast.makeText(this, phone, Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Row adapter over its own TaxiOrder list; the ArrayAdapter superclass is built without items,
     * so getCount reports list's size and getView reads only from list.
     */
    class MyOrderListAdapter extends ArrayAdapter<ParseTaxiOrder> {
        private Context context;
        private List<TaxiOrder> list;

        public MyOrderListAdapter(Context context, List<TaxiOrder> list) {
            super(context, R.layout.my_order_layout_new3);
            this.context = context;
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.my_order_layout_new3, parent, false);
            TextView orderFromMain = (TextView) rowView.findViewById(R.id.myOrderAddressFromMain);
            TextView orderToMain = (TextView) rowView.findViewById(R.id.myOrderAddressToMain);
            TextView orderPrice = (TextView) rowView.findViewById(R.id.myOrderPrice);
            TextView orderTime = (TextView) rowView.findViewById(R.id.myOrderTime);
            final TextView orderStatus = (TextView) rowView.findViewById(R.id.myOrderStatus);
            TextView orderDistance = (TextView) rowView.findViewById(R.id.orderDistance);

            TextView orderId = (TextView) rowView.findViewById(R.id.myOrderIdHiddenTextView);
            TextView orderStatusHidden = (TextView) rowView.findViewById(R.id.myOrderStatusHiddenTextView);
            TextView orderPriceHidden = (TextView) rowView.findViewById(R.id.myOrderPriceHiddenTextView);
            TextView orderPerformerHidden = (TextView) rowView.findViewById(R.id.myOrderPerformerHiddenTextView);

            RelativeLayout orderCommentLinearLayout = (RelativeLayout) rowView.findViewById(R.id.layout3);

            String from = list.get(position).getFromAddress();
            String to = list.get(position).getDestAddress();
            String price = list.get(position).getPrice().toString();
            String time = list.get(position).getTime();
            final String status = list.get(position).getStatus();
            final String id = list.get(position).getId()+"";
            Date date = list.get(position).getDate();
            String comment = list.get(position).getComment();

            // Status strings double as string resource names, e.g. ORDER_ACTIVE looks up a string
            // resource named ORDER_ACTIVE; getIdentifier returns 0 for an unknown name and
            // getString then throws, so every listed status needs a matching resource.
            final int resourceId = getResources().getIdentifier(status, "string", getApplicationContext().getPackageName());
            String orderFinalStatus = getString(resourceId);

            Calendar currCal = Calendar.getInstance();
            Calendar orderCal = Calendar.getInstance();
            orderCal.setTime(date);

            // Whole days between the two dates, both taken at noon, so that dates in another year count right.
            currCal.set(Calendar.HOUR_OF_DAY, 12);
            orderCal.set(Calendar.HOUR_OF_DAY, 12);
            // Minutes and seconds are not cleared, so up to an hour of difference remains;
            // rounding absorbs it and a daylight-saving shift too. Example: order tomorrow at
            // 08:10, now 22:40: both move to noon, the gap is 23.5 hours, 0.98 days, rounded to 1,
            // giving "tomorrow".
            int diff = (int) Math.round((orderCal.getTimeInMillis() - currCal.getTimeInMillis()) / 86400000d);
            String orderDay;

            if (diff == 0) {
                orderDay = getString(R.string.today);
            }
            else if (diff == 1) {
                orderDay = getString(R.string.tomorrow);
            }
            else if (diff == 2) {
                orderDay = getString(R.string.day_after_tomorrow);
            }
            else  {
                // Past dates, which give a negative diff, and dates three or more days ahead show
                // as dd.MM.yyyy.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                orderDay = sdf.format(date);
            }

            Double dist = list.get(position).getDistance();
            if (dist != null) {
                DecimalFormat df = new DecimalFormat("#0.0");
                // The distance is divided by 1000 and shown with one decimal, e.g. 1534.0 becomes
                // "1.5" followed by the kilometre string; a null distance shows " - ".
                String distance = df.format(dist/1000) + getString(R.string.kilometer);
                orderDistance.setText(distance);
            }
            else {
                orderDistance.setText(" - ");
            }

            orderFromMain.setText(from);
            orderToMain.setText(to);
            orderTime.setText(orderDay + " " + time);
            orderPrice.setText(price);
            orderId.setText(id);
            orderStatusHidden.setText(status);
            orderPriceHidden.setText(price);

            // Cached text is shown first; the branches below replace it, the in-work branch only
            // once its profile lookup returns.
            if (statusMap != null && statusMap.get(id) != null) {
                orderStatus.setText(statusMap.get(id));
            }

            // For orders a driver has taken, the status reads e.g. "<status>: Camry Toyota 123ABC"
            // from model, brand and number; a null or blank brand is left out, giving "<status>:
            // Camry 123ABC".
            if (status.equals("ORDER_IN_WORK") || status.equals("ORDER_DRIVER_ARRIVED")) {
                int performerId = list.get(position).getPerformerId();
                MobiTaxiUtil.getUserProfile(performerId, new FindMTCallback<UserProfile>() {
                    @Override
                    public void done(String json, Exception e) {
                        if (e == null) {
                            List<UserProfile> userProfileList = MobiTaxiUtil.stringToArray(json, UserProfile[].class);
                            if (userProfileList != null && userProfileList.size() > 0) {
                                UserProfile userProfile = userProfileList.get(0);
                                String carBrand = userProfile.getCarBrand();
                                orderStatus.setText(getString(resourceId) + ": " + userProfile.getCarModel() + (carBrand != null && carBrand.trim().length() != 0 ? " " + carBrand : "") + " " + userProfile.getCarNumber());
                                statusMap.put(id, getString(resourceId) + ": " + userProfile.getCarModel() + (carBrand != null && carBrand.trim().length() != 0 ? " " + carBrand : "") + " " + userProfile.getCarNumber());
                            }
                        }
                    }
                });
                // Written at once, before the profile lookup answers, so the click handler can
                // read the performer id from this row.
                orderPerformerHidden.setText(performerId+"");
            }
            else if (status.equals("ORDER_ARCHIVED")) {

                // Archived rows append the length of the archiving window, 1800000 / 60000 = 30,
                // giving e.g. "<status> 30 <min>".
                long offset = 1000l * 60l * 30l; // 30 min
                orderFinalStatus = orderFinalStatus + " " + ((int) (offset/60000)) + " " + getString(R.string.minute_in_short);
                orderStatus.setText(orderFinalStatus);
                statusMap.put(id, orderFinalStatus);
            }
            else {
                orderStatus.setText(orderFinalStatus);
                statusMap.put(id, orderFinalStatus);
            }

            // Status text is white for every status.
            int color = Color.WHITE;

            orderStatus.setTextColor(color);

            // The comment block is made visible only for a non-empty comment; otherwise it keeps
            // the visibility set in the layout.
            if (comment != null && !comment.equals("")) {
                orderCommentLinearLayout.setVisibility(View.VISIBLE);
                TextView orderCommentTextView = (TextView) rowView.findViewById(R.id.orderCommentTextView);
                orderCommentTextView.setText(comment);
            }

            return rowView;
        }

        @Override
        public int getCount() {
            return list.size();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow closes the screen; every item is reported as handled by returning true.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Loads this user's orders with status active, in work or archived, newest date first,
     * archives each active order more than 30 minutes past its date, and sets a new adapter over
     * the result. Every answer, including a failure, closes the progress dialog if it is showing.
     */
    public void setUpList() {

        String hql = "where o.userId = " + userId + " and o.status in ('ORDER_ACTIVE', 'ORDER_IN_WORK', 'ORDER_ARCHIVED') order by o.date desc";
        TaxiOrder.findByQueryInBackground(hql, new FindMTCallback<TaxiOrder>() {
            @Override
            public void done(String json, Exception e) {
                if (e == null) {
                    List<TaxiOrder> orderList = MobiTaxiUtil.stringToArray(json, TaxiOrder[].class);
                    if (orderList != null) {
                        Date currentDate = new Date();

                        List<TaxiOrder> newList = new ArrayList<TaxiOrder>();

                        // ARCHIVE OLD ORDERS
                        for (TaxiOrder order : orderList) {
                            long offset = 1000l * 60l * 30l; // 30 min

                            // Example: date 10:00 and now 10:31 give (10:00 − 10:31) + 30 min = −1
                            // min, below 0, so the order is archived; at 10:29 it stays active.
                            // The status changes on the listed object too, so the row shows
                            // archived before the save finishes.
                            if (order.getStatus().equals("ORDER_ACTIVE") && ((order.getDate().getTime() - currentDate.getTime()) + offset) < 0) {
                                order.setStatus("ORDER_ARCHIVED");
                                order.saveInBackground();
                            }
                            newList.add(order);
                        }

                        // Sorted by TaxiOrder's own ordering and then reversed, which replaces the
                        // order the query returned.
                        Collections.sort(orderList);
                        Collections.reverse(orderList);

                        // Kept in the field and handed to a new adapter on every successful
                        // reload.
                        MyOrdersActivity.this.orderList = orderList;
                        listAdapter = new MyOrderListAdapter(getApplicationContext(), orderList);
                        myOrdersListView.setAdapter(listAdapter);
                        listAdapter.notifyDataSetChanged();
                    }
                    else if (listAdapter != null) {
                        // The adapter shows its own list, not ArrayAdapter's, so that list is the one emptied.
                        listAdapter.list = new ArrayList<TaxiOrder>();
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    // A failed query leaves the current list on screen and only prints the
                    // message.
                    System.out.println(e.getMessage());
                }
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            }
        });
    }

    /**
     * Loads a user's average driver rating off the main thread for the id passed to execute and
     * puts it on ratingBar; it must be built with the RatingBar constructor, since the empty one
     * leaves ratingBar null for onPostExecute.
     */
    private class DriverRatingLoader extends AsyncTask<Integer, Void, Float> {

        RatingBar ratingBar;

        public DriverRatingLoader() {}

        public DriverRatingLoader(RatingBar ratingBar) {
            this.ratingBar = ratingBar;
        }

        @Override
        protected Float doInBackground(Integer... params) {
            return MobiTaxiUtil.getAverageRating(params[0]);
        }

        @Override
        protected void onPostExecute(Float rating) {
            ratingBar.setRating(rating);

        }
    }

    /**
     * Same as DriverRatingLoader but for the average car rating; it also needs the RatingBar
     * constructor so onPostExecute has a bar to update.
     */
    private class CarRatingLoader extends AsyncTask<Integer, Void, Float> {

        RatingBar ratingBar;

        public CarRatingLoader() {}

        public CarRatingLoader(RatingBar ratingBar) {
            this.ratingBar = ratingBar;
        }

        @Override
        protected Float doInBackground(Integer... params) {
            return MobiTaxiUtil.getCarAverageRating(params[0]);
        }

        @Override
        protected void onPostExecute(Float rating) {
            ratingBar.setRating(rating);
        }

    }

    /**
     * Any toggle of a car option box marks the options as changed and recounts the matching cars
     * at once.
     */
    private class OnCheckBoxChange implements CompoundButton.OnCheckedChangeListener {

        public OnCheckBoxChange() {}

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            optionsChanged = true;
            setAvailableCarsCount();
        }
    }

    /**
     * Runs a blocking Parse query on the background thread for the car options of the driver ids
     * in the first argument. A ParseException or an empty result gives null, and onPostExecute
     * then keeps the previous optionList; a non-empty result replaces it and refreshes the count.
     */
    private class DriverCarOptionsLoader extends AsyncTask<List<Integer>, Void, List<UserCarOption>> {
        @Override
        protected List<UserCarOption> doInBackground(List<Integer>... params) {
            List<Integer> driverIdList = params[0];
            ParseQuery<UserCarOption> carOptionQuery = UserCarOption.getQuery();
            carOptionQuery.whereContainedIn("userId", driverIdList);
            try {
                List<UserCarOption> carOptionList = carOptionQuery.find();

                if (carOptionList != null && carOptionList.size() > 0) {
                    return carOptionList;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<UserCarOption> carOptionList) {
            if (carOptionList != null && carOptionList.size() > 0) {
                optionList = carOptionList;
                setAvailableCarsCount();
            }
        }
    }

    /**
     * Counts options that meet every checked requirement; an unchecked box adds none. Example with
     * wifi and non-smoking checked: an option with both counts, one with only wifi or only
     * non-smoking does not. Does nothing while optionList is null, and needs the check boxes and
     * totalAvailableCarsCountTextView assigned before it runs.
     */
    private void setAvailableCarsCount() {
        if (optionList != null) {
            int total = 0;

            for (UserCarOption option : optionList) {
                boolean addFlag = true;
                if (carFreeWifiCheckBox.isChecked() && !option.hasFreeWifi()) {
                    addFlag = false;
                }

                if (carNonSmokingCheckBox.isChecked() && !option.isNonSmoking()) {
                    addFlag = false;
                }

                if (carAllBeltsWorkCheckBox.isChecked() && !option.doAllBeltsWork()) {
                    addFlag = false;
                }

                if (carAirConditionerCheckBox.isChecked() && !option.hasAirConditioner()) {
                    addFlag = false;
                }

                if (carHasChildrenSeatCheckBox.isChecked() && !option.hasChildrenSeat()) {
                    addFlag = false;
                }

                if (addFlag) {
                    total++;
                }
            }

            totalAvailableCarsCountTextView.setText(getString(R.string.total_available_cars) + ": " + total);
        }

    }
}
