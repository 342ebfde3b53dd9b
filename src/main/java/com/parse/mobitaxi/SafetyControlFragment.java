/*
 * Shows a safety controller the taxi orders of the users they watch: either the live orders or the
 * finished ones, as chosen by the "type" argument. onCreateView reads the argument, wires the row
 * click handler and starts two background tasks. ContactListLoader loads device contacts, then
 * makes the first call to getControlledOrders; for "ORDER_ACTIVE" it repeats that call every 5000
 * ms through a Handler, and onDestroyView removes it. getControlledOrders first finds the
 * controller links for userId, then fetches the matching orders and installs a new
 * ControlledOrderListAdapter. The adapter renders each row and shares statusMap and userMap with
 * the click handlers. Swipe-to-refresh runs the same load.
 */
package com.parse.mobitaxi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.entity.AppSettings;
import com.parse.mobitaxi.entity.Contact;
import com.parse.mobitaxi.entity.SafetyController2;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.UserProfile;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SafetyControlFragment extends Fragment implements OnRefreshListener {

	/**
	 * Compared against "ORDER_ACTIVE" and "ORDER_DONE". It picks the order query, the row layout,
	 * whether the spinner shows and whether polling runs.
	 */
	private String type;
	/**
	 * Parsed from the stored user id string and used as scUserId in the controller-link query.
	 */
	private int userId;
	private ListView controlledOrdersListView;
	private ProgressDialog dialog;
	/**
	 * Status label keyed by order id string. It survives reloads, so a rebuilt row whose car
	 * description is still loading shows the last known text.
	 */
	private Map<String, String> statusMap;
	/**
	 * ParseUser cache keyed by the five-digit zero-padded id. A lookup that yielded null is stored
	 * as null, so get returns null again and the next use retries the lookup.
	 */
	private Map<String, ParseUser> userMap;
	/**
	 * Written by ContactListLoader on a worker thread. Read by getView to put contact names beside
	 * phone numbers; it stays null until that task finishes.
	 */
	private List<Contact> contactList;
	private boolean gotList = false;
	/**
	 * Created only in ContactListLoader.onPostExecute; refresh is assigned only for
	 * "ORDER_ACTIVE", so it stays null for finished orders.
	 */
	private Handler handler;
	private Runnable refresh;
	private SwipeRefreshLayout swipeLayout;
	private TextView emptyListTextView;
	private TextView helpTextView;
	/**
	 * Replaced by a new instance on every successful order load, not updated in place.
	 */
	private ControlledOrderListAdapter listAdapter;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View activityView = inflater.inflate(R.layout.fragment_safety_control,
				container, false);
		swipeLayout = (SwipeRefreshLayout) activityView
				.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(R.color.green_color,
				android.R.color.holo_orange_light, R.color.green_color,
				android.R.color.holo_orange_light);
		emptyListTextView = (TextView) activityView
				.findViewById(R.id.emptyListTextView);
		helpTextView = (TextView) activityView.findViewById(R.id.helpTextView);
		// The arguments must carry a "type" string; without them the lines below throw.
		final Bundle args = getArguments();
		type = args.getString("type");
		statusMap = new HashMap<String, String>();
		userMap = new HashMap<String, ParseUser>();
		// Created for both types but shown only for active orders. Every exit of
		// getControlledOrders cancels it only if it is showing.
		dialog = new ProgressDialog(getActivity());
		if (type.equals("ORDER_ACTIVE")) {
			dialog.setMessage(getString(R.string.please_wait));
			dialog.show();
		}
		// MobiTaxiUtil.getUserId must return a numeric string, or parseInt throws
		// NumberFormatException.
		userId = Integer.parseInt(MobiTaxiUtil.getUserId(getActivity()));
		controlledOrdersListView = (ListView) activityView
				.findViewById(R.id.controlledOrdersListView);
		controlledOrdersListView
				.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Order data comes from the hidden text views that getView filled, not
						// from the adapter list. The order id view must always hold an integer.
						final int orderId = Integer
								.parseInt(((TextView) view
										.findViewById(R.id.myOrderIdHiddenTextView))
										.getText().toString());
						final String status = ((TextView) view
								.findViewById(R.id.myOrderStatusHiddenTextView))
								.getText().toString();
						final String performerId = ((TextView) view
								.findViewById(R.id.myOrderPerformerHiddenTextView))
								.getText().toString();
						final String uId = ((TextView) view
								.findViewById(R.id.myOrderUserIdHiddenTextView))
								.getText().toString();
						// For a finished order the order is fetched again by id, and the driver
						// profile opens with the performer id from the first parsed result.
						if (status.equals("ORDER_DONE")) {
							TaxiOrder.findByIdInBackground(orderId + "",
									new FindMTCallback<TaxiOrder>() {

										@Override
										public void done(String serverResult,
												Exception e) {
											if (e == null) {
												TaxiOrder order = MobiTaxiUtil
														.stringToArray(
																serverResult,
																TaxiOrder[].class)
														.get(0);
												Intent intent = new Intent(
														getActivity(),
														DriverProfileActivity.class);
												intent.putExtra("performerId",
														order.getPerformerId());
												startActivity(intent);
											}
										}
									});
						} else if (status.equals("ORDER_IN_WORK")
								|| status.equals("ORDER_DRIVER_ARRIVED")) {
							// This local Dialog hides the ProgressDialog field, so every
							// dialog.cancel inside the listeners below closes this popup.
							final Dialog dialog = new Dialog(getActivity());
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.controlled_order_dialog_box_layout);
							Button myOrderShowMapButton = (Button) dialog
									.findViewById(R.id.myOrderShowMapButton);
							Button myOrderDriverInfoButton = (Button) dialog
									.findViewById(R.id.myOrderDriverInfoButton);
							Button myOrderPassengerInfoButton = (Button) dialog
									.findViewById(R.id.myOrderPassengerInfoButton);
							Button myOrderDriverCallButton = (Button) dialog
									.findViewById(R.id.myOrderDriverCallButton);
							Button myOrderPassengerCallButton = (Button) dialog
									.findViewById(R.id.myOrderPassengerCallButton);
							Button myOrderDialogCancelButton = (Button) dialog
									.findViewById(R.id.myOrderDialogCancelButton);
							myOrderDriverCallButton
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.cancel();
											// Left-pads the performer id to five digits, e.g. "42"
											// becomes "00042", to match the userMap keys built in
											// getView. Ids of five or more digits get no zeros.
											String zeros = "";
											for (int i = 0; i < 5
													- performerId.length(); i++) {
												zeros += "0";
											}
											if (userMap.get(zeros
													+ performerId) == null) {
												userMap.put(zeros
														+ performerId,
														MobiTaxiUtil.getUser(
																getActivity(),
																zeros
																		+ performerId));
											}
											// no such user, no number to dial
											if (userMap.get(zeros + performerId) == null) {
												return;
											}
											// The ParseUser's username serves as the phone number.
											// ACTION_DIAL only opens the dialer with the number
											// filled in and places no call.
											String url = "tel:"
													+ userMap
															.get(zeros
																	+ performerId)
															.getUsername();
											Intent intent = new Intent(
													Intent.ACTION_DIAL,
													Uri.parse(url));
											startActivity(intent);
										}
									});
							myOrderPassengerCallButton
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.cancel();
											// Same five-digit padding and cache lookup as the
											// driver button, applied to the passenger id from the
											// hidden view.
											String zeros = "";
											for (int i = 0; i < 5
													- uId.length(); i++) {
												zeros += "0";
											}
											if (userMap.get(zeros + uId) == null) {
												userMap.put(
														zeros + uId,
														MobiTaxiUtil.getUser(
																getActivity(),
																zeros + uId));
											}
											// no such user, no number to dial
											if (userMap.get(zeros + uId) == null) {
												return;
											}
											String url = "tel:"
													+ userMap
															.get(zeros + uId)
															.getUsername();
											Intent intent = new Intent(
													Intent.ACTION_DIAL,
													Uri.parse(url));
											startActivity(intent);
										}
									});
							myOrderShowMapButton
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											// The popup is cancelled right after this request is
											// sent, and the map activity starts later from the
											// callback. No activity opens if the fetch fails.
											TaxiOrder.findByIdInBackground(
													orderId + "",
													new FindMTCallback<TaxiOrder>() {

														@Override
														public void done(
																String serverResult,
																Exception e) {
															if (e == null) {
																TaxiOrder order = MobiTaxiUtil
																		.stringToArray(
																				serverResult,
																				TaxiOrder[].class)
																		.get(0);
																Intent intent = new Intent(
																		getActivity(),
																		DriverMapsActivity.class);
																// Tells DriverMapsActivity this is a controlled view
																// and passes both party ids, the price and the
																// pickup coordinates.
																intent.putExtra(
																		"performerId",
																		order.getPerformerId());
																intent.putExtra(
																		"passengerId",
																		order.getUserId());
																intent.putExtra(
																		"controlled",
																		true);
																intent.putExtra(
																		"orderPrice",
																		order.getPrice());
																intent.putExtra(
																		"latitude",
																		order.getFromLatitude());
																intent.putExtra(
																		"longitude",
																		order.getFromLongitude());
																startActivity(intent);
															}
														}
													});
											dialog.cancel();
										}
									});
							myOrderDriverInfoButton
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											TaxiOrder.findByIdInBackground(
													orderId + "",
													new FindMTCallback<TaxiOrder>() {

														@Override
														public void done(
																String serverResult,
																Exception e) {
															if (e == null) {
																TaxiOrder order = MobiTaxiUtil
																		.stringToArray(
																				serverResult,
																				TaxiOrder[].class)
																		.get(0);
																Intent intent = new Intent(
																		getActivity(),
																		DriverProfileActivity.class);
																intent.putExtra(
																		"performerId",
																		order.getPerformerId());
																startActivity(intent);
															}
														}
													});
											dialog.cancel();
										}
									});
							myOrderPassengerInfoButton
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											TaxiOrder.findByIdInBackground(
													orderId + "",
													new FindMTCallback<TaxiOrder>() {

														@Override
														public void done(
																String serverResult,
																Exception e) {
															if (e == null) {
																TaxiOrder order = MobiTaxiUtil
																		.stringToArray(
																				serverResult,
																				TaxiOrder[].class)
																		.get(0);
																Intent intent = new Intent(
																		getActivity(),
																		PassengerProfileActivity.class);
																intent.putExtra(
																		"userId",
																		order.getUserId());
																// Asks the passenger profile to show the phone
																// number.
																intent.putExtra(
																		"phoneNumberVisibility",
																		"SHOW_PHONE_NUMBER");
																startActivity(intent);
															}
														}
													});
											dialog.cancel();
										}
									});
							myOrderDialogCancelButton
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.cancel();
										}
									});
							dialog.show();
						}
					}
				});
		// Both tasks run on the thread pool, so the help text fetch does not wait for the contact
		// scan.
		new HelpTextLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new ContactListLoader()
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return activityView;
	}

	/**
	 * Two chained requests. First come the controller links where this user is the controller and
	 * archived is 0. Then come the controlled orders of the linked user ids as passenger or
	 * performer, newest first. Every path ends by closing the spinner and stopping the swipe
	 * indicator.
	 */
	private void getControlledOrders(final String type) {
		SafetyController2.findByQueryInBackground(
				"where o.scUserId = " + userId + " and o.archived = 0",
				new FindMTCallback<SafetyController2>() {

					@Override
					public void done(String result, Exception e) {
						if (e == null) {
							List<SafetyController2> list = MobiTaxiUtil
									.stringToArray(result,
											SafetyController2[].class);
							if (list != null && list.size() > 0) {
								// Stays empty if type is neither known value; the order query is
								// then sent with an empty where-clause.
								String queryText = "";
								if (type.equals("ORDER_ACTIVE")) {
									// One linked user gives an equality test, several give an "in"
									// list.
									if (list.size() == 1) {
										Integer uId = list.get(0).getUserId();
										queryText = "where (o.userId = "
												+ uId
												+ " or o.performerId = "
												+ uId
												+ ") and (o.status = 'ORDER_ACTIVE' or o.status = 'ORDER_IN_WORK' or o.status = 'ORDER_DRIVER_ARRIVED') and o.controlled = 1 order by o.date desc";
									} else {
										// Builds the id list, e.g. linked ids 7, 12, 30 give
										// "(7,12,30)". The closing parenthesis is added once count
										// reaches size, on the last element.
										String ids = "(";
										int count = 0;
										int size = list.size();
										for (SafetyController2 controller : list) {
											ids += controller.getUserId();
											count++;
											if (count < size) {
												ids += ",";
											} else {
												ids += ")";
											}
										}
										queryText = "where (o.userId in "
												+ ids
												+ " or o.performerId in "
												+ ids
												+ ") and (o.status = 'ORDER_ACTIVE' or o.status = 'ORDER_IN_WORK' or o.status = 'ORDER_DRIVER_ARRIVED' or o.status = 'ORDER_ACTIVE') and o.controlled = 1 order by o.date desc";
									}
								} else if (type.equals("ORDER_DONE")) {
									if (list.size() == 1) {
										Integer uId = list.get(0).getUserId();
										queryText = "where (o.userId = "
												+ uId
												+ " or o.performerId = "
												+ uId
												+ ") and o.status = 'ORDER_DONE' and o.controlled = 1 order by o.date desc";
									} else {
										// Same id list construction as for active orders.
										String ids = "(";
										int count = 0;
										int size = list.size();
										for (SafetyController2 controller : list) {
											ids += controller.getUserId();
											count++;
											if (count < size) {
												ids += ",";
											} else {
												ids += ")";
											}
										}
										queryText = "where (o.userId in "
												+ ids
												+ " or performerId in "
												+ ids
												+ ") and o.status = 'ORDER_DONE' and o.controlled = 1 order by o.date desc";
									}
								}
								TaxiOrder.findByQueryInBackground(queryText,
										new FindMTCallback<TaxiOrder>() {

											@Override
											public void done(
													String serverResult,
													Exception e) {
												if (e == null) {
													// A null activity means the fragment is detached, so
													// the view update is skipped. The spinner and swipe
													// state are still reset below.
													if (getActivity() != null) {
														boolean empty = false;
														List<TaxiOrder> list = MobiTaxiUtil
																.stringToArray(
																		serverResult,
																		TaxiOrder[].class);
														// A null parse result and a list of size zero both
														// count as empty. Either way the empty notice and
														// the help text are shown.
														if (list != null) {
															listAdapter = new ControlledOrderListAdapter(
																	getActivity()
																			.getApplicationContext(),
																	list);
															controlledOrdersListView
																	.setAdapter(listAdapter);
															listAdapter
																	.notifyDataSetChanged();
															if (list.size() == 0) {
																empty = true;
															}
														} else {
															empty = true;
															// An empty list replaces the rows shown before, and serves
															// the first load too, when there is no adapter yet.
															listAdapter = new ControlledOrderListAdapter(
																	getActivity()
																			.getApplicationContext(),
																	new ArrayList<TaxiOrder>());
															controlledOrdersListView
																	.setAdapter(listAdapter);
														}
														if (empty) {
															emptyListTextView
																	.setVisibility(View.VISIBLE);
															helpTextView
																	.setVisibility(View.VISIBLE);
														} else {
															emptyListTextView
																	.setVisibility(View.GONE);
															helpTextView
																	.setVisibility(View.GONE);
														}
													}
												}
												if (dialog.isShowing()) {
													dialog.cancel();
												}
												swipeLayout
														.setRefreshing(false);
											}
										});
							} else {
								// No controller links found: the list keeps whatever rows it
								// showed before, and only the progress indicators are reset.
								if (dialog.isShowing()) {
									dialog.cancel();
								}
								swipeLayout.setRefreshing(false);
							}
						} else {
							if (dialog.isShowing()) {
								dialog.cancel();
							}
							swipeLayout.setRefreshing(false);
						}
					}
				});
	}

	/**
	 * The polling that the contact load of onCreateView starts stops with the view.
	 */
	@Override
	public void onDestroyView() {
		if (handler != null) {
			handler.removeCallbacks(refresh);
		}
		super.onDestroyView();
	}

	@Override
	public void onRefresh() {
		// Shows the indicator even when the refresh comes from code, and the load callback turns
		// it off.
		swipeLayout.setRefreshing(true);
		getControlledOrders(type);
	}

	/**
	 * Fetches device contacts off the main thread, then triggers the first order load. Active
	 * orders are then polled every 5000 ms until the view is destroyed.
	 */
	private class ContactListLoader extends AsyncTask<Void, Void, List<Contact>> {

		/**
		 * Runs on a worker thread and stores the contacts in the shared field, as well as
		 * returning them.
		 */
		@Override
		protected List<Contact> doInBackground(Void... params) {
			contactList = MobiTaxiUtil.fetchContacts(getActivity());
			return contactList;
		}

		@Override
		protected void onPostExecute(List<Contact> result) {
			// Runs on the main thread. The first order load waits for contacts so the rows can
			// match phone numbers to contact names from the start.
			gotList = true;
			getControlledOrders(type);
			// Created here, on the main thread, so every polled load also runs its setup on the
			// main thread.
			handler = new Handler();
			if (type.equals("ORDER_ACTIVE")) {
				refresh = new Runnable() {
					@Override
					public void run() {
						getControlledOrders(type);
						// The next run is scheduled as soon as this request is sent, not when its
						// answer arrives.
						handler.postDelayed(this, 5000);
					}
				};
				handler.postDelayed(refresh, 5000);
			}
		}
	}

	private class HelpTextLoader extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// The setting name comes from the device language code in upper case, e.g. "en" looks
			// up SAFETY_ORDERS_HELP_EN.
			Locale currentLocale = getResources().getConfiguration().locale;
			String lang = currentLocale.getLanguage();
			ParseQuery<AppSettings> query = AppSettings.getQuery();
			query.whereEqualTo("name", "SAFETY_ORDERS_HELP_"
					+ lang.toUpperCase());
			// A query failure or no match returns null, and onPostExecute then leaves the help
			// text from the layout unchanged.
			try {
				List<AppSettings> list = query.find();
				if (list != null && list.size() > 0) {
					return list.get(0).getValue();
				}
			} catch (ParseException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				helpTextView.setText(result);
			}
		}
	}

	/**
	 * Keeps its own list instead of handing it to ArrayAdapter, so getCount below decides how many
	 * rows the ListView asks for.
	 */
	class ControlledOrderListAdapter extends ArrayAdapter<TaxiOrder> {
		private Context context;
		private List<TaxiOrder> list;

		public ControlledOrderListAdapter(Context context, List<TaxiOrder> list) {
			super(context, R.layout.controlled_order_layout);
			this.context = context;
			this.list = list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row and ignores convertView. The click listeners set
			// below belong only to the new row.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = null;
			// Active orders use the normal row layout and every other type uses the gray one.
			if (type.equals("ORDER_ACTIVE")) {
				rowView = inflater.inflate(R.layout.controlled_order_layout,
						parent, false);
			} else {
				rowView = inflater.inflate(
						R.layout.controlled_order_layout_gray, parent, false);
			}
			TextView passengerPhoneTextView = (TextView) rowView
					.findViewById(R.id.passengerPhoneTextView);
			TextView driverPhoneTextView = (TextView) rowView
					.findViewById(R.id.driverPhoneTextView);
			TextView orderFromMain = (TextView) rowView
					.findViewById(R.id.myOrderAddressFromMain);
			TextView orderToMain = (TextView) rowView
					.findViewById(R.id.myOrderAddressToMain);
			TextView orderPrice = (TextView) rowView
					.findViewById(R.id.myOrderPrice);
			TextView orderTime = (TextView) rowView
					.findViewById(R.id.myOrderTime);
			final TextView orderStatus = (TextView) rowView
					.findViewById(R.id.myOrderStatus);
			TextView orderId = (TextView) rowView
					.findViewById(R.id.myOrderIdHiddenTextView);
			TextView orderStatusHidden = (TextView) rowView
					.findViewById(R.id.myOrderStatusHiddenTextView);
			TextView orderPriceHidden = (TextView) rowView
					.findViewById(R.id.myOrderPriceHiddenTextView);
			TextView orderPerformerHidden = (TextView) rowView
					.findViewById(R.id.myOrderPerformerHiddenTextView);
			TextView orderUserIdHidden = (TextView) rowView
					.findViewById(R.id.myOrderUserIdHiddenTextView);
			RelativeLayout orderCommentLinearLayout = (RelativeLayout) rowView
					.findViewById(R.id.layout3);

			String from = list.get(position).getFromAddress();
			String to = list.get(position).getDestAddress();
			String price = list.get(position).getPrice().toString();
			final Integer uId = list.get(position).getUserId();
			final Integer pId = list.get(position).getPerformerId();
			String time = list.get(position).getTime();
			final String status = list.get(position).getStatus();
			final String id = list.get(position).getId() + "";
			Date date = list.get(position).getDate();
			String comment = list.get(position).getComment();

			// Compares day-of-year numbers only. For example, an order on day 150 viewed on day
			// 149 gives 1 and shows "tomorrow". Any value other than 0, 1 or 2, including a
			// negative one, shows the date as dd.MM.yyyy.
			Calendar currCal = Calendar.getInstance();
			Calendar orderCal = Calendar.getInstance();
			orderCal.setTime(date);
			int diff = orderCal.get(Calendar.DAY_OF_YEAR)
					- currCal.get(Calendar.DAY_OF_YEAR);
			String orderDay = null;
			if (diff == 0) {
				orderDay = getString(R.string.today);
			} else if (diff == 1) {
				orderDay = getString(R.string.tomorrow);
			} else if (diff == 2) {
				orderDay = getString(R.string.day_after_tomorrow);
			} else {
				orderDay = new SimpleDateFormat("dd.MM.yyyy").format(date);
			}

			// A blank or missing address is replaced by the "shown on map" text.
			if (from == null || from.trim().length() == 0) {
				from = getString(R.string.shown_on_map);
			}
			orderFromMain.setText(from);
			if (to == null || to.trim().length() == 0) {
				to = getString(R.string.shown_on_map);
			}
			orderToMain.setText(to);
			orderTime.setText(orderDay + " " + time);
			orderPrice.setText(price);
			orderId.setText(id);
			orderStatusHidden.setText(status);
			orderPriceHidden.setText(price);
			orderUserIdHidden.setText(uId + "");
			// The status code itself is the name of a string resource, e.g. "ORDER_DONE" looks up
			// the string named ORDER_DONE in this package.
			final int resourceId = getResources()
					.getIdentifier(
							status,
							"string",
							getActivity().getApplicationContext()
									.getPackageName());
			final String orderFinalStatus = getString(resourceId);
			// The cached label is shown first. For in-work and arrived orders the profile callback
			// below may overwrite it later.
			if (statusMap != null && statusMap.get(id) != null) {
				orderStatus.setText(statusMap.get(id));
			}
			if (!status.equals("ORDER_IN_WORK")
					&& !status.equals("ORDER_DRIVER_ARRIVED")) {
				// Archived orders get the status text followed by 30 and the short minute unit.
				if (status.equals("ORDER_ARCHIVED")) {
					String temp = orderFinalStatus;
					temp += " " + 30 + " " + getString(R.string.minute_in_short);
					orderStatus.setText(temp);
					statusMap.put(id, temp);
				} else {
					orderStatus.setText(orderFinalStatus);
					statusMap.put(id, orderFinalStatus);
				}
			} else {
				// In-work and arrived rows fetch the driver profile on every getView. The label
				// becomes status, model, optional brand, optional color in parentheses, then
				// number. For example, model Focus, brand Ford, color white and number A123 give
				// "<status>: Focus Ford (white)A123".
				MobiTaxiUtil.getUserProfile(pId, new FindMTCallback<UserProfile>() {

					@Override
					public void done(String serverResult, Exception e) {
						if (e == null) {
							List<UserProfile> list = MobiTaxiUtil.stringToArray(
									serverResult, UserProfile[].class);
							// Writes to the row only while the activity is alive and not
							// finishing, because the answer may arrive after the screen closes.
							if (list != null && list.size() > 0
									&& getActivity() != null
									&& !getActivity().isFinishing()) {
								UserProfile profile = list.get(0);
								String carBrand = profile.getCarBrand();
								orderStatus.setText(getString(resourceId)
										+ ": "
										+ profile.getCarModel()
										+ (carBrand == null
												|| carBrand.trim().length() == 0 ? ""
												: " " + carBrand)
										+ " "
										+ (profile.getCarColor() == null
												|| profile.getCarColor()
														.trim().length() <= 0 ? ""
												: ("("
														+ profile.getCarColor() + ")"))
										+ profile.getCarNumber());
								// Caches the same text so a rebuilt row shows it immediately.
								statusMap
										.put(id,
												getString(resourceId)
														+ ": "
														+ profile.getCarModel()
														+ (carBrand == null
																|| carBrand
																		.trim()
																		.length() == 0 ? ""
																: " "
																		+ carBrand)
														+ " "
														+ (profile.getCarColor() == null
																|| profile
																		.getCarColor()
																		.trim()
																		.length() <= 0 ? ""
																: ("("
																		+ profile.getCarColor() + ")"))
														+ profile
																.getCarNumber());
							}
						}
					}
				});
				// Only these statuses get the performer id, and they are the only ones whose click
				// handler reads it.
				orderPerformerHidden.setText(pId + "");
			}

			orderStatus.setTextColor(Color.WHITE);

			// The comment block is made visible only for a non-blank comment.
			if (comment != null && comment.trim().length() > 0) {
				orderCommentLinearLayout.setVisibility(View.VISIBLE);
				TextView orderCommentTextView = (TextView) rowView
						.findViewById(R.id.orderCommentTextView);
				orderCommentTextView.setText(comment);
			}

			// Pads both ids to five digits, as the popup call buttons do, so both paths share
			// userMap entries.
			String zeros1 = "";
			for (int i = 0; i < 5 - String.valueOf(uId).length(); i++) {
				zeros1 += "0";
			}
			String zeros2 = "";
			for (int i = 0; i < 5 - String.valueOf(pId).length(); i++) {
				zeros2 += "0";
			}
			final String userId1 = zeros1 + uId;
			final String userId2 = zeros2 + pId;

			// Each missing user is looked up once and cached in userMap. The lookup repeats only
			// while it keeps returning null.
			if (userMap.get(userId1) == null) {
				userMap.put(userId1,
						MobiTaxiUtil.getUser(getActivity(), userId1));
			}
			if (userMap.get(userId2) == null) {
				userMap.put(userId2,
						MobiTaxiUtil.getUser(getActivity(), userId2));
			}

			boolean contactFound = false;
			// With no passenger user found the passenger phone is hidden.
			if (userMap.get(userId1) != null) {
				if (contactList != null) {
					// Exact string match between the username and a contact's phone number. The
					// first match wins and shows "Name | number"; with no match only the number is
					// shown.
					for (Contact contact : contactList) {
						if (userMap.get(userId1).getUsername()
								.equals(contact.getPhoneNumber())) {
							contactFound = true;
							passengerPhoneTextView.setText(contact.getName()
									+ " | " + userMap.get(userId1).getUsername());
							break;
						}
					}
				}
				if (!contactFound) {
					passengerPhoneTextView.setText(userMap.get(userId1)
							.getUsername());
				}
				// Dials the cached passenger username, which this branch has just checked is
				// present.
				passengerPhoneTextView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = "tel:" + userMap.get(userId1).getUsername();
						Intent intent = new Intent(Intent.ACTION_DIAL,
								Uri.parse(url));
						startActivity(intent);
					}
				});
			} else {
				passengerPhoneTextView.setVisibility(View.GONE);
			}

			// With no performer user found the driver phone is hidden, as the passenger phone is.
			if (userMap.get(userId2) != null) {
				// Reset because the passenger search above may have set it to true.
				contactFound = false;
				if (contactList != null) {
					for (Contact contact : contactList) {
						if (userMap.get(userId2).getUsername()
								.equals(contact.getPhoneNumber())) {
							contactFound = true;
							driverPhoneTextView.setText(contact.getName()
									+ " | " + userMap.get(userId2).getUsername());
							break;
						}
					}
				}
				if (!contactFound) {
					driverPhoneTextView.setText(userMap.get(userId2)
							.getUsername());
				}
				driverPhoneTextView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = "tel:" + userMap.get(userId2).getUsername();
						Intent intent = new Intent(Intent.ACTION_DIAL,
								Uri.parse(url));
						startActivity(intent);
					}
				});
			} else {
				driverPhoneTextView.setVisibility(View.GONE);
			}

			return rowView;
		}

		@Override
		public int getCount() {
			// The row count comes from this list, which was never passed to the ArrayAdapter
			// constructor.
			return list.size();
		}
	}
}
