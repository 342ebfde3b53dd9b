/*
 * Shows a driver the orders assigned to them that are still in work, and lets the driver act on
 * each one. getDriverOrders asks for orders whose performer is the stored user id and whose status
 * is ORDER_IN_WORK, then builds a new DriverOrderListAdapter. Each row of that adapter holds the
 * order id, status, price and passenger id in hidden text views. Tapping a row reads those hidden
 * values and opens a dialog where the driver can see the route on a map, hand the order back,
 * notify, open the passenger profile, or finish the order and rate the passenger. Each action
 * fetches the order by id again before changing it, and a Handler reloads the list every five
 * seconds while the screen is resumed.
 */
package com.parse.mobitaxi;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.SaveMTCallback;
import com.parse.mobitaxi.entity.MobiTaxiObject;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.UserProfile;
import com.parse.mobitaxi.entity.UserRating;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Screen state lives in fields so that the polling Runnable, the row-click dialogs and the async
 * callbacks all reach the same list view, adapter, user id and progress dialog.
 */
public class DriverOrdersActivity extends AppCompatActivity {

    private ListView driverOrdersListView;

    /**
     * A new instance replaces this one on every successful reload; it is not updated in place.
     */
    private DriverOrderListAdapter listAdapter;

    private Tracker mTracker;

    private NotificationManager notificationManager;

    /**
     * Slide animation options are built once in onCreate and passed when the map screen is
     * started.
     */
    private Bundle bndlAnimation;

    /**
     * Shown in onCreate and cancelled by the first getDriverOrders response, whether that response
     * succeeded or failed.
     */
    private ProgressDialog dialog;

    /**
     * Handler and refresh together form the polling loop. onPause removes refresh from this
     * handler, so both fields must hold the same objects between resume and pause.
     */
    private Handler handler;

    private Runnable refresh;

    /**
     * The signed-in driver's id, parsed once in onCreate. It is the performer in the list query,
     * the rater in ratings and the owner of recorded debt.
     */
    private int userId;

    /**
     * Reassigned each time the rating dialog is built; the OK listener reads the bar through this
     * field.
     */
    private RatingBar userRatingBar;

    @Override
    protected void onResume() {
        // Creating the Handler and Runnable only when they are null keeps the instances made in
        // onCreate, so onPause removes the same Runnable that was posted.
        super.onResume();
        // Reports this screen to the Google Analytics tracker taken from the application in
        // onCreate.
        MobiTaxiUtil.sendActivityToGA(mTracker, this.getLocalClassName());
        if (handler == null) {
            handler = new Handler();
        }
        if (refresh == null) {
            refresh = new Runnable() {
                public void run() {
                    getDriverOrders();
                    handler.postDelayed(this, 5000L);
                }
            };
        }
        // Posting at once reloads the list on every return to the screen; the runnable then posts
        // itself again every 5000 ms.
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // removeCallbacks drops every pending post of refresh, which ends the self-reposting chain
        // until the next onResume.
        if (handler != null && refresh != null)
            handler.removeCallbacks(refresh);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_orders);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // The home button is handled in onOptionsItemSelected, which finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Obtain the shared Tracker instance.
        ParseApplication application = (ParseApplication) getApplication();
        mTracker = application.getDefaultTracker();

        bndlAnimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation_left, R.anim.animation_left2).toBundle();

        dialog = new ProgressDialog(DriverOrdersActivity.this);
        dialog.setMessage(getString(R.string.please_wait));
        // The progress dialog stays up until the first list response arrives.
        dialog.show();

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The stored id is a string; parseInt throws NumberFormatException if it is not numeric,
        // so it must be set before this screen opens.
        userId = Integer.parseInt(MobiTaxiUtil.getUserId(this));

        driverOrdersListView = (ListView)findViewById(R.id.driverOrdersListView);

        // Reads the order details from hidden views in the tapped row, so it depends on getView
        // filling them. Every dialog button captures these values as final locals.
        driverOrdersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final Dialog dialogBox = new Dialog(DriverOrdersActivity.this);
                dialogBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogBox.setContentView(R.layout.driver_order_dialog_box_layout);
                // parseInt fails on an empty or non-numeric hidden value; getView writes the id,
                // price and passenger id as decimal text.
                final int orderId = Integer.parseInt(((TextView)view.findViewById(R.id.driverOrderIdHiddenTextView)).getText().toString());
                final int price = Integer.parseInt(((TextView)view.findViewById(R.id.driverOrderPriceHiddenTextView)).getText().toString());
                final int orderUserId = Integer.parseInt(((TextView)view.findViewById(R.id.driverOrderUserIdHiddenTextView)).getText().toString());

                String status = ((TextView)view.findViewById(R.id.driverOrderStatusHiddenTextView)).getText().toString();

                final Button myOrderShowMapButton = (Button) dialogBox.findViewById(R.id.myOrderShowMapButton);
                final Button myOrderCancelButton = (Button) dialogBox.findViewById(R.id.myOrderCancelButton);
                final Button myOrderSendNotificationButton = (Button) dialogBox.findViewById(R.id.myOrderSendNotificationButton);
                final Button myOrderPassengerInfoButton = (Button) dialogBox.findViewById(R.id.myOrderPassengerInfoButton);
                final Button myOrderDoneButton = (Button) dialogBox.findViewById(R.id.myOrderDoneButton);
                final Button myOrderDialogCancelButton = (Button) dialogBox.findViewById(R.id.myOrderDialogCancelButton);

                myOrderShowMapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Fetches the order again so the map uses current coordinates instead of
                        // row text; an empty result just closes the dialog.
                        TaxiOrder.findByIdInBackground(orderId + "", new FindMTCallback<TaxiOrder>() {
                            @Override
                            public void done(String object, Exception e) {
                                if (e == null) {
                                    List<TaxiOrder> list = MobiTaxiUtil.stringToArray(object, TaxiOrder[].class);
                                    if (list == null || list.isEmpty()) {
                                        dialogBox.cancel();
                                        return;
                                    }
                                    TaxiOrder order = list.get(0);
                                    double fromLatitude = order.getFromLatitude();
                                    double fromLongitude = order.getFromLongitude();
                                    double toLatitude = order.getDestLatitude();
                                    double toLongitude = order.getDestLongitude();

                                    // && binds tighter than ||, so the map is refused when either
                                    // endpoint is exactly (0, 0). For example, from (43.2, 76.9)
                                    // to (0, 0) disables the button and shows a toast, and the
                                    // dialog stays open.
                                    if (fromLatitude == 0 && fromLongitude == 0 || toLatitude == 0 && toLongitude == 0) {
                                        myOrderShowMapButton.setEnabled(false);
                                        Toast.makeText(DriverOrdersActivity.this, getString(R.string.could_not_show_order_on_map), Toast.LENGTH_LONG).show();
                                    } else {
                                        Intent intent = new Intent(DriverOrdersActivity.this, OrderMapActivity.class);
                                        // The comments are sent empty, and "DRIVER_ORDERS" tells
                                        // the map screen which list opened it.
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
                                        intent.putExtra("activity", "DRIVER_ORDERS");

                                        startActivity(intent, bndlAnimation);
                                        dialogBox.cancel();
                                    }
                                } else {
                                    Toast.makeText(DriverOrdersActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                    dialogBox.cancel();
                                }
                            }
                        });

                    }
                });
                myOrderCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Commission is a percentage read from app settings each time the button
                        // is pressed; parseInt throws if the setting is not numeric.
                        int commission = Integer.parseInt(MobiTaxiUtil.getAppSettings("COMMISSION"));
                        // Integer arithmetic truncates: price 999 with commission 15 gives 14985 /
                        // 100 = 149 KZT in the warning.
                        int debt = price * commission / 100;
                        AlertDialog.Builder builder = new AlertDialog.Builder(DriverOrdersActivity.this);
                        builder.setMessage(getString(R.string.really_cancel_order) + " " + "(" + getString(R.string.commission) + " " + debt + "KZT)")
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.yes_cancel_order),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                TaxiOrder.findByIdInBackground(orderId + "", new FindMTCallback<TaxiOrder>() {
                                                    @Override
                                                    public void done(String object, Exception e) {
                                                        if (e == null) {
                                                            List<TaxiOrder> list = MobiTaxiUtil.stringToArray(object, TaxiOrder[].class);
                                                            // Acts only on a result of exactly one order; zero
                                                            // or several results do nothing and show no message.
                                                            if (list != null && list.size() == 1) {
                                                                final TaxiOrder order = list.get(0);
                                                                // Going back to ORDER_ACTIVE with no performer makes
                                                                // the order available again and drops it from this
                                                                // driver's query.
                                                                order.setStatus("ORDER_ACTIVE");
                                                                order.setPerformerId(null);
                                                                order.saveInBackground(new SaveMTCallback() {
                                                                    @Override
                                                                    public void done(MobiTaxiObject object, Exception e) {
                                                                        if (e == null) {
                                                                            // After a successful save, the list reloads, a debt
                                                                            // is recorded for this driver with the order's price
                                                                            // and id, and the in-work state is checked again. A
                                                                            // failed save does none of these.
                                                                            getDriverOrders();
                                                                            MobiTaxiUtil.saveUserDebt(DriverOrdersActivity.this, userId, price, order.getOrderId());
                                                                            MobiTaxiUtil.checkIfUserHasOrdersInWork(DriverOrdersActivity.this);
                                                                        }
                                                                    }
                                                                });
                                                                // This toast appears as soon as the save starts,
                                                                // before its outcome is known.
                                                                Toast.makeText(DriverOrdersActivity.this, getString(R.string.order_cancelled), Toast.LENGTH_LONG).show();
                                                            }
                                                        } else {
                                                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                });
                                            }
                                        })
                                .setNegativeButton(getString(R.string.no_dont_cancel_order), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        // Closes the action dialog at once; the confirmation alert stays open on
                        // its own.
                        dialogBox.cancel();
                    }
                });

                myOrderSendNotificationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TaxiOrder.findByIdInBackground(orderId + "", new FindMTCallback<TaxiOrder>() {
                            @Override
                            public void done(String object, Exception e) {
                                if (e == null) {
                                    List<TaxiOrder> list = MobiTaxiUtil.stringToArray(object, TaxiOrder[].class);
                                    if (list != null && list.size() > 0) {
                                        TaxiOrder order = list.get(0);
                                        int passengerId = order.getUserId();
                                        // The toast appears only when the lookup returns at least
                                        // one order.
                                        Toast.makeText(DriverOrdersActivity.this, getString(R.string.notification_sent), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(DriverOrdersActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        // The action dialog closes at once, before the lookup answers.
                        dialogBox.cancel();
                    }
                });

                myOrderPassengerInfoButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TaxiOrder.findByIdInBackground(orderId + "", new FindMTCallback<TaxiOrder>() {
                            @Override
                            public void done(String object, Exception e) {
                                if (e == null) {
                                    List<TaxiOrder> list = MobiTaxiUtil.stringToArray(object, TaxiOrder[].class);
                                    if (list != null && list.size() > 0) {
                                        TaxiOrder order = list.get(0);
                                        Intent intent = new Intent(DriverOrdersActivity.this, PassengerProfileActivity.class);
                                        intent.putExtra("userId", order.getUserId());
                                        // "SHOW_PHONE_NUMBER" asks the profile screen to show the
                                        // passenger's phone, since this driver holds the order.
                                        intent.putExtra("phoneNumberVisibility", "SHOW_PHONE_NUMBER");
                                        startActivity(intent);
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        dialogBox.cancel();
                    }
                });

                myOrderDoneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TaxiOrder.findByIdInBackground(orderId + "", new FindMTCallback<TaxiOrder>() {
                            @Override
                            public void done(String object, Exception e) {
                                if (e == null) {
                                    List<TaxiOrder> list = MobiTaxiUtil.stringToArray(object, TaxiOrder[].class);
                                    // Same exactly-one rule as cancelling: the status changes only
                                    // when the id lookup returns a single order.
                                    if (list != null && list.size() == 1) {
                                        TaxiOrder order = list.get(0);
                                        order.setStatus("ORDER_DONE");
                                        order.saveInBackground(new SaveMTCallback() {
                                            @Override
                                            public void done(MobiTaxiObject object, Exception e) {
                                                // Runs whether or not the save failed, and checks
                                                // again whether the driver still has orders in work.
                                                MobiTaxiUtil.checkIfUserHasOrdersInWork(DriverOrdersActivity.this);
                                            }
                                        });
                                        // Starts the reload without waiting for the save, so the
                                        // finished row can remain until a later poll sees
                                        // ORDER_DONE.
                                        getDriverOrders();

                                        // getPointsPay returns a Boolean, so null is checked
                                        // before unboxing; only orders paid with points change the
                                        // debt.
                                        if (order.getPointsPay() != null && order.getPointsPay()) {
                                            final int debt = order.getPoints();
                                            UserProfile.findByUserIdInBackground(userId, new FindMTCallback<UserProfile>() {
                                                @Override
                                                public void done(String object, Exception e) {
                                                    if (e == null) {
                                                        List<UserProfile> list = MobiTaxiUtil.stringToArray(object, UserProfile[].class);
                                                        if (list != null && list.size() > 0) {
                                                            UserProfile profile = list.get(0);
                                                            // Points paid reduce the driver's total debt: a debt
                                                            // of 500 and 200 points leave 300.
                                                            profile.setTotalDebt(profile.getTotalDebt() - debt);
                                                            profile.saveInBackground();
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                        Toast.makeText(DriverOrdersActivity.this, getString(R.string.order_done), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        // The rating dialog opens right after the action dialog closes, without
                        // waiting for the order lookup, so it appears whatever the lookup returns.
                        dialogBox.cancel();
                        final Dialog dialogRatingBox = new Dialog(DriverOrdersActivity.this);
                        dialogRatingBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogRatingBox.setContentView(R.layout.user_rating_layout);

                        userRatingBar = (RatingBar) dialogRatingBox.findViewById(R.id.userRatingBar);
                        // Defaults to five stars, so pressing OK without touching the bar gives a
                        // rating of 5.
                        userRatingBar.setRating(5);

                        Button userRatingOkButton = (Button) dialogRatingBox.findViewById(R.id.userRatingOkButton);
                        userRatingOkButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                float rating = userRatingBar.getRating();
                                UserRating userRating = new UserRating();
                                // The rated user is the passenger id read from the hidden row, and
                                // the rater is this driver.
                                userRating.setUserId(orderUserId);
                                userRating.setRating(rating);
                                userRating.setRateDate(new Date());
                                userRating.setRater(userId);
                                MobiTaxiUtil.saveUserRating(DriverOrdersActivity.this, userRating, orderUserId);
                                dialogRatingBox.cancel();
                            }
                        });
                        dialogRatingBox.show();
                    }
                });

                myOrderDialogCancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialogBox.cancel();
                    }
                });

                // The dialog appears only for rows whose hidden status is ORDER_IN_WORK; other
                // rows ignore the tap, although the listeners above were still built.
                if (status.equals("ORDER_IN_WORK")) {
                    dialogBox.show();
                }

            }
        });
        // Loads at once so the progress dialog can close; later loads come from the handler.
        getDriverOrders();

        // onResume's null checks keep these instances, so onPause removes the same Runnable.
        handler = new Handler();
        refresh = new Runnable() {
            public void run() {
                getDriverOrders();
                // Re-run this task again after defined interval
                handler.postDelayed(this, 5000L);
            }
        };

        // Bootstrap the initial run
        handler.postDelayed(refresh, 5000L);
    }

    private void getDriverOrders() {
        // The query is plain text with the numeric user id joined in, and it sorts the newest
        // orders first by date.
        String query = "where o.performerId = " + userId + " and status = 'ORDER_IN_WORK' order by o.date desc";
        TaxiOrder.findByQueryInBackground(query, new FindMTCallback<TaxiOrder>() {
            @Override
            public void done(String object, Exception e) {
                if (e == null) {
                    List<TaxiOrder> list = MobiTaxiUtil.stringToArray(object, TaxiOrder[].class);
                    // A null parse result is treated as an empty list, so the previous rows are
                    // cleared.
                    if (list != null) {
                        // The adapter receives the application context and uses it only to get the
                        // layout inflater.
                        listAdapter = new DriverOrderListAdapter(getApplicationContext(), list);
                        driverOrdersListView.setAdapter(listAdapter);
                        listAdapter.notifyDataSetChanged();
                    } else {
                        listAdapter = new DriverOrderListAdapter(getApplicationContext(), new ArrayList<TaxiOrder>());
                        driverOrdersListView.setAdapter(listAdapter);
                        listAdapter.notifyDataSetChanged();
                    }
                }
                // Runs on error too, so a failed first load still closes the spinner; on error the
                // old list stays as it was.
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so every menu selection counts as handled here.
        return true;
    }

    /**
     * Keeps its own list because the superclass is built without items; getCount and getView read
     * this list, not ArrayAdapter's storage.
     */
    class DriverOrderListAdapter extends ArrayAdapter<TaxiOrder> {

        private Context context;

        private List<TaxiOrder> list;

        public DriverOrderListAdapter(Context context, List<TaxiOrder> list) {
            // Only the row layout id is passed up, so ArrayAdapter's own item list stays empty.
            super(context, R.layout.driver_order_layout3);

            this.context = context;

            this.list = list;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row for each position and does not reuse convertView, so every row
            // starts from the layout defaults.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(R.layout.driver_order_layout3, parent, false);

            TextView orderFromMain = (TextView) rowView.findViewById(R.id.driverOrderAddressFromMain);
            TextView orderToMain = (TextView) rowView.findViewById(R.id.driverOrderAddressToMain);
            TextView orderPrice = (TextView) rowView.findViewById(R.id.driverOrderPrice);
            TextView orderTime = (TextView) rowView.findViewById(R.id.driverOrderTime);
            TextView orderDistance = (TextView) rowView.findViewById(R.id.orderDistance);
            // The hidden views hold raw values for the row-click listener, which reads them back
            // by view id.
            TextView orderId = (TextView) rowView.findViewById(R.id.driverOrderIdHiddenTextView);
            TextView orderStatusHidden = (TextView) rowView.findViewById(R.id.driverOrderStatusHiddenTextView);
            TextView orderPriceHidden = (TextView) rowView.findViewById(R.id.driverOrderPriceHiddenTextView);
            TextView driverOrderUserIdHidden = (TextView) rowView.findViewById(R.id.driverOrderUserIdHiddenTextView);
            RelativeLayout orderCommentLinearLayout = (RelativeLayout) rowView.findViewById(R.id.layout3);


            String from = list.get(position).getFromAddress();
            String to = list.get(position).getDestAddress();
            String price = list.get(position).getPrice().toString();
            String time = list.get(position).getTime();
            String status = list.get(position).getStatus();
            String id = list.get(position).getId() + "";
            Date date = list.get(position).getDate();
            int userId = list.get(position).getUserId();
            String comment = list.get(position).getComment();

            Calendar currCal = Calendar.getInstance();
            Calendar orderCal = Calendar.getInstance();
            orderCal.setTime(date);

            String orderDay;
            // Only the day of the year is compared. An order on day 45 when today is day 44 gives
            // 1 and shows as tomorrow; any other difference, including a negative one, falls back
            // to dd.MM.yyyy.
            int diff = orderCal.get(Calendar.DAY_OF_YEAR) - currCal.get(Calendar.DAY_OF_YEAR);
            if (diff == 0) { // List the day if the booking day is the today, tomorrow, or the day after tomorrow.
                orderDay = getString(R.string.today);
            } else if (diff == 1) {
                orderDay = getString(R.string.tomorrow);
            } else if (diff == 2) {
                orderDay = getString(R.string.day_after_tomorrow);
            } else {
                // Write the date
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                orderDay = dateFormat.format(date);
            }

            Double dist = list.get(position).getDistance();
            if (dist != null) {
                // Distance is stored in metres and shown in kilometres with two decimals: 12500
                // becomes "12.50" followed by the kilometer string.
                String distance = new DecimalFormat("#0.00")
                        .format(dist / 1000) + getString(R.string.kilometer);
                orderDistance.setText(distance);
            } else {
                orderDistance.setText(" - ");
            }

            orderFromMain.setText(from);
            orderToMain.setText(to);
            orderTime.setText(orderDay + " " + time);
            // The visible and hidden prices get the same text; the click listener parses the
            // hidden one as an int.
            orderPrice.setText(price);
            orderId.setText(id);
            orderStatusHidden.setText(status);
            orderPriceHidden.setText(price);
            driverOrderUserIdHidden.setText(userId + "");

            getResources().getIdentifier(status, "string", getApplicationContext().getPackageName());

            // The comment area is made visible only for a non-empty comment; otherwise it keeps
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

        /**
         * Removes only the first order that TaxiOrder.equals matches, then redraws; nothing is
         * removed when no order matches.
         */
        public void updateOrderList(TaxiOrder elementToRemove) {
            Iterator<TaxiOrder> it = list.iterator();
            while (it.hasNext()) {
                if (it.next().equals(elementToRemove)) {
                    it.remove();
                    break;
                }
            }
            this.notifyDataSetChanged();
        }

    }


    /**
     * Loads a user's average rating off the main thread and writes it into a RatingBar.
     */
    private class UserRatingLoader extends AsyncTask<Integer, Void, Float> {

        RatingBar ratingBar;

        public UserRatingLoader() {
        }

        /**
         * onPostExecute writes to ratingBar, so the task needs this constructor to give it a
         * target.
         */
        public UserRatingLoader(RatingBar ratingBar) {
            this.ratingBar = ratingBar;
        }

        @Override
        protected Float doInBackground(Integer... params) {
            // params[0] is the user id, so at least one value must be passed to execute.
            return MobiTaxiUtil.getAverageRating(params[0]);
        }

        @Override
        protected void onPostExecute(Float rating) {
            // Runs on the main thread, where the view may be changed.
            ratingBar.setRating(rating);
        }
    }
}
