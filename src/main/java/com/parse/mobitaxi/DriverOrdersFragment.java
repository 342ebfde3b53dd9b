/*
 * Shows a taxi driver's orders of one kind, active or done, chosen by the "type" argument, in a
 * list filled from a server query, and lets the driver act on each order. getDriverOrders fetches
 * the orders where this driver is the performer, parses the result into the shared list field and
 * installs a fresh DriverOrderListAdapter, whose constructor also writes that same list field.
 * Each row stores its order's id, price, user id, status, station id and station contact in hidden
 * text views. The item click handler reads those values back and takes the TaxiOrder itself from
 * list by position. Active orders open a dialog to navigate, call, cancel, notify, view the
 * passenger or finish the order, while done orders open the passenger's details. For active orders
 * a Handler re-runs the query every five seconds until the view is destroyed, and swipe-to-refresh
 * runs it on demand.
 */
package com.parse.mobitaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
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
import com.parse.ParseUser;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.SaveMTCallback;
import com.parse.mobitaxi.entity.MobiTaxiObject;
import com.parse.mobitaxi.entity.TaxiOrder;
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
 * Registers itself as the swipe listener, so onRefresh runs whenever the user pulls the list down.
 */
public class DriverOrdersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

  /**
   * Orders currently shown. Each query result replaces it, the adapter constructor also assigns
   * it, and the click handler and getView index it by row position.
   */
  private List<TaxiOrder> list;
  private ListView driverOrdersListView;
  private DriverOrderListAdapter listAdapter; 
  private Tracker mTracker;
  private ProgressDialog dialog;
  /**
   * Self-reposting poll task; it is scheduled on the handler below and removed from it in
   * onDestroyView.
   */
  private Runnable refresh;
  private Handler handler;   
  private TextView emptyListTextView; 
  /**
   * Read from the fragment arguments; the branches below test for ORDER_ACTIVE and ORDER_DONE, and
   * it picks the query, the row layouts and whether polling and the progress dialog run.
   */
  private String type;
  /**
   * Set each time the rating dialog is built and read by that dialog's OK button.
   */
  private RatingBar userRatingBar;    
  /**
   * Current user's id, parsed from the stored string; it becomes performerId in queries and the
   * rater in saved ratings.
   */
  private int userId;
  private NotificationManager notificationManager;   
  private SwipeRefreshLayout swipeLayout;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    
    final View activityView = inflater.inflate(R.layout.fragment_driver_orders, container, false);
    swipeLayout = (SwipeRefreshLayout)activityView.findViewById(R.id.swipe_container);
    swipeLayout.setOnRefreshListener(this);
    swipeLayout.setColorSchemeResources(R.color.green_color,
                                        android.R.color.holo_orange_light,
                                        R.color.green_color,
                                        android.R.color.holo_orange_light);
    emptyListTextView = (TextView)activityView.findViewById(R.id.emptyListTextView);
    this.type = getArguments().getString("type");    
    mTracker = ((ParseApplication)getActivity().getApplication()).getDefaultTracker();
    dialog = new ProgressDialog(DriverOrdersFragment.this.getActivity());   
    // Only the active tab shows the blocking progress dialog; the query callback cancels it once a
    // result or an error arrives.
    if (type.equals("ORDER_ACTIVE")) {
      dialog.setMessage(getString(R.string.please_wait));
      dialog.show();
    }
    notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    userId = Integer.parseInt(MobiTaxiUtil.getUserId(getActivity()));
    driverOrdersListView = (ListView)activityView.findViewById(R.id.driverOrdersListView);
    driverOrdersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // Row values are read back from the hidden text views that getView fills; an order with
          // no user gets "0", and one with no station gets an empty station id and empty contact
          // fields.
          final int orderId = Integer.parseInt(((TextView)view.findViewById(R.id.driverOrderIdHiddenTextView)).getText().toString());
          final int price = Integer.parseInt(((TextView)view.findViewById(R.id.driverOrderPriceHiddenTextView)).getText().toString());
          final int orderUserId = Integer.parseInt(((TextView)view.findViewById(R.id.driverOrderUserIdHiddenTextView)).getText().toString());
          final String status = ((TextView)view.findViewById(R.id.driverOrderStatusHiddenTextView)).getText().toString();
          final String stationId = ((TextView)view.findViewById(R.id.driverOrderStationIdHiddenTextView)).getText().toString();
          final String phone = ((TextView)view.findViewById(R.id.orderStationPassPhoneHiddenTextView)).getText().toString();
          final String contactName = ((TextView)view.findViewById(R.id.orderStationPassNameHiddenTextView)).getText().toString();
          // The order object itself comes from list by position, so it has to match the row the
          // adapter built from the same list.
          final TaxiOrder order = list.get(position);
          if (status.equals("ORDER_DONE")) {
            // A null, empty or "-1" station id marks a passenger's own order; otherwise the order
            // came through a taxi station, and its contact is the station's passenger phone and
            // name.
            if (stationId == null || stationId.equals("") || stationId.equals("-1")) {
              // Re-fetches the order by id and opens the profile of its user; an error shows its
              // message, and an empty or null parse result opens nothing.
              TaxiOrder.findByIdInBackground(orderId+"", new FindMTCallback<TaxiOrder>(){
                @Override
                public void done(String result, Exception e) {
                  // Nothing to open once the fragment has left its activity.
                  if(getActivity() == null) return;
                  if(e == null){
                    List<TaxiOrder> list = MobiTaxiUtil.stringToArray(result, TaxiOrder[].class);
                    if (list != null && list.size() > 0) {
                      TaxiOrder order = list.get(0);
                      Intent intent = new Intent(getActivity(), PassengerProfileActivity.class);
                      intent.putExtra("userId", order.getUserId());
                      intent.putExtra("phoneNumberVisibility", "SHOW_PHONE_NUMBER");
                      startActivity(intent);
                    }
                  }
                  else{
                    Toast.makeText(getActivity().getApplicationContext(), e.getMessage(), 
                    Toast.LENGTH_LONG).show();
                  }
                }
              });                
            }
            else {
              // Station orders need no fetch, because the phone and contact name already sit in
              // the row.
              final Intent intent = new Intent(DriverOrdersFragment.this.getActivity(), StationPassengerInfoActivity.class);
              intent.putExtra("orderId", orderId);
              intent.putExtra("phone", phone);
              intent.putExtra("contactName", contactName);
              intent.putExtra("phoneNumberVisibility", "SHOW_PHONE_NUMBER");
              startActivity(intent);
            }
          }
          else if (status.equals("ORDER_IN_WORK") || status.equals("ORDER_DRIVER_ARRIVED")) {            
            final Dialog dialogBox = new Dialog(getActivity());
            dialogBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogBox.setContentView(R.layout.driver_order_dialog_box_layout);
            final Button myOrderShowMapButton = (Button)dialogBox.findViewById(R.id.myOrderShowMapButton);
            final Button myOrderCancelButton = (Button)dialogBox.findViewById(R.id.myOrderCancelButton);
            final Button myOrderSendNotificationButton = (Button)dialogBox.findViewById(R.id.myOrderSendNotificationButton);
            final Button myOrderPassengerInfoButton = (Button)dialogBox.findViewById(R.id.myOrderPassengerInfoButton);
            final Button myOrderDoneButton = (Button)dialogBox.findViewById(R.id.myOrderDoneButton);
            final Button myOrderDialogCancelButton = (Button)dialogBox.findViewById(R.id.myOrderDialogCancelButton);
            final Button myOrderPassengerCallButton = (Button)dialogBox.findViewById(R.id.myOrderPassengerCallButton);
            final Button myOrderNavigateButton = (Button)dialogBox.findViewById(R.id.myOrderNavigateButton);
            // Navigation first closes the action dialog and then offers two targets, the pickup
            // point or the destination.
            myOrderNavigateButton.setOnClickListener(new View.OnClickListener(){
              @Override
              public void onClick(View v) {
                dialogBox.cancel();
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.navigation_option_layout);
                final Button navigateToPassengerButton = (Button)dialog.findViewById(R.id.navigateToPassengerButton);
                final Button navigateToDestinationButton = (Button)dialog.findViewById(R.id.navigateToDestinationButton);
                final Button dialogCancelButton = (Button)dialog.findViewById(R.id.dialogCancelButton);
                navigateToPassengerButton.setOnClickListener(new View.OnClickListener(){
                  @Override
                  public void onClick(View v) {
                    // Builds a google.navigation:q=lat,lng URI and sets the maps app package on
                    // the intent, so only that app is asked to resolve it.
                    Uri gmmIntentUri = Uri.parse("google.navigation:q="+order.getFromLatitude()+","+order.getFromLongitude());
                    Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    intent.setPackage("com.google.android.apps.maps");
                    startActivity(intent);
                    dialog.cancel();
                  }
                });
                navigateToDestinationButton.setOnClickListener(new View.OnClickListener(){
                  @Override
                  public void onClick(View v) {
                    Uri gmmIntentUri = Uri.parse("google.navigation:q="+order.getDestLatitude()+","+order.getDestLongitude());
                    Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    intent.setPackage("com.google.android.apps.maps");
                    startActivity(intent);
                    dialog.cancel();
                  }
                });
                dialogCancelButton.setOnClickListener(new View.OnClickListener(){
                  @Override
                  public void onClick(View v) {
                    dialog.cancel();
                  }
                });
                dialog.show();
              }
            });
            if (stationId == null || stationId.equals("") || stationId.equals("-1")) {
              //on click listener for non-taxi station                        
              myOrderPassengerCallButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                  // Closes the fragment's progress dialog field as well as the action dialog
                  // before dialing.
                  dialog.cancel();
                  dialogBox.cancel();
                  String uname = "";
                  // Left-pads the order's user id with zeros to five characters to form the user
                  // name used for the lookup, e.g. 42 becomes "00042"; ids of five or more digits
                  // are used unchanged.
                  for(int i=0; i<5-(orderUserId+"").length(); i++) {
                    uname+="0";
                  }
                  uname+=orderUserId;
                  ParseUser user = MobiTaxiUtil.getUser(getActivity(), uname);
                  // Dials the looked-up user's username as the phone number; ACTION_DIAL opens the
                  // dialer with the number filled in but does not place the call.
                  String uri = "tel:" + user.getUsername();
                  Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                  startActivity(intent);
                }
              });
            }
            else{
              //on click listener for taxi station
              myOrderSendNotificationButton.setVisibility(View.GONE);
              // Station orders hide the notification button, and their call button dials the
              // station passenger's phone stored in the row.
              myOrderPassengerCallButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                  dialog.cancel();
                  dialogBox.cancel();
                  String uri = "tel:" + phone;
                  Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                  startActivity(intent);
                }
              });
            }            
            myOrderShowMapButton.setOnClickListener(new View.OnClickListener(){
              @Override
              public void onClick(View v) {
                double fromLatitude = order.getFromLatitude();
                double fromLongitude = order.getFromLongitude();
                double toLatitude = order.getDestLatitude();
                double toLongitude = order.getDestLongitude();
                // A (0, 0) pair at either end counts as a missing coordinate; the button then
                // stays disabled for the rest of this dialog's life.
                if ((fromLatitude == 0 && fromLongitude == 0) || (toLatitude == 0 && toLongitude == 0)) {
                  myOrderShowMapButton.setEnabled(false);
                  // show error - could not show order on map
                  Toast.makeText(getActivity(), getString(R.string.could_not_show_order_on_map), Toast.LENGTH_LONG).show();
                }
                else {
                  //show order on map
                  Intent intent = new Intent(getActivity(), OrderMapActivity.class);
                  // The comment extras are passed empty and the activity extra is set to
                  // DRIVER_ORDERS.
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
                  intent.putExtra("time",order.getTime());
                  intent.putExtra("activity", "DRIVER_ORDERS");
                  startActivity(intent);
                  dialogBox.cancel();
                }
              }
            });
            
            myOrderCancelButton.setOnClickListener(new View.OnClickListener(){
              @Override
              public void onClick(View v) {
                // The commission is read from app settings as a whole percentage, and the debt
                // uses integer arithmetic, e.g. price 999 at 15 gives 14985 / 100 = 149.
                String commissionStr = MobiTaxiUtil.getAppSettings("COMMISSION");
                int commission = Integer.parseInt(commissionStr);
                int debt = price*commission/100;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.really_cancel_order)+" ("+getString(R.string.commission)+" "+debt+"KZT)")
                       .setCancelable(false)
                       .setPositiveButton(getString(R.string.yes_cancel_order), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                             // Setting the order back to ORDER_ACTIVE with no performer releases
                             // it; the user checks and the list refresh run only after the save
                             // succeeds.
                             order.setStatus("ORDER_ACTIVE");
                             order.setPerformerId(null);
                             // The save may return after the fragment has left its activity.
                             final Context context = getActivity().getApplicationContext();
                             order.saveInBackground(new SaveMTCallback(){
                               @Override
                               public void done(MobiTaxiObject obj, Exception e) {
                                 if(e == null){
                                   MobiTaxiUtil.checkIfUserHasOrdersInWork(context);
                                   MobiTaxiUtil.checkIfUserControlled(context);
                                   getDriverOrders(type);
                                 }                                  
                               }
                             });
                             // This toast appears as soon as the save starts, without waiting for
                             // its outcome.
                             Toast.makeText(getActivity(), getString(R.string.order_cancelled), Toast.LENGTH_LONG).show();
                           }
                       })
                       .setNegativeButton(getString(R.string.no_dont_cancel_order), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                           }
                       });
                AlertDialog alert = builder.create();
                alert.show();
                // The action dialog closes right after the confirmation opens, and the
                // confirmation cannot be dismissed by back or an outside touch.
                dialogBox.cancel();
              }
            });
            myOrderSendNotificationButton.setOnClickListener(new View.OnClickListener(){
              @Override
              public void onClick(View v) {
                int passengerUserId = order.getUserId();
                // For passenger orders only. Station orders hide this button above. The toast
                // follows the save: sent once it is stored, else the error.
                order.setStatus("ORDER_DRIVER_ARRIVED");
                final Context context = getActivity().getApplicationContext();
                order.saveInBackground(new SaveMTCallback(){
                  @Override
                  public void done(MobiTaxiObject obj, Exception e) {
                    Toast.makeText(context, e == null ? context.getString(R.string.notification_sent) : e.getMessage(), Toast.LENGTH_LONG).show();
                  }
                });
                // The action dialog closes without waiting for the save.
                dialogBox.cancel();
              }
            });
            myOrderPassengerInfoButton.setOnClickListener(new View.OnClickListener(){
              @Override
              public void onClick(View v) {
                // Uses the same station test as the row click: passenger orders open the profile
                // by the order's user id, and station orders open the station contact view.
                if(stationId == null || stationId.equals("") || stationId.equals("-1")){
                  Intent intent = new Intent(getActivity(), PassengerProfileActivity.class);
                  intent.putExtra("userId", order.getUserId());
                  intent.putExtra("phoneNumberVisibility", "SHOW_PHONE_NUMBER");
                  startActivity(intent);
                }
                else{
                  Intent intent = new Intent(DriverOrdersFragment.this.getActivity(), StationPassengerInfoActivity.class);
                  intent.putExtra("orderId", orderId);
                  intent.putExtra("phone", phone);
                  intent.putExtra("contactName", contactName);
                  intent.putExtra("phoneNumberVisibility", "SHOW_PHONE_NUMBER");
                  startActivity(intent);
                }
                dialogBox.cancel();
              }
            });
            myOrderDoneButton.setOnClickListener(new View.OnClickListener(){
              @Override
              public void onClick(View v) {
                // order done                               
                order.setStatus("ORDER_DONE");
                // Both checks run whether or not the save failed, also after the fragment has left
                // its activity.
                final Context context = getActivity().getApplicationContext();
                order.saveInBackground(new SaveMTCallback(){
                  @Override
                  public void done(MobiTaxiObject obj, Exception e) {
                    MobiTaxiUtil.checkIfUserHasOrdersInWork(context);
                    MobiTaxiUtil.checkIfUserControlled(context);                                 
                  }
                });
                // This refresh starts at once rather than in the save callback, so it does not
                // wait for the save to finish.
                getDriverOrders(type);
                Toast.makeText(getActivity(), getString(R.string.order_done), Toast.LENGTH_LONG).show();
                dialogBox.cancel();
                //rate user
                final Dialog dialogRatingBox = new Dialog(getActivity());
                dialogRatingBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogRatingBox.setContentView(R.layout.user_rating_layout);
                userRatingBar = (RatingBar)dialogRatingBox.findViewById(R.id.userRatingBar);
                userRatingBar.setRating(5);
                final Button userRatingOkButton = (Button)dialogRatingBox.findViewById(R.id.userRatingOkButton);
                userRatingOkButton.setOnClickListener(new View.OnClickListener(){
                  @Override
                  public void onClick(View v) {
                    // The rating targets the user id taken from the row and records this driver as
                    // the rater, with the current time as the rating date.
                    float rating = userRatingBar.getRating();
                    UserRating userRating = new UserRating();
                    userRating.setUserId(orderUserId);
                    userRating.setRating(rating);
                    userRating.setRateDate(new Date());
                    userRating.setRater(userId);
                    MobiTaxiUtil.saveUserRating(getActivity(), userRating, orderUserId);
                    dialogRatingBox.cancel();
                  }
                });
                dialogRatingBox.show();
              }
            });
            // Closes the action dialog without changing the order.
            myOrderDialogCancelButton.setOnClickListener(new View.OnClickListener(){
              @Override
              public void onClick(View v) {
                dialogBox.cancel();
              }
            });
            dialogBox.show();            
          }         
      }
    });
    // Initial load, which runs for either type.
    getDriverOrders(type);
    handler = new Handler();
    // Each run fetches the orders and then schedules itself again five seconds later, giving a
    // steady poll until its callbacks are removed.
    refresh = new Runnable() {                    
      public void run() 
      { 
          getDriverOrders(type);
          //call the loader for next time using the time defined here
          handler.postDelayed(this, 5000);//miliseconds
      }
    };
    //start the run only if it is with active orders
    if(type.equals("ORDER_ACTIVE")){
      handler.postDelayed(refresh, 5000);
    }   
    return activityView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Removing the pending runnable ends the poll; otherwise the handler would keep querying after
    // the view is gone.
    handler.removeCallbacks(refresh);
  }

  /**
   * Builds a where clause for this driver's orders, newest first: active means ORDER_IN_WORK or
   * ORDER_DRIVER_ARRIVED, and done means ORDER_DONE; any other type sends an empty query string.
   */
  private void getDriverOrders(String type) {
    String query = "";
    if (type.equals("ORDER_ACTIVE")) {
      query = "where o.performerId = "+userId+" and (status = 'ORDER_IN_WORK' or status = 'ORDER_DRIVER_ARRIVED') order by o.date desc";
    }
    else if (type.equals("ORDER_DONE")) {
      query = "where o.performerId = "+userId+" and status = 'ORDER_DONE' order by o.date desc";
    }
    TaxiOrder.findByQueryInBackground(query, new FindMTCallback<TaxiOrder>(){
      @Override
      public void done(String result, Exception e) {    
        // Results are applied only when there is no error and the fragment is still attached;
        // otherwise the old rows stay on screen.
        if(e == null && DriverOrdersFragment.this.getActivity() != null){
          boolean empty=false;
          list = MobiTaxiUtil.stringToArray(result,TaxiOrder[].class);
          // A fresh adapter is set on every result rather than updating the old one, and a null
          // parse result is shown as an empty list.
          if(list != null) {
            listAdapter = new DriverOrderListAdapter(getActivity().getApplicationContext(), list);
            driverOrdersListView.setAdapter(listAdapter);
            listAdapter.notifyDataSetChanged();
            if(list.size() == 0){
              empty=true;
            }
          }
          else{
            empty=true;
            listAdapter = new DriverOrderListAdapter(getActivity().getApplicationContext(), new ArrayList<TaxiOrder>());
            driverOrdersListView.setAdapter(listAdapter);
            listAdapter.notifyDataSetChanged();
          }
          if(empty){
            emptyListTextView.setVisibility(View.VISIBLE);
          }
          else{
            emptyListTextView.setVisibility(View.GONE);
          }
        }
        // Runs on success and on failure alike, so the progress dialog and the swipe spinner stop
        // whenever the query answers.
        if(dialog.isShowing()){
          dialog.cancel();
        }
        swipeLayout.setRefreshing(false);
      }
    }); 
  }

  /**
   * Turns the fragment's shared list into rows; the items are not passed to ArrayAdapter, so
   * getCount and getView read list directly.
   */
  class DriverOrderListAdapter  extends ArrayAdapter<TaxiOrder> {
    
    private Context context;
    
    public DriverOrderListAdapter(Context context, List<TaxiOrder> newList) {
      super(context, R.layout.driver_order_layout3);
      this.context = context;
      // Writes the outer fragment's list field, so the current adapter and the click handler work
      // on one list.
      list = newList;      
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LayoutInflater inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // The row layout depends on the tab and on whether the order came through a station: active
      // rows use the normal layouts and done rows the gray ones.
      Long stationId = list.get(position).getTaxiStationId();
      View rowView;
      if (type.equals("ORDER_ACTIVE")) {
        if (stationId == null) {
          rowView = inflater.inflate(R.layout.driver_order_layout3, parent, false);
        }
        else {
          rowView = inflater.inflate(R.layout.driver_order_layout3_station, parent, false);
        }
      }
      else {
        if (stationId == null) {
          rowView = inflater.inflate(R.layout.driver_order_layout3_gray, parent, false);
        }
        else {
          rowView = inflater.inflate(R.layout.driver_order_layout3_gray_station, parent, false);
        }
      }      
      TextView orderFromMain = (TextView) rowView.findViewById(R.id.driverOrderAddressFromMain);
      TextView orderToMain = (TextView) rowView.findViewById(R.id.driverOrderAddressToMain);
      TextView orderPrice = (TextView) rowView.findViewById(R.id.driverOrderPrice);
      TextView orderTime = (TextView) rowView.findViewById(R.id.driverOrderTime);
      TextView orderDistance = (TextView) rowView.findViewById(R.id.orderDistance);
      TextView orderId = (TextView) rowView.findViewById(R.id.driverOrderIdHiddenTextView);
      TextView orderStatusHidden = (TextView) rowView.findViewById(R.id.driverOrderStatusHiddenTextView);
      TextView orderPriceHidden = (TextView) rowView.findViewById(R.id.driverOrderPriceHiddenTextView);
      TextView driverOrderUserIdHidden = (TextView) rowView.findViewById(R.id.driverOrderUserIdHiddenTextView);
      TextView driverOrderStationIdHidden = (TextView) rowView.findViewById(R.id.driverOrderStationIdHiddenTextView);
      TextView orderStationPassName = (TextView) rowView.findViewById(R.id.orderStationPassNameHiddenTextView);
      TextView orderStationPassPhone = (TextView) rowView.findViewById(R.id.orderStationPassPhoneHiddenTextView);
      RelativeLayout orderCommentLinearLayout = (RelativeLayout)rowView.findViewById(R.id.layout3);
      
      String from = list.get(position).getFromAddress();
      String to = list.get(position).getDestAddress();
      String price = list.get(position).getPrice().toString();
      String time = list.get(position).getTime();
      String status = list.get(position).getStatus();
      String id = list.get(position).getId()+"";
      Date date = list.get(position).getDate();
      Integer userId = list.get(position).getUserId();
      String comment = list.get(position).getComment();
      String phone = list.get(position).getPhone();
      String contactName = list.get(position).getContactName();
      String orderDay = "";
      Calendar currCal = Calendar.getInstance();
      Calendar orderCal = Calendar.getInstance();
      orderCal.setTime(date);
      // Day offset by day of year between the order date and today: 0 is today, 1 tomorrow, 2 the
      // day after, and any other value, including past days, shows the date as dd.MM.yyyy. E.g. an
      // order on day 101 with today on day 100 gives 1.
      int diff = orderCal.get(Calendar.DAY_OF_YEAR) - currCal.get(Calendar.DAY_OF_YEAR);
      if (diff == 0) {
        orderDay = getString(R.string.for_today);
      }
      else if (diff == 1) {
        orderDay = getString(R.string.for_tomorrow).toUpperCase();
      }
      else if (diff == 2) {
        orderDay = getString(R.string.for_day_after_tomorrow).toUpperCase();
      }
      else {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        orderDay = sdf.format(date);
      }
      
      // The distance is divided by 1000 and shown with one decimal plus the kilometer suffix, e.g.
      // 2500 shows as 2.5; a null distance shows a dash.
      Double dist = list.get(position).getDistance();
      if(dist != null) {
        DecimalFormat df = new DecimalFormat("#0.0");
        String distance = df.format(dist/1000)+getString(R.string.kilometer);
        orderDistance.setText(distance);
      }
      else {
        orderDistance.setText(" - ");
      }
      
      // Blank addresses are replaced with a hint that the point is shown on the map.
      if (from == null || from.trim().length() == 0) {
        from = getString(R.string.shown_on_map);
      }
      orderFromMain.setText(from);      
      if (to == null || to.trim().length() == 0) {
        to = getString(R.string.shown_on_map);
      }
      orderToMain.setText(to);
      // The time is followed by the day label worked out above.
      orderTime.setText(time+" "+orderDay);
      orderPrice.setText(price);
      // The hidden values written here are exactly what the item click handler parses back.
      orderId.setText(id);
      orderStatusHidden.setText(status);
      orderPriceHidden.setText(price);
      // A missing user id is stored as "0", so the click handler's parseInt has digits to read.
      if (userId == null) {
        driverOrderUserIdHidden.setText("0");
      }
      else {
        driverOrderUserIdHidden.setText(String.valueOf(userId));
      }
      // Rows without a station get an empty station id and empty contact fields, which the click
      // handler treats as a passenger order.
      if(stationId == null) {
        driverOrderStationIdHidden.setText("");
        orderStationPassName.setText("");
        orderStationPassPhone.setText("");
      }
      else{
        driverOrderStationIdHidden.setText(String.valueOf(stationId));
        orderStationPassName.setText(contactName);
        orderStationPassPhone.setText(phone);
      }
      
      int strResId = getResources().getIdentifier(status, "string", getActivity().getApplicationContext().getPackageName());
      
      // The comment block is made visible only for a non-blank comment; otherwise it keeps the
      // visibility set in its layout.
      if(comment != null && comment.trim().length() > 0){
        orderCommentLinearLayout.setVisibility(View.VISIBLE);
        TextView orderCommentTextView = (TextView)rowView.findViewById(R.id.orderCommentTextView);
        orderCommentTextView.setText(comment);
      }
      
      return rowView;
    }
    
    @Override
    public int getCount() {
      return list.size();
    }
    
    /**
     * Removes the first order equal to the given one from the shared list and redraws; if nothing
     * matches, the list is unchanged but the adapter is still notified.
     */
    public void updateOrderList(TaxiOrder order){
      for(Iterator<TaxiOrder> iter = list.iterator(); iter.hasNext();) {
        TaxiOrder o = iter.next();
        if(o.equals(order)) {
          iter.remove();
          break;
        }
      }
      this.notifyDataSetChanged();
    }    
  }

  @Override
  public void onRefresh() {
    // Keeps the spinner on until the query callback turns it off.
    swipeLayout.setRefreshing(true);
    getDriverOrders(type);    
  }
}
