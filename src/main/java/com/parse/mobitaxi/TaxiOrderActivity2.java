/*
 * Lets a passenger assemble and submit a taxi order. The pickup is filled from the device location
 * by reverse geocoding, or from the map chooser; the destination comes from the map chooser and
 * the time from a date picker, rounded up to five minutes. The coordinate, address, city and
 * country fields are shared: the location listener, AddressLoader and onActivityResult write them,
 * and makeOrder reads them. The findAddress flag stops later geocoding from replacing a pickup
 * chosen on the map. makeOrder validates the input, rejects a pickup close to an already active
 * order, saves a new TaxiOrder and then opens the passenger's order list.
 */
package com.parse.mobitaxi;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.SaveMTCallback;
import com.parse.mobitaxi.entity.AppSettings;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.service.ControlGpsService;
import com.parse.mobitaxi.service.GpsService;
import com.parse.mobitaxi.util.HttpConnection;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The GoogleApiClient callbacks are empty, so connection events have no effect on the order form.
 */
public class TaxiOrderActivity2 extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * These request codes serve two roles: openMap and openTime send them as request codes, and
     * onActivityResult compares resultCode against them to pick a branch.
     */
    private int		FROM_ADDRESS = 1;
    private int		DEST_ADDRESS = 2;
    private int 	TIME_CHOOSE = 3;
	/**
	 * The counter label shows maxChars minus the current comment length, for example 150 - 20 =
	 * 130.
	 */
	private int		maxChars = 150;
	private String userId;
	/**
	 * Set by the first back press and cleared again 2000 ms later by a posted Runnable.
	 */
	private boolean doubleBackToExitPressedOnce = false;
	private TextView showHideOptionsTextView;
	private ImageView showHideOptionsImageView;
	private RelativeLayout optionsRelativeLayout;
    private EditText orderCommentEditText;
    private TextView commentCharCountTextView, fromTextView;
    private EditText orderPriceEditText;
    private TextView destTextView;
    private TextView timeTextView;
    private GoogleApiClient mGoogleApiClient;
    private Location userLocation;
    private LocationManager locationManager;
    /**
     * Boxed so that null means "not chosen yet"; makeOrder refuses to proceed unless all four are
     * non-null.
     */
    private Double fromLatitude, fromLongitude, destLatitude, destLongitude;
    private String fromAddress, destAddress;
    private String city;
    private String country;
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd.MM.yyyy");
    /**
     * The chosen order time; makeOrder falls back to the current time if it is still null.
     */
    private Date orderDate;
    private Tracker mTracker;
    /**
     * True until the user picks a pickup on the map; while it is true, location fixes and
     * AddressLoader may overwrite the pickup.
     */
    private boolean findAddress = true;
    private Toolbar toolbar;
    private CheckBox finalPriceSwitch;
    private CheckBox safeTripSwitch;
    private ProgressDialog orderDialog;
    private RelativeLayout onlyStationsRelativeLayout;
    private CheckBox taxiStationsSwitch;
    private RadioGroup passengerFeedbackRadioGroup;
    private RatingBar driverRatingBar;
    private RatingBar carRatingBar;
    /**
     * Becomes true once the user picks a time, which stops onResume from resetting the time to the
     * next five-minute mark.
     */
    private boolean timeSet = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen name to the analytics tracker every time the activity comes to the
        // foreground.
        MobiTaxiUtil.sendActivityToGA(mTracker, this.getLocalClassName());

        // When the user returns, for example from SafetySettingsActivity without creating a safety
        // list, the safe-trip box is unchecked again. The null check covers any call that comes
        // before onCreate has bound the view.
        if (safeTripSwitch != null && !MobiTaxiUtil.getBooleanPreference(TaxiOrderActivity2.this, "SAFETY_LIST_EXISTS", false)) {
            safeTripSwitch.setChecked(false);
        }
        // Until a time is picked, the default time moves forward with the clock whenever the
        // screen resumes.
        if (!timeSet) {
            this.initTime();
        }
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Not implemented.
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Not implemented.
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_taxi_order2);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        // Starts GpsService only if it is not already running, so reopening this screen does not
        // start it a second time.
        boolean gpsServiceExists = MobiTaxiUtil.isServiceRunning(GpsService.class, TaxiOrderActivity2.this);
        if (!gpsServiceExists) {
            Intent serviceIntent = new Intent(TaxiOrderActivity2.this, GpsService.class);
            startService(serviceIntent);
        }

        // The update prompt is one-shot: its flag is cleared and the check time is stored as epoch
        // milliseconds right after the dialog is shown.
        boolean suggestUpdate = MobiTaxiUtil.getBooleanPreference(TaxiOrderActivity2.this, "SUGGEST_UPDATE", false);
        if (suggestUpdate) {
            MobiTaxiUtil.showUpdateDialog(TaxiOrderActivity2.this);
            MobiTaxiUtil.setBooleanPreference(TaxiOrderActivity2.this, "SUGGEST_UPDATE", false);
            MobiTaxiUtil.setLongPreference(TaxiOrderActivity2.this, "LAST_UPDATE_CHECK", new Date().getTime());
        }

        // userId is kept as a String and parsed with Integer.parseInt wherever an int is needed.
        userId = MobiTaxiUtil.getUserId(this);

        ParseApplication application = (ParseApplication) getApplication();
        mTracker = application.getDefaultTracker();

        Intent intent = getIntent();
        // The mode-change dialog appears only when the launching intent asks for it and the user
        // has not earlier ticked "message read"; ticking that box persists the opt-out.
        if (intent != null && intent.getBooleanExtra("showModeChangeText",false) && MobiTaxiUtil.getBooleanPreference(TaxiOrderActivity2.this, "SHOW_MODE_CHANGE_TEXT", true)) {

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.mode_change_dialog);

            Button okDialogButton = (Button) dialog.findViewById(R.id.okDialogButton);
            final CheckBox messageRead = (CheckBox) dialog.findViewById(R.id.messageReadCheckBox);

            okDialogButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                    boolean read = messageRead.isChecked();
                    if (read) {
                        MobiTaxiUtil.setBooleanPreference(TaxiOrderActivity2.this, "SHOW_MODE_CHANGE_TEXT", false);
                    }
                }
            });
            dialog.show();
        }

        // -1 is the sentinel for "no performer", so the driver rating dialog opens only when a
        // real performer id was passed in.
        int performerId = intent.getIntExtra("performerId", -1);
        if (performerId != -1) {
            MobiTaxiUtil.showDriverRatingDialog(TaxiOrderActivity2.this, performerId, Integer.parseInt(userId));
        }

		fromTextView = (TextView) findViewById(R.id.fromTextView);
		destTextView = (TextView) findViewById(R.id.destTextView);
        timeTextView = (TextView) findViewById(R.id.timeTextView);

        showHideOptionsTextView = (TextView) findViewById(R.id.showHideOptionsTextView);
        showHideOptionsImageView = (ImageView) findViewById(R.id.showHideOptionsImageView);

        // initTime writes to timeTextView through setTime, so it must run after timeTextView is
        // bound.
        initTime();

		optionsRelativeLayout = (RelativeLayout) findViewById(R.id.optionsRelativeLayout);
		// One listener is shared by the text and the icon. It toggles the options panel between
		// VISIBLE and GONE and swaps the plus/minus icon to match; for any other visibility state
		// it does nothing.
		View.OnClickListener showHideListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (optionsRelativeLayout.getVisibility() == View.VISIBLE) {
					optionsRelativeLayout.setVisibility(View.GONE);
					showHideOptionsImageView.setImageDrawable(getResources().getDrawable(R.drawable.plus));
				} else if (optionsRelativeLayout.getVisibility() == View.GONE) {
					optionsRelativeLayout.setVisibility(View.VISIBLE);
					showHideOptionsImageView.setImageDrawable(getResources().getDrawable(R.drawable.minus));
				}
			}
		};

		showHideOptionsTextView.setOnClickListener(showHideListener);
		showHideOptionsImageView.setOnClickListener(showHideListener);

        finalPriceSwitch = (CheckBox) findViewById(R.id.finalPriceSwitch);
        taxiStationsSwitch = (CheckBox) findViewById(R.id.taxiStationsSwitch);
        safeTripSwitch = (CheckBox) findViewById(R.id.safeTripSwitch);
        // Checking safe trip without a saved safety list opens a prompt and immediately unchecks
        // the box. That setChecked(false) re-enters this listener with isChecked false, and the
        // call does nothing more.
        safeTripSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    boolean safetyListExists = MobiTaxiUtil.getBooleanPreference(TaxiOrderActivity2.this, "SAFETY_LIST_EXISTS", false);
                    if (!safetyListExists) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(TaxiOrderActivity2.this);
                        builder.setMessage(getString(R.string.edit_safety_settings))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        Intent intent = new Intent(TaxiOrderActivity2.this, SafetySettingsActivity.class);
                                        startActivity(intent);
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });
                        final AlertDialog alert = builder.create();
                        alert.show();
                        safeTripSwitch.setChecked(false);
                    }
                }
            }
        });
		orderPriceEditText = (EditText) findViewById(R.id.orderPriceEditText);
		orderCommentEditText = (EditText) findViewById(R.id.orderCommentEditText);
		commentCharCountTextView = (TextView) findViewById(R.id.commentCharCountTextView);
		// Initialises the remaining-characters counter before the watcher is attached, so it is
		// right even if the layout supplies starting text.
		commentCharCountTextView.setText(String.valueOf(maxChars - orderCommentEditText.getText().length()));
		orderCommentEditText.addTextChangedListener(new CommentTextWatcher());

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // The last known network location gives a quick address label. It does not set
        // fromLatitude/fromLongitude; the coordinates come only from the listener or the map.
        if (userLocation == null) {
            userLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (userLocation != null) {
                new AddressLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userLocation.getLatitude(), userLocation.getLongitude());
            }
        }
        // A one-shot listener: on the first fix it records the location, updates the pickup
        // coordinates unless the user has already chosen them, starts a reverse geocode and
        // unregisters itself.
        LocationListener locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                userLocation = location;
                // A pickup already chosen on the map keeps its coordinates.
                if (findAddress) {
                    fromLatitude = userLocation.getLatitude();
                    fromLongitude = userLocation.getLongitude();
                }
                new AddressLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userLocation.getLatitude(), userLocation.getLongitude());
                // removeUpdates drops this listener from every provider, so the first fix from
                // either GPS or network ends the updates for both.
                locationManager.removeUpdates(this);
            }
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {
            }
        };
        // Both providers share one listener with a 1 ms / 1 m threshold, so whichever provider
        // reports first wins.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 1, locationListener);

        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);

        drawerFragment.setUp(
                this,
                R.id.fragment_navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout),
                toolbar);

        // Called on every creation of this screen, independently of the order form.
        MobiTaxiUtil.checkIfUserHasOrdersInWork(TaxiOrderActivity2.this);

        onlyStationsRelativeLayout = (RelativeLayout) findViewById(R.id.onlyStationsRelativeLayout);

        // The "only taxi stations" option is hidden by the layout and shown only if the server
        // setting NUMBER_OF_TAXI_STATIONS holds a number greater than zero. A failed query or no
        // matching row keeps it hidden.
        ParseQuery<AppSettings> query = AppSettings.getQuery();
        query.whereEqualTo("name", "NUMBER_OF_TAXI_STATIONS");
        query.findInBackground(new FindCallback<AppSettings>() {
            public void done(List<AppSettings> values, ParseException e) {
                if (e == null && values != null && values.size() > 0) {
                    AppSettings value = values.get(0);
                    int numOfTaxiStations = Integer.parseInt(value.getValue());
                    if (numOfTaxiStations > 0) {
                        onlyStationsRelativeLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
	}

    /**
     * Opens a help dialog for the clicked help icon. The text is loaded asynchronously from an
     * AppSettings row named "<KEY>_<LANG>", for example "FINAL_PRICE_HELP_EN" for an English
     * locale.
     */
    public void contextHelp(View view) {
        String configPar = "";
        Locale locale = this.getResources().getConfiguration().locale;
        String lang = locale.getLanguage().toUpperCase();

        // A view that matches no help icon leaves configPar empty, so the query looks for a name
        // like "_EN".
        if (view.getId() == R.id.finalPriceHelpImageView) {
            configPar = "FINAL_PRICE_HELP";
        } else if (view.getId() == R.id.safeTripHelpImageView) {
            configPar = "SAFE_TRIP_HELP";
        } else if (view.getId() == R.id.onlyTaxiStationsHelpImageView) {
            configPar = "ONLY_TAXI_STATIONS_HELP";
        }

        // The dialog is shown at once. The callback fills in the text when the query returns; if
        // nothing matches, the layout's default text stays.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.context_help_layout);

        final TextView contextHelpTextView = (TextView) dialog.findViewById(R.id.contextHelpTextView);

        ParseQuery<AppSettings> query = AppSettings.getQuery();
        query.whereEqualTo("name", configPar + "_" + lang);
        query.findInBackground(new FindCallback<AppSettings>() {
            public void done(List<AppSettings> values, ParseException e) {
                if (e == null && values != null && values.size() > 0) {
                    AppSettings value = values.get(0);
                    contextHelpTextView.setText(value.getValue());
                }
            }
        });

        Button okButton = (Button) dialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

	/**
	 * Builds the default order time: now, rounded up to the next five-minute mark with seconds and
	 * milliseconds cleared. The result is stored in orderDate and shown through setTime.
	 */
	private void initTime() {
        Calendar orderCal = Calendar.getInstance();

        int orderMinutes = orderCal.get(Calendar.MINUTE);
        if (orderMinutes % 5 != 0) {
            // Example: minute 57 gives 57 % 5 = 2, so 57 + 3 = 60. A lenient Calendar rolls minute
            // 60 over to minute 0 of the next hour, so 14:57 becomes 15:00.
            orderMinutes = orderMinutes + (5 - orderMinutes % 5);
            orderCal.set(Calendar.MINUTE, orderMinutes);
        }
        orderCal.set(Calendar.SECOND, 0);
        orderCal.set(Calendar.MILLISECOND, 0);

        orderDate = orderCal.getTime();
        setTime(orderDate);
    }

    /**
     * Formats a date into the time label as "<day phrase> HH:mm". The parameter shadows the
     * orderDate field, so the rounding below changes only the label, never the stored field.
     */
    public void setTime(Date orderDate) {
        Calendar currCal = Calendar.getInstance();
        Calendar orderCal = Calendar.getInstance();
        orderCal.setTime(orderDate);

        // check minutes
        int orderMinutes = orderCal.get(Calendar.MINUTE);
        if (orderMinutes % 5 != 0) {
            orderMinutes = orderMinutes + (5 - orderMinutes % 5);
            orderCal.set(Calendar.MINUTE, orderMinutes);
        }
        orderCal.set(Calendar.SECOND, 0);
        orderCal.set(Calendar.MILLISECOND, 0);

        // The day phrase depends on the day-of-year difference from today: 0 gives today, 1
        // tomorrow, 2 the day after tomorrow, and any other value the date as dd.MM.yyyy.
        int dayOfYearDiff = orderCal.get(Calendar.DAY_OF_YEAR) - currCal.get(Calendar.DAY_OF_YEAR);
        String orderDay;
        if (dayOfYearDiff == 0) {
            orderDay = getString(R.string.for_today) + " " + getString(R.string.na);
        } else if (dayOfYearDiff == 1) {
            orderDay = getString(R.string.for_tomorrow) + " " + getString(R.string.na);
        } else if (dayOfYearDiff == 2) {
            orderDay = getString(R.string.for_day_after_tomorrow) + " " + getString(R.string.na);
        } else {
            // This branch formats the parameter as passed in, not the rounded orderCal.
            orderDay = new SimpleDateFormat("dd.MM.yyyy").format(orderDate);
        }
        int hh = orderCal.get(Calendar.HOUR_OF_DAY);
        int mm = orderCal.get(Calendar.MINUTE);
        // Zero-pads both parts, so hour 9 and minute 5 give "09:05".
        String time = (hh < 10 ? "0" : "") + hh + ":" + (mm < 10 ? "0" : "") + mm;
        timeTextView.setText(orderDay + " " + time);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home/up button closes this screen. Every item is reported as handled because the
        // method returns true whatever the id.
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    /**
     * Opens DateActivity with the current order time rounded up to five minutes and passed as
     * epoch milliseconds in "orderDate". The picked time comes back as "selectedDate" in
     * onActivityResult.
     */
    public void openTime(View view) {
        Intent intent = new Intent(this, DateActivity.class);
        intent.putExtra("requestCode", TIME_CHOOSE);

        Calendar orderCal = Calendar.getInstance();
        // If no time was set yet, the picker starts from the current time.
        if (orderDate == null) {
            orderDate = new Date();
        }
        orderCal.setTime(orderDate);

        int orderMinutes = orderCal.get(Calendar.MINUTE);
        if (orderMinutes % 5 != 0) {
            orderMinutes = orderMinutes + (5 - orderMinutes % 5);
            orderCal.set(Calendar.MINUTE, orderMinutes);
        }
        orderCal.set(Calendar.SECOND, 0);
        orderCal.set(Calendar.MILLISECOND, 0);

        intent.putExtra("orderDate", orderCal.getTime().getTime());
        startActivityForResult(intent, TIME_CHOOSE);
    }

	/**
	 * Opens the map chooser for the pickup or the destination, depending on which label was
	 * tapped. Any other view sends request code 0.
	 */
	public void openMap(View view) {
		int viewId = view.getId();
		Intent intent = new Intent(this, AddressChooserActivity.class);
		int requestCode = 0;
		if (viewId == R.id.fromTextView) {
			requestCode = FROM_ADDRESS;
			// When a point is already known, its coordinates and address are passed so the chooser
			// can start there; otherwise no location extras are sent.
			if (fromLatitude != null && fromLongitude != null) {
				intent.putExtra("latitude", fromLatitude);
				intent.putExtra("longitude", fromLongitude);
                intent.putExtra("address", fromAddress);
			}
		} else if (viewId == R.id.destTextView) {
			requestCode = DEST_ADDRESS;
			if (destLatitude != null && destLongitude != null) {
				intent.putExtra("latitude", destLatitude);
				intent.putExtra("longitude", destLongitude);
                intent.putExtra("address", destAddress);
			}
		}
		
		intent.putExtra("requestCode", requestCode);
        // Builds a custom slide animation bundle for the transition to the map chooser.
        Bundle bndlAnimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation_left, R.anim.animation_left2).toBundle();

        startActivityForResult(intent, requestCode, bndlAnimation);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A null result intent, such as returning with back, leaves every field unchanged.
		if (intent != null) {
			if (resultCode == FROM_ADDRESS) {
                String address = intent.getStringExtra("address");
                city = intent.getStringExtra("city");
                country = intent.getStringExtra("country");
                // These defaults are used only when the result lacks coordinate extras.
                Double latitude = intent.getDoubleExtra("latitude", 43.244983);
                Double longitude = intent.getDoubleExtra("longitude", 76.940747);

                // A blank or missing address shows the "shown on map" placeholder, while
                // fromAddress still stores the raw value, possibly null or blank.
                fromTextView.setText(address != null && address.trim().length() != 0 ? address : getString(R.string.shown_on_map));
                fromAddress = address;
                fromLatitude = latitude;
                fromLongitude = longitude;

                // From now on, location fixes and AddressLoader no longer replace this pickup.
                findAddress = false;
            } else if (resultCode == DEST_ADDRESS) {
                String address = intent.getStringExtra("address");
                // city and country are overwritten by whichever chooser result came last, pickup
                // or destination; makeOrder sends these values.
                city = intent.getStringExtra("city");
                country = intent.getStringExtra("country");
                Double latitude = intent.getDoubleExtra("latitude", 43.244983);
                Double longitude = intent.getDoubleExtra("longitude", 76.940747);

                destTextView.setText(address != null && address.trim().length() != 0 ? address : getString(R.string.shown_on_map));
                destAddress = address;
                destLatitude = latitude;
                destLongitude = longitude;

            } else if (resultCode == TIME_CHOOSE) {
                // If the extra is missing, the time falls back to now.
                orderDate = new Date(intent.getLongExtra("selectedDate", new Date().getTime()));
                this.setTime(orderDate);
                // Marks the time as user-chosen so that onResume stops resetting it.
                timeSet = true;
            }
		}
	}

	/**
	 * Runs the checks in order: both points chosen, points far enough apart, price above zero,
	 * then a local duplicate check and a server duplicate check. Only after all of them does it
	 * save the order. The tapped view must be a Button because it is cast and disabled during the
	 * save.
	 */
	public void makeOrder(final View v) {
		if (fromLatitude != null && fromLongitude != null && destLatitude != null && destLongitude != null) {

            // Pickup and destination closer than 0.2, in the units MobiTaxiUtil.distance returns,
            // are rejected as too short a trip.
            double distance = MobiTaxiUtil.distance(fromLatitude, fromLongitude, destLatitude,destLongitude);
            if (distance < 0.2) {
                Toast.makeText(this, getString(R.string.small_order_distance), Toast.LENGTH_LONG).show();

            } else {
                String price = orderPriceEditText.getText().toString();
                // Empty text leaves prc at 0, which the check below rejects with the "price
                // greater than zero" message.
                int prc = 0;
                if (price != null && !price.equals("")) {
                    prc = Integer.parseInt(price);
                }
                if (prc <= 0) {
                    Toast.makeText(this, getString(R.string.price_greater_zero), Toast.LENGTH_SHORT).show();
                } else {
                    final int pr = prc;
                    // A local check for an existing order of this user at the same pickup, run
                    // before any network request.
                    boolean exitingActive = MobiTaxiUtil.checkUserSameOrders(Integer.parseInt(userId), new LatLng(fromLatitude, fromLongitude));
                    if (exitingActive) {
                        Toast.makeText(this,
                                getString(R.string.exists_active_order),
                                Toast.LENGTH_LONG).show();
                        if (orderDialog != null && orderDialog.isShowing()) {
                            orderDialog.dismiss();
                        }
                    } else {
                        // The progress dialog is skipped if the activity is already finishing,
                        // which is why every later dismissal checks for null and isShowing.
                        if (!isFinishing()) {
                            orderDialog = new ProgressDialog(TaxiOrderActivity2.this);
                            orderDialog.setMessage(getString(R.string.please_wait));
                            orderDialog.show();
                        }

                        // Fetches this user's ORDER_ACTIVE orders from the server. Any order whose
                        // pickup lies within 0.2 of the new pickup blocks the new order.
                        TaxiOrder.findByQueryInBackground("where o.userId = " + Integer.parseInt(userId) + " and o.status = 'ORDER_ACTIVE'",
                                new FindMTCallback<TaxiOrder>() {
                                    @Override
                                    public void done(final String json, Exception e) {
                                        // canMakeOrder starts true, so a failed query, or an
                                        // activity that is finishing, skips the duplicate scan and
                                        // the order is still saved.
                                        boolean canMakeOrder = true;
                                        if (e == null && !isFinishing()) {
                                            List<TaxiOrder> orders = MobiTaxiUtil.stringToArray(json, TaxiOrder[].class);
                                            if (orders != null && orders.size() > 0) {
                                                for (TaxiOrder order : orders) {
                                                    double distance = MobiTaxiUtil.distance(fromLatitude, fromLongitude,
                                                            order.getFromLatitude(), order.getFromLongitude());
                                                    if (distance < 0.2) {
                                                        canMakeOrder = false;
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        if (canMakeOrder) {
                                            final String from = fromAddress;
                                            final String to = destAddress;
                                            final String comment = orderCommentEditText.getText().toString();
                                            final Button button = (Button) v;
                                            // Disabling the button blocks a second submit while
                                            // the save runs; both branches of the save callback
                                            // enable it again.
                                            button.setEnabled(false);

                                            TaxiOrder order = new TaxiOrder();
                                            order.setOrderId(0);
                                            order.setUserId(Integer.parseInt(userId));
                                            order.setStatus("ORDER_ACTIVE");
                                            // A new order has no performer; a taxi station id of
                                            // -1 is set only when "only taxi stations" is checked,
                                            // and otherwise it is left unset.
                                            order.setPerformerId(null);
                                            order.setCity(city);
                                            order.setCountry(country);
                                            order.setPointsPay(finalPriceSwitch.isChecked());
                                            // Captured as final because the save callback uses it
                                            // later to decide whether to start ControlGpsService.
                                            final boolean controlledOrder = safeTripSwitch.isChecked();
                                            order.setControlled(controlledOrder);
                                            order.setFromAddress(from);
                                            order.setDestAddress(to);
                                            order.setComment(comment);
                                            order.setPrice(pr);
                                            order.setPriceInCash(pr);
                                            order.setPoints(0);
                                            if (taxiStationsSwitch.isChecked()) {
                                                order.setTaxiStationId(-1L);
                                            }

                                            if (orderDate == null) {
                                                orderDate = new Date();
                                            }
                                            // userDate records when the order was created, while
                                            // date and time below hold the chosen pickup time.
                                            order.setUserDate(new Date());

                                            Calendar calendar = Calendar.getInstance();
                                            calendar.setTime(orderDate);
                                            int hh = calendar.get(Calendar.HOUR_OF_DAY);
                                            int mm = calendar.get(Calendar.MINUTE);
                                            // Same zero padding as setTime, so the stored time
                                            // matches the label, for example "07:30".
                                            String time = (hh < 10 ? "0" : "") + hh + ":" + (mm < 10 ? "0" : "") + mm;
                                            order.setTime(time);
                                            order.setDate(orderDate);

                                            order.setFromLatitude(fromLatitude);
                                            order.setFromLongitude(fromLongitude);
                                            order.setDestLatitude(destLatitude);
                                            order.setDestLongitude(destLongitude);

                                            order.saveInBackground(new SaveMTCallback<TaxiOrder>() {
                                                @Override
                                                public void done(TaxiOrder order, Exception e) {
                                                    // On success, closes the progress dialog and opens
                                                    // the passenger's orders. On failure, shows the
                                                    // error message, enables the button for another
                                                    // try and closes the dialog.
                                                    if (e == null) {
                                                        if (orderDialog != null && orderDialog.isShowing()) {
                                                            orderDialog.cancel();
                                                        }
                                                        if (controlledOrder) {
                                                            // A controlled order starts ControlGpsService with
                                                            // the START_SERVICE action, but only if it is not
                                                            // already running.
                                                            boolean controlGpsServiceExists = MobiTaxiUtil.isServiceRunning(ControlGpsService.class, TaxiOrderActivity2.this);
                                                            if (!controlGpsServiceExists) {
                                                                Intent serviceIntent = new Intent(TaxiOrderActivity2.this, ControlGpsService.class);
                                                                serviceIntent.setAction("START_SERVICE");
                                                                startService(serviceIntent);
                                                            }
                                                        }
                                                        button.setEnabled(true);
                                                        Toast.makeText(TaxiOrderActivity2.this, getString(R.string.order_accepted_for_processing), Toast.LENGTH_LONG).show();
                                                        // Open the passenger's orders
                                                        Intent intent = new Intent(TaxiOrderActivity2.this, PassengerOrdersActivity.class);
                                                        Bundle bndlAnimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation_left, R.anim.animation_left2).toBundle();
                                                        startActivity(intent, bndlAnimation);

                                                    } else {
                                                        // Shows the save error's message text to the user.
                                                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                                        button.setEnabled(true);
                                                        if (orderDialog != null && orderDialog.isShowing()) {
                                                            orderDialog.cancel();
                                                        }
                                                    }
                                                }
                                            });

                                        } else {
                                            // Same message as the local duplicate check, shown
                                            // when the server query finds an active order near
                                            // this pickup.
                                            Toast.makeText(TaxiOrderActivity2.this,
                                                    getString(R.string.exists_active_order),
                                                    Toast.LENGTH_LONG).show();
                                            if (orderDialog != null && orderDialog.isShowing()) {
                                                orderDialog.cancel();
                                            }
                                        }
                                    }
                                });
                    }
                }
            }
		} else {
			// At least one of the four coordinates is still null, so the user is asked to mark the
			// points on the map.
			Toast.makeText(this, getString(R.string.show_on_map), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onBackPressed() {
	    // A second press within the 2000 ms window shows the rate dialog. This method never calls
	    // super.onBackPressed, so back alone does not close the screen here.
	    if (doubleBackToExitPressedOnce) {
            MobiTaxiUtil.showRateDialog(TaxiOrderActivity2.this);
	    } else {
	    	doubleBackToExitPressedOnce = true;
	        Toast.makeText(this, getString(R.string.click_back_again), Toast.LENGTH_SHORT).show();

	        /* Below is responsible for setting doubleBackToExitPressedOnce back to false after 2 seconds*/
		    new Handler().postDelayed(new Runnable() {
		        @Override
		        public void run() {
		        	doubleBackToExitPressedOnce = false;                       
		        }
		    }, 2000);
	    }
	}

	/**
	 * Keeps the remaining-characters label in step with the comment field.
	 */
	private class CommentTextWatcher implements TextWatcher {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// s is the whole current text, so 40 typed characters show 150 - 40 = 110; the value
			// goes below zero if the text is longer than maxChars.
			commentCharCountTextView.setText(String.valueOf(maxChars - s.length()));			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	}

    /**
     * Reverse-geocodes a (latitude, longitude) pair on a background thread into the pickup label,
     * address, city and country. Results come back on the UI thread in onPostExecute.
     */
    private class AddressLoader extends AsyncTask<Double, Void, String[]> {
        private LocationListener listener;

        public AddressLoader() {
        }

        @Override
        protected String[] doInBackground(Double... params) {
            // res stays null when findAddress is already false or when any step of the request or
            // parse throws; onPostExecute then changes nothing.
            String[] res = null;
            // findAddress is read when the background work starts, so a task begun before the user
            // picked a map point skips the request if the pick has happened by then.
            if (findAddress) {
                double latitude = params[0];
                double longitude = params[1];
                Locale locale = TaxiOrderActivity2.this.getResources().getConfiguration().locale;
                // Combines the language and country codes with an underscore, for example "en_US".
                String lang = locale.getLanguage() + "_" + locale.getCountry();
                // The base URL can be overridden with the system property
                // mobitaxi.yandex.geocode.url. The geocoder takes longitude first, so latitude
                // 10.5 and longitude 20.25 become geocode=20.25,10.5, with one house-level result
                // in JSON.
                String url = System.getProperty("mobitaxi.yandex.geocode.url", "https://geocode-maps.yandex.ru") + "/1.x/?geocode=" + longitude + "," + latitude + "&kind=house&format=json&results=1&lang=" + lang;
                String data = "";
                try {
                    HttpConnection http = new HttpConnection();
                    data = http.readUrl(url);

                    JSONObject jObject = new JSONObject(data);

                    // Takes only the first featureMember. An empty array throws, which lands in
                    // the catch and leaves res null.
                    JSONArray metaData = jObject.getJSONObject("response").getJSONObject("GeoObjectCollection").getJSONArray("featureMember");
                    JSONObject metaDataProperty = metaData.getJSONObject(0).getJSONObject("GeoObject");
                    JSONObject countryDetails = metaDataProperty.getJSONObject("metaDataProperty").getJSONObject("GeocoderMetaData").getJSONObject("AddressDetails").getJSONObject("Country");
                    String countryCode = countryDetails.getString("CountryNameCode");
                    // Stores the country code as a side effect, even though fields are updated
                    // only later in onPostExecute.
                    MobiTaxiUtil.setStringPreference(TaxiOrderActivity2.this, "COUNTRY_CODE", countryCode);

                    String description = metaDataProperty.get("description").toString();
                    String name = metaDataProperty.get("name").toString();
                    // Builds the result array in the order onPostExecute expects: name,
                    // description, country name.
                    res = new String[]{name, description, countryDetails.getString("CountryName")};

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return res;
        }

        @Override
        protected void onPostExecute(String[] address) {
            // index 0 is the name, index 1 the description and index 2 the country from the geocoder.
            if (address != null) {
                // Only the label and address text are set here; the pickup coordinates come from
                // the location listener or the map chooser.
                fromTextView.setText(address[0]);
                fromAddress = address[0];
                city = address[1];
                country = address[2];
            }
        }
    }

}
