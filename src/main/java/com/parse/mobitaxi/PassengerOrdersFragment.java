/*
 * Shows the current user's own taxi orders on one of two tabs, chosen by the "type" argument. The
 * "ORDER_ACTIVE" tab shows active, in-work and driver-arrived orders; the "ORDER_DONE" tab shows
 * cancelled, done, removed and archived ones. setUpList queries the orders and archives active
 * orders that have gone stale. It then builds a MyOrderListAdapter, whose constructor replaces the
 * shared list field, so a tapped row's position indexes that field. The active tab reloads every 5
 * s and on swipe. Tapping a row opens a dialog chosen by the row's status; most of its buttons
 * save the order in the background and reload the list. statusMap keeps each row's status text
 * across reloads.
 */
package com.parse.mobitaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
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
import com.parse.mobitaxi.entity.OrderBid;
import com.parse.mobitaxi.entity.ParseTaxiOrder;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.UserCarOption;
import com.parse.mobitaxi.entity.UserCarRating;
import com.parse.mobitaxi.entity.UserLocation2;
import com.parse.mobitaxi.entity.UserProfile;
import com.parse.mobitaxi.entity.UserRating;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PassengerOrdersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private static final int CONTACT_PICKER = 0;
	Toolbar toolbar;
	ProgressDialog progressDialog;
	SharedPreferences preferences;
	/**
	 * The rows now on screen. Each reload first sets it to the whole query result, then the
	 * adapter constructor replaces it with the filtered rows, so list.get(pos) matches the tapped
	 * row.
	 */
	private List<TaxiOrder> list;
	/**
	 * The bids most recently loaded by getView for an active row. Every row's lookup overwrites
	 * it, so it holds the last lookup that finished.
	 */
	private List<OrderBid> bidList;
	private List<UserLocation2> locationList;
	/**
	 * Status text per order, keyed by the order id as a string. Rows are rebuilt on every reload,
	 * and this lets a row show the driver's car or the bid count at once, before its background
	 * lookup returns.
	 */
	private Map<String, String> statusMap;
	/**
	 * Either "ORDER_ACTIVE" or "ORDER_DONE". It picks the query, the row layout and whether the
	 * timed refresh runs.
	 */
	private String type;
	private int userId;
	ListView myOrdersListView;
	MyOrderListAdapter listAdapter;
	private Handler handler;
	private Runnable refresh;
	private SwipeRefreshLayout swipeLayout;
	private TextView emptyListTextView;
	/**
	 * Price of the last tapped row. The +50 button overwrites it with the new price, so the toast
	 * and the button label show the saved value.
	 */
	private int price;
	private List<UserCarOption> optionList;
	private CheckBox carFreeWifiCheckBox;
	private CheckBox carNonSmokingCheckBox;
	private CheckBox carAllBeltsWorkCheckBox;
	private CheckBox carAirConditionerCheckBox;
	private CheckBox carHasChildrenSeatCheckBox;
	private TextView totalAvailableCarsCountTextView;
	private boolean optionsChanged = false;
	private int radiusInKm = 25;
	private Tracker mTracker;
	private NotificationManager notificationManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View activityView = inflater.inflate(R.layout.fragment_my_orders, container, false);

		swipeLayout = (SwipeRefreshLayout) activityView.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(R.color.green_color, android.R.color.holo_orange_light, R.color.green_color,
				android.R.color.holo_orange_light);

		emptyListTextView = (TextView) activityView.findViewById(R.id.emptyListTextView);
		// The fragment must be created with a "type" argument, because this value is compared with
		// string constants right away.
		type = getArguments().getString("type");

		// Obtain the shared Tracker instance.
		ParseApplication application = (ParseApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();

		notificationManager = (NotificationManager) getActivity().getSystemService(
				Context.NOTIFICATION_SERVICE);

		statusMap = new HashMap<String, String>();

		progressDialog = new ProgressDialog(getActivity());
		// Only the active tab shows the wait dialog. setUpList's callback closes it whether the
		// query succeeds or fails.
		if (type.equals("ORDER_ACTIVE")) {
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.show();
		}

		// The stored user id must be a decimal integer string, or parseInt throws and the view is
		// never built.
		userId = Integer.parseInt((MobiTaxiUtil.getUserId(getActivity())));

		setUpList(type);

		handler = new Handler();
		// Each run reloads the list and then posts itself again, so it repeats every 5 s until
		// onDestroyView removes it.
		refresh = new Runnable() {
			public void run() {
				setUpList(type);
				handler.postDelayed(this, 5000L);
			}
		};

		// The first timed reload comes 5 s after the immediate setUpList call above. The done tab
		// never polls and reloads only on swipe or after its own actions.
		if (type.equals("ORDER_ACTIVE")) {
			handler.postDelayed(refresh, 5000L);
		}

		myOrdersListView = (ListView) activityView.findViewById(R.id.myOrdersListView);
		myOrdersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// These values come from the hidden text views that getView fills for each row.
				// The status read here picks the dialog, not the tab type.
				final int orderId = Integer.parseInt(((TextView) view
						.findViewById(R.id.myOrderIdHiddenTextView)).getText().toString());
				String status = ((TextView) view.findViewById(R.id.myOrderStatusHiddenTextView)).getText()
						.toString();
				final String performerId = ((TextView) view
						.findViewById(R.id.myOrderPerformerHiddenTextView)).getText().toString();
				price = Integer.parseInt(((TextView) view
						.findViewById(R.id.myOrderPriceHiddenTextView)).getText().toString());

				if (status.equals("ORDER_ACTIVE")) {
					// the rows as the dialog opened: the 5 s refresh replaces list meanwhile, so the
					// buttons find the tapped order here and take its latest copy
					final List<TaxiOrder> orders = list;
					// Safe to index by pos because the adapter constructor made list the exact
					// rows on screen.
					final TaxiOrder order = list.get(pos);
					APIUtil.getNearbyUserLocations(order.getFromLatitude(), order.getFromLongitude(), userId,
							new FindMTCallback<UserLocation2>() {
								public void done(String result, Exception error) {
									if (error == null && result != null && !result.equals("")) {
										locationList = MobiTaxiUtil.stringToArray(result, UserLocation2[].class);
									}
								}
							});

					final Dialog dialog = new Dialog(getActivity());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.my_active_order_dialog_box_layout);
					Button orderActiveCancelButton = (Button) dialog.findViewById(R.id.orderActiveCancelButton);
					Button myOrderNearbyDriversButton = (Button) dialog
							.findViewById(R.id.myOrderNearbyDriversButton);
					Button myOrderDialogCancelButton = (Button) dialog
							.findViewById(R.id.myOrderDialogCancelButton);
					final Button increaseOrderPriceButton = (Button) dialog
							.findViewById(R.id.increaseOrderPriceButton);
					final Button orderPriceOffersButton = (Button) dialog
							.findViewById(R.id.orderPriceOffersButton);

					// With price 300 the label ends in ": 300 +50" and is upper-cased. It shows
					// what one tap adds.
					increaseOrderPriceButton.setText((getString(R.string.price) + ": " + price + " +50")
							.toUpperCase());
					// Bids on this order, cheapest first. The offers button gets its click handler
					// and is made visible only when at least one bid comes back. This local
					// bidList shadows the field.
					OrderBid.findByQueryInBackground("where o.orderId = " + orderId + " order by o.price asc",
							new FindMTCallback<OrderBid>() {
								public void done(String result, Exception error) {
									if (error == null) {
										final List<OrderBid> bidList = MobiTaxiUtil.stringToArray(result, OrderBid[].class);
										if (bidList != null && bidList.size() > 0) {
											orderPriceOffersButton.setVisibility(View.VISIBLE);
											orderPriceOffersButton.setOnClickListener(new View.OnClickListener() {
												public void onClick(View v) {
													Intent intent = new Intent(getActivity(),
															OrderBidsActivity.class);
													intent.putExtra("orderId", orderId);
													// The bids travel to OrderBidsActivity as Gson JSON
													// text in the intent.
													intent.putExtra("bidList",
															ParseApplication.gson.toJson(bidList));
													startActivity(intent);
													dialog.cancel();
												}
											});
										}
									}
								}
							});

					increaseOrderPriceButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TaxiOrder order = latest(orders.get(pos));
							// The status is checked again on the freshest copy, since a driver may
							// have taken the order after the dialog opened. Otherwise the button
							// is disabled with an "in work" label. Example: a fresh price of 300
							// becomes 350; the toast and label update only after the save
							// succeeds.
							if (order.getStatus().equals("ORDER_ACTIVE")) {
								price = order.getPrice() + 50;
								order.setPrice(price);
								order.saveInBackground(new SaveMTCallback() {
									public void done(MobiTaxiObject object, Exception exception) {
										if (exception == null) {
											Toast.makeText(
													getActivity(),
													getString(R.string.current_order_price) + " " + price,
													Toast.LENGTH_SHORT).show();
											increaseOrderPriceButton.setText(getString(R.string.price)
													+ ": " + price + " +50");
											// Reloading redraws the row with the new price and
											// refreshes the hidden price field for the next tap.
											setUpList(type);
										} else {
											exception.printStackTrace();
										}
									}
								});
							} else {
								Toast.makeText(getActivity(), getString(R.string.order_accepted_already),
										Toast.LENGTH_SHORT).show();
								increaseOrderPriceButton.setText(getString(R.string.orders_in_work));
								increaseOrderPriceButton.setEnabled(false);
							}
						}
					});

					myOrderNearbyDriversButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TaxiOrder order = latest(orders.get(pos));
							// The map screen needs the pickup coordinates; without them only a
							// toast is shown.
							if (order.getFromLatitude() != null && order.getFromLongitude() != null) {
								Intent intent;
								intent = new Intent(getActivity(), DriversNearbyMapActivity.class);
								intent.putExtra("latitude", order.getFromLatitude());
								intent.putExtra("longitude", order.getFromLongitude());
								intent.putExtra("price", order.getPrice());
								intent.putExtra("orderId", orderId);
								intent.putExtra("flag", true);
								startActivity(intent);
								// The host activity is closed after the map screen starts, so back
								// does not return to this list.
								getActivity().finish();
							} else {
								Toast.makeText(
										getActivity().getApplicationContext(),
										getString(R.string.could_not_show_order_on_map),
										Toast.LENGTH_LONG).show();
							}
							dialog.cancel();
						}
					});

					orderActiveCancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The confirmation cannot be dismissed by tapping outside, so the user
							// must answer yes or no. The order dialog itself closes as soon as the
							// confirmation appears.
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(getString(R.string.really_cancel_order))
									.setCancelable(false)
									.setPositiveButton(getString(R.string.yes_cancel_order),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													final TaxiOrder order = latest(orders.get(pos));
													// Cancels the freshest copy of the tapped order, so
													// fields a reload brought in, such as a raised
													// price, are kept in the save.
													order.setStatus("ORDER_CANCELLED");
													order.saveInBackground(new SaveMTCallback() {
														@Override
														public void done(MobiTaxiObject object, Exception exception) {
															MobiTaxiUtil.checkIfUserControlled(getActivity()
																	.getApplicationContext());
															if (exception == null) {
																// Only after a successful save, and only when the
																// order carries a positive point count, is that
																// count passed to updateUserDebt for this user.
																if (order.getPoints() != null && order.getPoints() > 0) {
																	int points = order.getPoints();
																	MobiTaxiUtil.updateUserDebt(userId, points);
																}
																Toast.makeText(getActivity(),
																		getString(R.string.order_cancelled),
																		Toast.LENGTH_LONG).show();
															}
														}
													});

													setUpList(type);
													dialog.cancel();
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
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					dialog.show();
				} else if (status.equals("ORDER_DONE")) {
					// The done dialog uses the order as it was when tapped. Its buttons only read
					// the performer id, which does not change once an order is done.
					final TaxiOrder order = list.get(pos);
					final Dialog dialog = new Dialog(getActivity());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.my_order_done_dialog_box_layout);
					Button myOrderDriverInfoButton = (Button) dialog
							.findViewById(R.id.myOrderDriverInfoButton);
					Button myOrderDriverRateButton = (Button) dialog
							.findViewById(R.id.myOrderDriverRateButton);
					Button myOrderDialogCancelButton = (Button) dialog
							.findViewById(R.id.myOrderDialogCancelButton);

					myOrderDriverRateButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MobiTaxiUtil.showDriverRatingDialog(getActivity(), order.getPerformerId(), userId);
							dialog.cancel();
						}
					});

					myOrderDriverInfoButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), DriverProfileActivity.class);
							intent.putExtra("performerId", order.getPerformerId());
							startActivity(intent);
							dialog.cancel();
						}
					});

					myOrderDialogCancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					dialog.show();
				} else if (status.equals("ORDER_IN_WORK") || status.equals("ORDER_DRIVER_ARRIVED")) {
					final Dialog dialog = new Dialog(getActivity());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.my_order_dialog_box_layout);
					// the rows as the dialog opened: the 5 s refresh replaces list meanwhile, so the
					// buttons find the tapped order here and take its latest copy
					final List<TaxiOrder> orders = list;
					final TaxiOrder order = list.get(pos);

					Button myOrderShowMapButton = (Button) dialog.findViewById(R.id.myOrderShowMapButton);
					Button myOrderDriverInfoButton = (Button) dialog
							.findViewById(R.id.myOrderDriverInfoButton);
					Button myOrderDriverCallButton = (Button) dialog
							.findViewById(R.id.myOrderDriverCallButton);
					Button myOrderDialogCancelButton = (Button) dialog
							.findViewById(R.id.myOrderDialogCancelButton);
					Button myOrderCancelButton = (Button) dialog.findViewById(R.id.myOrderCancelButton);
					Button myOrderDoneButton = (Button) dialog.findViewById(R.id.myOrderDoneButton);
					Button myOrderDriverRateButton = (Button) dialog
							.findViewById(R.id.myOrderDriverRateButton);

					myOrderDriverRateButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MobiTaxiUtil.showDriverRatingDialog(getActivity(), order.getPerformerId(), userId);
							dialog.cancel();
						}
					});

					// The done button appears only when at least an hour (3,600,000 ms) has passed
					// since the order's date. For example, an order dated 14:00 shows it from
					// 15:00 but not at 14:59.
					long now = new Date().getTime();
					long dateAdded = order.getDate().getTime();
					if ((now - dateAdded) >= 3600000) {
						myOrderDoneButton.setVisibility(View.VISIBLE);
						myOrderDoneButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The status save runs without a callback; the dialog closes and a
								// reload starts right away, and then the rating box opens.
								order.setStatus("ORDER_DONE");
								order.saveInBackground();
								dialog.cancel();
								setUpList(type);

								final Dialog dialogRatingBox = new Dialog(getActivity());
								dialogRatingBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialogRatingBox.setContentView(R.layout.taxi_rating_layout);

								final RatingBar driverRatingBar = (RatingBar) dialogRatingBox
										.findViewById(R.id.driverRatingBar);
								final RatingBar carRatingBar = (RatingBar) dialogRatingBox
										.findViewById(R.id.carRatingBar);

								// Both bars start at five stars, so pressing OK without touching
								// them saves 5 and 5.
								driverRatingBar.setRating((float) 5.0);
								carRatingBar.setRating((float) 5.0);

								Button userRatingOkButton = (Button) dialogRatingBox
										.findViewById(R.id.userRatingOkButton);

								userRatingOkButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The driver rating and the car rating both name the
										// performer as the rated user and this passenger as the
										// rater.
										final float rating = driverRatingBar.getRating();

										final UserRating userRating = new UserRating();
										userRating.setUserId(order.getPerformerId());
										userRating.setRating(rating);
										userRating.setRateDate(new Date());
										userRating.setRater(userId);

										// Save car rating
										float carRating = carRatingBar.getRating();
										final UserCarRating userCarRating = new UserCarRating();
										userCarRating.setUserId(order.getPerformerId());
										userCarRating.setRating(carRating);
										userCarRating.setRateDate(new Date());
										userCarRating.setRater(userId);
										// the driver's profile is saved whole: its car rating is saved after its new rating
										MobiTaxiUtil.saveUserRating(getActivity(), userRating,
												order.getPerformerId(), new SaveMTCallback() {
													@Override
													public void done(MobiTaxiObject object, Exception e) {
														MobiTaxiUtil.saveUserCarRating(getActivity(), userCarRating,
																order.getPerformerId());
													}
												});
										dialogRatingBox.cancel();
									}
								});
								dialogRatingBox.show();
							}
						});
					}

					myOrderDriverCallButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
							String uri = "";
							// Left-pads the performer id with zeros to five characters before
							// looking up the user; for example, "42" becomes "00042". Ids of five
							// or more characters stay as they are. The found user's username is
							// used as the number to dial.
							for (int i = 0; i < (5 - performerId.length()); i++) {
								uri += "0";
							}
							uri += performerId;
							ParseUser user = MobiTaxiUtil.getUser(getActivity(), uri);
							uri = "tel:" + user.getUsername();
							// ACTION_DIAL opens the dialer with the number filled in; the user
							// still has to place the call.
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
							startActivity(intent);
						}
					});

					myOrderShowMapButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Uses the freshest copy so the map gets the current price and pickup
							// point.
							TaxiOrder order = latest(orders.get(pos));
							Intent intent = new Intent(getActivity(), DriverMapsActivity.class);
							intent.putExtra("performerId", order.getPerformerId());
							intent.putExtra("orderPrice", order.getPrice());
							intent.putExtra("latitude", order.getFromLatitude());
							intent.putExtra("longitude", order.getFromLongitude());
							startActivity(intent);
							dialog.cancel();
						}
					});

					myOrderDriverInfoButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TaxiOrder order = latest(orders.get(pos));
							Intent intent = new Intent(getActivity(), DriverProfileActivity.class);
							intent.putExtra("performerId", order.getPerformerId());
							startActivity(intent);
							dialog.cancel();
						}
					});

					myOrderCancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The order dialog closes first, and this confirmation can be
							// dismissed by tapping outside it.
							dialog.cancel();
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(getString(R.string.order_in_word_cancel_text))
									.setCancelable(true)
									.setPositiveButton(getString(R.string.yes_cancel_order),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													// Cancelling an order already in work also saves a
													// zero rating. That rating names this user as both
													// the rater and the rated, and its ACL makes it
													// publicly readable. The save is not waited on
													// before the order is cancelled.
													UserRating rating = new UserRating();
													rating.setRater(userId);
													rating.setRateDate(new Date());
													rating.setUserId(userId);
													rating.setRating(0);
													ParseACL acl = new ParseACL();
													acl.setPublicReadAccess(true);
													rating.setACL(acl);
													rating.saveInBackground();
													final TaxiOrder order = latest(orders.get(pos));
													order.setStatus("ORDER_CANCELLED");
													order.saveInBackground(new SaveMTCallback() {
														@Override
														public void done(MobiTaxiObject object, Exception exception) {
															MobiTaxiUtil.checkIfUserControlled(getActivity()
																	.getApplicationContext());
															// The reload runs in the save callback, whether or
															// not the save failed.
															setUpList(type);
														}
													});
													dialog.cancel();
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
						}
					});

					myOrderDialogCancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					dialog.show();
				} else if (status.equals("ORDER_ARCHIVED")) {
					final Dialog dialog = new Dialog(getActivity());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.my_archived_order_dialog_box_layout);
					Button myOrderActivateButton = (Button) dialog.findViewById(R.id.myOrderActivateButton);
					Button myOrderDeleteButton = (Button) dialog.findViewById(R.id.myOrderDeleteButton);
					Button myOrderDialogCancelButton = (Button) dialog
							.findViewById(R.id.myOrderDialogCancelButton);
					myOrderActivateButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Calendar calendar = Calendar.getInstance();

							// Archived rows come only from the ORDER_DONE query, and that tab has
							// no timed reload, so list is read at click time.
							final TaxiOrder order = list.get(pos);
							order.setStatus("ORDER_ACTIVE");
							// Resetting the date to now keeps the restored order clear of
							// setUpList's 30-minute archiving rule.
							order.setDate(new Date());
							int hour = calendar.get(Calendar.HOUR_OF_DAY);
							int m = calendar.get(Calendar.MINUTE);
							// Zero-pads the hour and the minute to form HH:mm. For example, 9:05
							// becomes "09:05", while 14:30 stays "14:30".
							order.setTime(((hour < 10) ? ("0" + hour) : hour) + ":"
									+ (((m < 10) ? ("0" + m) : m)));
							order.saveInBackground(new SaveMTCallback() {
								@Override
								public void done(MobiTaxiObject object, Exception exception) {
									if (exception == null) {
										setUpList(type);
										Toast.makeText(getActivity(),
												getString(R.string.order_restored), Toast.LENGTH_LONG)
												.show();
									}
								}
							});

							dialog.cancel();
						}
					});
					myOrderDeleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final TaxiOrder order = list.get(pos);
							// Marks the order removed and stamps it with the current date. On a
							// successful save the list reloads and any positive points go to
							// updateUserDebt, as on cancel.
							order.setStatus("ORDER_REMOVED");
							order.setDate(new Date());
							order.saveInBackground(new SaveMTCallback() {
								@Override
								public void done(MobiTaxiObject object, Exception exception) {
									if (exception == null) {
										setUpList(type);
										if (order.getPoints() != null && order.getPoints() > 0) {
											int points = order.getPoints();
											MobiTaxiUtil.updateUserDebt(userId, points);
										}
										Toast.makeText(getActivity(), getString(R.string.order_removed),
												Toast.LENGTH_LONG).show();
									}
								}
							});
							dialog.cancel();
						}
					});
					myOrderDialogCancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					dialog.show();
				}
			}
		});
		return activityView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// the refresh that onCreateView posted stops with its view
		handler.removeCallbacks(refresh);
	}

	/** The given order as the list's latest refresh holds it, or as given when it has left the list. */
	private TaxiOrder latest(TaxiOrder order) {
		// Matches by id against whatever the most recent reload put in list. For example, if the
		// order's price was raised elsewhere, the row found here carries the new price.
		for (TaxiOrder row : list) {
			if (row.getId() == order.getId()) {
				return row;
			}
		}
		return order;
	}

	/**
	 * Loads this user's orders for the given tab in the background and rebuilds the list view in
	 * the callback. It is called on create, by the timer, on swipe and after most dialog actions.
	 */
	public void setUpList(String type) {
		String queryText = "";
		if (type.equals("ORDER_ACTIVE")) {
			// The active tab covers the three statuses an order passes through before it ends; the
			// done tab covers the four end states. Both tabs list the newest first.
			queryText = "where o.userId = " + userId
					+ " and o.status in ('ORDER_ACTIVE', 'ORDER_IN_WORK', 'ORDER_DRIVER_ARRIVED')"
					+ " order by o.date desc";
		} else if (type.equals("ORDER_DONE")) {
			queryText = "where o.userId = " + userId
					+ " and o.status in ('ORDER_CANCELLED', 'ORDER_DONE', 'ORDER_REMOVED', 'ORDER_ARCHIVED')"
					+ " order by o.date desc";
		}

		TaxiOrder.findByQueryInBackground(queryText, new FindMTCallback<TaxiOrder>() {
			@Override
			public void done(String result, Exception exception) {
				if (exception == null) {
					// A null activity means the fragment is detached, so the result is dropped
					// without touching any views.
					if (getActivity() != null) {
						boolean empty = false;
						list = MobiTaxiUtil.stringToArray(result, TaxiOrder[].class);
						if (list != null) {
							Date date = new Date();
							List<TaxiOrder> finalList = new ArrayList<TaxiOrder>();
							for (TaxiOrder order : list) {
								// An active order whose date is more than 30 minutes (1,800,000
								// ms) in the past is archived, saved in the background, and left
								// out of the rows. For example, an order dated 10:00 seen at 10:31
								// gives -1 minute, which is below zero, so it is archived. At
								// 10:29 it is still shown.
								if (order.getStatus().equals("ORDER_ACTIVE")
										&& (order.getDate().getTime() - date.getTime() + 1800000) < 0) {
									order.setStatus("ORDER_ARCHIVED");
									order.saveInBackground();
								} else {
									finalList.add(order);
								}
							}
							// A new adapter is built on every reload. Its constructor points list
							// at finalList, so the archived orders above drop out of list too.
							listAdapter = new MyOrderListAdapter(getActivity().getApplicationContext(), finalList);
							myOrdersListView.setAdapter(listAdapter);
							listAdapter.notifyDataSetChanged();
							if (finalList.size() == 0) {
								empty = true;
							}
						} else {
							// A null parse result counts as an empty list, and list becomes an
							// empty array so row lookups stay in range.
							empty = true;
							list = new ArrayList<TaxiOrder>();
							if (listAdapter != null) {
								listAdapter.clear();
								listAdapter.notifyDataSetChanged();
							}
						}
						if (empty) {
							emptyListTextView.setVisibility(View.VISIBLE);
						} else {
							emptyListTextView.setVisibility(View.GONE);
						}
					}
				} else {
					System.out.println(exception.getMessage());
				}
				// Runs on both success and failure, so the wait dialog and the swipe spinner never
				// stay up after a reload.
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				swipeLayout.setRefreshing(false);
			}
		});
	}

	@Override
	public void onRefresh() {
		// The spinner is turned on explicitly and turned off in setUpList's callback.
		swipeLayout.setRefreshing(true);
		setUpList(type);
	}

	/**
	 * Row adapter backed by the fragment's list field rather than by ArrayAdapter's own storage.
	 * getCount and getView both read list, so any reload that replaces list changes what this
	 * adapter shows.
	 */
	class MyOrderListAdapter extends ArrayAdapter<ParseTaxiOrder> {
		private Context context;

		public MyOrderListAdapter(Context context, List<TaxiOrder> newList) {
			super(context, R.layout.my_order_layout_new3);
			this.context = context;
			// This assignment is what keeps list and the rows on screen in step.
			list = newList;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			String fromMain;
			String toMain;
			String price, time, status, id, orderDay, comment;
			TextView orderFromMain, orderToMain, orderPrice, orderTime, orderStatus;
			TextView orderId, orderStatusHidden, orderPriceHidden, orderPerformerHidden;
			RelativeLayout orderCommentLinearLayout;
			ImageView infoImageView;

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView;

			// Active-tab rows use the normal layout, and done-tab rows use the gray variant. Each
			// call inflates a new row instead of reusing convertView.
			if (type.equals("ORDER_ACTIVE")) {
				rowView = inflater.inflate(R.layout.my_order_layout_new3, parent, false);
			} else {
				rowView = inflater.inflate(R.layout.my_order_layout_new3_gray, parent, false);
			}
			orderFromMain = (TextView) rowView.findViewById(R.id.myOrderAddressFromMain);
			orderToMain = (TextView) rowView.findViewById(R.id.myOrderAddressToMain);
			orderPrice = (TextView) rowView.findViewById(R.id.myOrderPrice);
			orderTime = (TextView) rowView.findViewById(R.id.myOrderTime);
			orderStatus = (TextView) rowView.findViewById(R.id.myOrderStatus);
			orderId = (TextView) rowView.findViewById(R.id.myOrderIdHiddenTextView);
			orderStatusHidden = (TextView) rowView.findViewById(R.id.myOrderStatusHiddenTextView);
			orderPriceHidden = (TextView) rowView.findViewById(R.id.myOrderPriceHiddenTextView);
			orderPerformerHidden = (TextView) rowView.findViewById(R.id.myOrderPerformerHiddenTextView);
			infoImageView = (ImageView) rowView.findViewById(R.id.infoImageView);
			orderCommentLinearLayout = (RelativeLayout) rowView.findViewById(R.id.layout3);

			fromMain = list.get(position).getFromAddress();
			toMain = list.get(position).getDestAddress();
			price = list.get(position).getPrice().toString();
			time = list.get(position).getTime();
			status = list.get(position).getStatus();
			id = list.get(position).getId() + "";
			Date date = list.get(position).getDate();
			comment = list.get(position).getComment();

			Calendar currCal = Calendar.getInstance();
			Calendar orderCal = Calendar.getInstance();
			orderCal.setTime(date);
			// Compares day-of-year numbers. A difference of 0 shows "today", 1 "tomorrow" and 2
			// the day after; any other difference shows the date as dd.MM.yyyy. For example, an
			// order dated two days ahead shows the day-after-tomorrow text.
			int diff = orderCal.get(Calendar.DAY_OF_YEAR) - currCal.get(Calendar.DAY_OF_YEAR);
			if (diff == 0) {
				orderDay = getString(R.string.for_today);
			} else if (diff == 1) {
				orderDay = getString(R.string.for_tomorrow).toUpperCase();
			} else if (diff == 2) {
				orderDay = getString(R.string.for_day_after_tomorrow).toUpperCase();
			} else {
				orderDay = new SimpleDateFormat("dd.MM.yyyy").format(date);
			}

			// A blank or missing address is replaced by the "shown on map" text.
			if (fromMain == null || fromMain.trim().length() == 0) {
				fromMain = getString(R.string.shown_on_map);
			}
			orderFromMain.setText(fromMain);
			if (toMain == null || toMain.trim().length() == 0) {
				toMain = getString(R.string.shown_on_map);
			}
			orderToMain.setText(toMain);
			orderTime.setText(time + " " + orderDay);
			orderPrice.setText(price);
			// These hidden fields are what the row click listener reads back to find the order,
			// its status and its price.
			orderId.setText(id);
			orderStatusHidden.setText(status);
			orderPriceHidden.setText(price);

			// The status value itself names a string resource; for example, "ORDER_DONE" looks up
			// R.string.ORDER_DONE. That text is the base status label.
			int resourceId = getResources().getIdentifier(status, "string",
					getActivity().getApplicationContext().getPackageName());
			String s = getString(resourceId);

			// save orderStatus in case of refresh
			if (statusMap != null && statusMap.get(id) != null) {
				orderStatus.setText(statusMap.get(id));
			}

			if (status.equals("ORDER_IN_WORK") || status.equals("ORDER_DRIVER_ARRIVED")) {
				int performerId = list.get(position).getPerformerId();
				// The driver's profile is fetched in the background. The callback writes only to
				// this row's own status view, and only while the activity is alive and not
				// finishing.
				MobiTaxiUtil.getUserProfile(performerId, new FindMTCallback<UserProfile>() {
					@Override
					public void done(String result, Exception exception) {
						if (exception == null) {
							final List<UserProfile> list = MobiTaxiUtil.stringToArray(result, UserProfile[].class);
							if (list != null && list.size() > 0 && getActivity() != null && !getActivity().isFinishing()) {
								UserProfile profile = list.get(0);
								String carBrand = profile.getCarBrand();
								// Builds "status: model brand color-in-parentheses number",
								// leaving out a blank brand or color. For example, model
								// "Corolla", brand "Toyota", no color and number "AB123" give
								// "<status>: Corolla Toyota AB123".
								orderStatus.setText(getString(resourceId)
										+ ": "
										+ profile.getCarModel()
										+ ((carBrand == null || carBrand.trim().length() == 0) ? "" : " " + carBrand)
										+ " "
										+ ((profile.getCarColor() != null && (profile.getCarColor().trim()
												.length() > 0)) ? "(" + profile.getCarColor() + ")" : "")
										+ profile.getCarNumber());
								statusMap.put(
										id,
										getString(resourceId)
												+ ": "
												+ profile.getCarModel()
												+ ((carBrand == null || carBrand.trim().length() == 0) ? "" : " "
														+ carBrand)
												+ " "
												+ ((profile.getCarColor() != null && (profile.getCarColor().trim()
														.length() > 0)) ? "(" + profile.getCarColor() + ")" : "")
												+ profile.getCarNumber());
							}
						}
					}
				});
				// The click listener reads this back to look up the driver's phone number.
				orderPerformerHidden.setText(performerId + "");
			} else if (status.equals("ORDER_ARCHIVED")) {
				// Archived rows show the status followed by "30" and the short minute word, which
				// matches setUpList's 30-minute archiving rule.
				s += " " + 30 + " " + getString(R.string.minute_in_short);
				orderStatus.setText(s);
				statusMap.put(id, s);
			} else {
				if (status.equals("ORDER_CANCELLED")) {
					// Cancelled rows hide the info icon.
					infoImageView.setVisibility(View.GONE);
				}
				String orderStatusToShow = "";
				// Shows the cached text first, so a row that last showed a bid count keeps it
				// while the new lookup runs.
				if (statusMap.get(id) == null) {
					orderStatusToShow = s;
					orderStatus.setText(orderStatusToShow);
				} else {
					orderStatusToShow = statusMap.get(id);
					orderStatus.setText(orderStatusToShow);
				}
				final String st = s;
				if (status.equals("ORDER_ACTIVE")) {
					// Counts the bids on an active order. With three bids the row reads "<offers
					// text>: 3"; with none, or on error, the plain status is cached instead.
					OrderBid.findByQueryInBackground("where o.orderId = " + id + " order by o.price asc",
							new FindMTCallback<OrderBid>() {
								public void done(String result, Exception error) {
									if (error == null) {
										bidList = MobiTaxiUtil.stringToArray(result, OrderBid[].class);
										if (bidList != null && bidList.size() > 0 && getActivity() != null) {
											String text = getString(R.string.driver_offers_count) + ": "
													+ bidList.size();
											orderStatus.setText(text);
											statusMap.put(id, text);
										} else {
											statusMap.put(id, st);
										}
									} else {
										statusMap.put(id, st);
									}
								}
							});
				}
			}
			// The status text is always set to white, whatever layout the row uses.
			int color = Color.WHITE;
			orderStatus.setTextColor(color);

			// The comment block is shown only when the order has a non-blank comment.
			if (comment != null && comment.trim().length() > 0) {
				orderCommentLinearLayout.setVisibility(View.VISIBLE);
				TextView orderCommentTextView = (TextView) rowView.findViewById(R.id.orderCommentTextView);
				orderCommentTextView.setText(comment);
			}

			return rowView;
		}
	}

	private class DriverCarOptionsLoader extends AsyncTask<List<Integer>, Void, List<UserCarOption>> {
		@Override
		protected List<UserCarOption> doInBackground(List<Integer>... params) {
			List<Integer> driverIdList = params[0];
			ParseQuery<UserCarOption> query = UserCarOption.getQuery();
			query.whereContainedIn("userId", driverIdList);
			try {
				List<UserCarOption> carOptionList = query.find();
				if (carOptionList != null && carOptionList.size() > 0) {
					return carOptionList;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<UserCarOption> result) {
			if (result != null && result.size() > 0) {
				optionList = result;
				setAvailableCarsCount();
			}
		}
	}

	private class OnCheckBoxChange implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			optionsChanged = true;
			setAvailableCarsCount();
		}

	}

	private void setAvailableCarsCount() {
		if (optionList != null) {
			int total = 0;
			for (UserCarOption option : optionList) {
				boolean tick = true;
				if (carFreeWifiCheckBox.isChecked() && !option.hasFreeWifi()) {
					tick = false;
				}
				if (carNonSmokingCheckBox.isChecked() && !option.isNonSmoking()) {
					tick = false;
				}
				if (carAllBeltsWorkCheckBox.isChecked() && !option.doAllBeltsWork()) {
					tick = false;
				}
				if (carAirConditionerCheckBox.isChecked() && !option.hasAirConditioner()) {
					tick = false;
				}
				if (carHasChildrenSeatCheckBox.isChecked() && !option.hasChildrenSeat()) {
					tick = false;
				}
				if (tick) {
					total++;
				}
			}
			totalAvailableCarsCountTextView.setText(getString(R.string.total_available_cars) + ": " + total);
		}

	}
}
