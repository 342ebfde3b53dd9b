/*
 * Shows a map centred on a passenger's pickup point with pins for nearby drivers while a taxi
 * order waits, and lets the passenger cancel the order, raise its price by 50, change the
 * requested car options and change the pin radius. Two Handler loops drive the screen: one fetches
 * driver locations every 10 seconds and redraws pins through setUpMap and locateDriversOnMap, and
 * the other polls the order every 5 seconds and moves to PassengerOrdersActivity once the order is
 * in work or archived. locateDriversOnMap stores the fetched driver list, which the car-options
 * dialog uses to load those drivers' car options and count how many match the ticked boxes. Back,
 * Up, a saved cancel and a status change each start PassengerOrdersActivity and finish this
 * activity.
 */
package com.parse.mobitaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.mobitaxi.api.APIUtil;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.SaveMTCallback;
import com.parse.mobitaxi.entity.CarOption;
import com.parse.mobitaxi.entity.DriverLocation;
import com.parse.mobitaxi.entity.MobiTaxiObject;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.util.ArrayList;
import java.util.List;

public class DriversNearbyMapActivity extends AppCompatActivity {
    private GoogleMap mMap;
    private double latitude;
    private double longitude;

    private Marker fromMarker;
    private Circle circle;
    Resources resources;
    /**
     * Drivers farther than this from the pickup get no pin; the radius buttons change it by 1 per
     * click.
     */
    int radiusInKm = 25;
    int radiusInKmExt = radiusInKm + 1;
    private Button cancelOrderButton, changeCarOptionsButton, increasePriceButton;
    /**
     * price mirrors the order price shown on the increase-price button; userId is parsed from the
     * stored user id string.
     */
    private int price, userId;
    private Handler mapHandler, handler;
    private Runnable mapRefresh, refreshStatus;
    private Toolbar toolbar;
    private Tracker mTracker;
    private List<DriverLocation> locationList;
    private List<CarOption> optionList;

    int orderId;

    private CheckBox carHasChildrenSeatCheckBox;
    private CheckBox carNonSmokingCheckBox;
    private CheckBox carFreeWifiCheckBox;
    private CheckBox carAllBeltsWorkCheckBox;
    private CheckBox carAirConditionerCheckBox;

    private int freeWifiCount = 0;  //car options counters
    private int nonSmokingCount = 0;
    private int beltsCount = 0;
    private int airConditionerCount = 0;
    private int childrenSeatCount = 0;
    private int all = 0;
    private int available = 0;

    private boolean flag = false;
    /**
     * Any checkbox toggle sets this, including a programmatic setChecked that changes a box's
     * state; the dialog clears it when it opens and once it has loaded the saved options.
     */
    private boolean optionsChanged = false;

    private TextView totalAvailableCarsCountTextView;


    /**
     * The camera listener swaps these descriptors by zoom level, so pins drawn after a zoom change
     * use the matching size while pins already on the map keep theirs until the next redraw.
     */
    private BitmapDescriptor taxiIcon, taxiStationIcon;
    /**
     * Pins added by locateDriversOnMap; removeMarkers takes them off the map before each redraw.
     */
    private List<Marker> driverMarkers;
    TextView driversInRadiusTextView;

    @Override
    protected void onResume() {
        super.onResume();
        MobiTaxiUtil.sendActivityToGA(mTracker, getLocalClassName());
        // onPause stops both loops: they start again here, once each
        handler.removeCallbacks(refreshStatus);
        handler.postDelayed(refreshStatus, 5000);
        mapHandler.removeCallbacks(mapRefresh);
        mapHandler.postDelayed(mapRefresh, 10000);
    }


    /**
     * Both loops stop while the screen is paused; onResume posts them again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshStatus);
        mapHandler.removeCallbacks(mapRefresh);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the pickup point and order from the intent, sets up the map and both polling
        // loops, then wires the buttons; the loops use orderId, latitude and longitude, so those
        // are read first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drivers_nearby_map);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTracker = ((ParseApplication) getApplication()).getDefaultTracker();
        final Intent extras = getIntent();
        latitude = extras.getDoubleExtra("latitude", 0.0);
        longitude = extras.getDoubleExtra("longitude", 0.0);
        flag = extras.getBooleanExtra("flag", false);

        // An intent without a position leaves both values at the 0.0 default; the last stored user
        // position from preferences is then used, with fixed fallback coordinates when none is
        // stored.
        if (latitude == 0 && longitude == 0) {
            latitude = Double.parseDouble(MobiTaxiUtil.getStringPreference(this, "userLatitude", String.valueOf(43.244983)));
            longitude = Double.parseDouble(MobiTaxiUtil.getStringPreference(this, "userLongitude", String.valueOf(76.940747)));
        }

        orderId = extras.getIntExtra("orderId", 0);
        price = extras.getIntExtra("price", 0);
        // Integer.parseInt throws NumberFormatException when the stored id is not a decimal
        // integer.
        userId = Integer.parseInt(MobiTaxiUtil.getUserId(this));

        // Draws the map at once if it is ready; otherwise the map loop retries through setUpMap on
        // each tick.
        setUpMapIfNeeded();

        mapHandler = new Handler();
        // Each tick redraws the pins and then schedules itself again, so the chain runs until
        // onPause removes it.
        mapRefresh = new Runnable() {
            @Override
            public void run() {
                setUpMap();
                mapHandler.postDelayed(this, 10000);
            }
        };
        // onResume, which follows onCreate, removes this post and adds its own, so only one chain
        // is pending at a time.
        mapHandler.postDelayed(mapRefresh, 10000);

        handler = new Handler();
        refreshStatus = new Runnable() {
            @Override
            public void run() {
                // The lookup is asynchronous; the next poll is scheduled right away below rather
                // than after the reply arrives.
                TaxiOrder.findByIdInBackground(orderId + "", new FindMTCallback<TaxiOrder>() {
                    @Override
                    public void done(String json, Exception e) {
                        if (e == null) {
                            List<TaxiOrder> list = MobiTaxiUtil.stringToArray(json, TaxiOrder[].class);
                            TaxiOrder order = list.get(0);
                            // Once a driver has taken the order or it is archived, the screen
                            // hands over to the orders list; removeCallbacks here cancels the next
                            // poll that run() has already posted.
                            if (order.getStatus().equals("ORDER_IN_WORK") || order.getStatus().equals("ORDER_ARCHIVED")) {
                                startActivity(new Intent(DriversNearbyMapActivity.this, PassengerOrdersActivity.class));
                                handler.removeCallbacks(refreshStatus);
                                finish();
                                overridePendingTransition(R.anim.animation_right2, R.anim.animation_right);
                            }
                        }
                    }
                });
                handler.postDelayed(this, 5000);  // check every several seconds
            }
        };
        handler.postDelayed(refreshStatus, 5000);  // check order status every several seconds


        cancelOrderButton = (Button) findViewById(R.id.cancelOrderButton);
        cancelOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling needs confirmation; the negative button only closes the dialog and
                // nothing is sent.
                final AlertDialog.Builder builder = new AlertDialog.Builder(DriversNearbyMapActivity.this);
                builder.setMessage(getString(R.string.really_cancel_order))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes_cancel_order), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The order is fetched again so the status change is saved on the
                                // server's current copy; the last element of the result is used.
                                TaxiOrder.findByIdInBackground(orderId + "", new FindMTCallback<TaxiOrder>() {
                                    @Override
                                    public void done(String json, Exception e) {
                                        if (e == null) {
                                            List<TaxiOrder> list = MobiTaxiUtil.stringToArray(json, TaxiOrder[].class);
                                            final TaxiOrder order = list.get(list.size()-1);
                                            // The cancelled status is set whatever the order's
                                            // current status is.
                                            order.setStatus("ORDER_CANCELLED");
                                            // Dialog dismissal, navigation and the points' refund
                                            // happen only when the save succeeds. On failure the
                                            // dialog stays open.
                                            order.saveInBackground(new SaveMTCallback() {
                                                @Override
                                                public void done(MobiTaxiObject object, Exception e) {
                                                    if (e == null) {
                                                        dialog.cancel();
                                                        MobiTaxiUtil.checkIfUserControlled(DriversNearbyMapActivity.this);
                                                        startActivity(new Intent(DriversNearbyMapActivity.this, PassengerOrdersActivity.class));
                                                        finish();
                                                        overridePendingTransition(R.anim.animation_right2, R.anim.animation_right);
                                                        Toast.makeText(DriversNearbyMapActivity.this, getString(R.string.order_cancelled), Toast.LENGTH_LONG).show();
                                                        // Null or non-positive points are skipped.
                                                        if (order.getPoints() != null && order.getPoints() > 0) {
                                                            int points = order.getPoints();
                                                            MobiTaxiUtil.updateUserDebt(userId, points);
                                                        }
                                                    }
                                                }
                                            });
                                        } else {
                                            // A failed lookup only prints the trace; the dialog
                                            // stays open and nothing is saved.
                                            e.printStackTrace();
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
            }
        });

        changeCarOptionsButton = (Button) toolbar.findViewById(R.id.changeCarOptionsButton);

        changeCarOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a new dialog and points the checkbox fields at its boxes,
                // which setAvailableCarsCount and the save handler then read.
                final Dialog carOptionsDialog = new Dialog(DriversNearbyMapActivity.this);
                carOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                carOptionsDialog.setContentView(R.layout.car_options_dialog);

                carHasChildrenSeatCheckBox = (CheckBox) carOptionsDialog.findViewById(R.id.carHasChildrenSeatCheckBox);
                carNonSmokingCheckBox = (CheckBox) carOptionsDialog.findViewById(R.id.carNonSmokingCheckBox);
                carFreeWifiCheckBox = (CheckBox) carOptionsDialog.findViewById(R.id.carFreeWifiCheckBox);
                carAllBeltsWorkCheckBox = (CheckBox) carOptionsDialog.findViewById(R.id.carAllBeltsWorkCheckBox);
                carAirConditionerCheckBox = (CheckBox) carOptionsDialog.findViewById(R.id.carAirConditionerCheckBox);

                // Listeners are attached before the saved options are loaded below. Loading a
                // saved option that differs from the layout default therefore also recounts; the
                // load then clears optionsChanged, as the options are unchanged so far.
                optionsChanged = false;
                // One listener instance serves all five boxes.
                OnCheckBoxChange checkBoxChanged = new OnCheckBoxChange();
                carHasChildrenSeatCheckBox.setOnCheckedChangeListener(checkBoxChanged);
                carNonSmokingCheckBox.setOnCheckedChangeListener(checkBoxChanged);
                carFreeWifiCheckBox.setOnCheckedChangeListener(checkBoxChanged);
                carAllBeltsWorkCheckBox.setOnCheckedChangeListener(checkBoxChanged);
                carAirConditionerCheckBox.setOnCheckedChangeListener(checkBoxChanged);

                Button saveCarOptionsButton = (Button) carOptionsDialog.findViewById(R.id.saveCarOptionsButton);
                saveCarOptionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A save with no toggle since the options were loaded sends nothing and
                        // only closes the dialog.
                        if (optionsChanged) {
                            // The order is fetched again and all five flags are written from the
                            // boxes onto its last element, so every option is sent, not only the
                            // toggled ones.
                            TaxiOrder.findByIdInBackground(orderId + "", new FindMTCallback<TaxiOrder>() {
                                @Override
                                public void done(String json, Exception e) {
                                    if (e == null) {
                                        List<TaxiOrder> list = MobiTaxiUtil.stringToArray(json, TaxiOrder[].class);
                                        TaxiOrder order = list.get(list.size()-1);

                                        order.setChildrenSeat(carHasChildrenSeatCheckBox.isChecked());
                                        order.setNonSmoking(carNonSmokingCheckBox.isChecked());
                                        order.setFreeWifi(carFreeWifiCheckBox.isChecked());
                                        order.setAllBeltsWork(carAllBeltsWorkCheckBox.isChecked());
                                        order.setAirConditioner(carAirConditionerCheckBox.isChecked());
                                        order.saveInBackground(new SaveMTCallback() {
                                            @Override
                                            public void done(MobiTaxiObject object, Exception e) {
                                                if (e == null) {
                                                    Toast.makeText(DriversNearbyMapActivity.this, getString(R.string.car_options_saved), Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(DriversNearbyMapActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        // The dialog closes right away, before the fetch and save finish; their
                        // outcome appears only as a toast.
                        carOptionsDialog.cancel();
                    }
                });

                totalAvailableCarsCountTextView = (TextView) carOptionsDialog.findViewById(R.id.totalAvailableCarsCountTextView);

                // The saved options arrive asynchronously, so a box toggled before they land is
                // overwritten and optionsChanged is cleared again.
                TaxiOrder.findByIdInBackground(orderId + "", new FindMTCallback<TaxiOrder>() {
                    @Override
                    public void done(String json, Exception e) {
                        if (e == null) {
                            List<TaxiOrder> orders = MobiTaxiUtil.stringToArray(json, TaxiOrder[].class);
                            TaxiOrder order = orders.get(orders.size() - 1);
                            carHasChildrenSeatCheckBox.setChecked(order.hasChildrenSeat());
                            carNonSmokingCheckBox.setChecked(order.isNonSmoking());
                            carFreeWifiCheckBox.setChecked(order.hasFreeWifi());
                            carAllBeltsWorkCheckBox.setChecked(order.doAllBeltsWork());
                            carAirConditionerCheckBox.setChecked(order.hasAirConditioner());
                            optionsChanged = false;
                        }
                    }
                });

                // locationList stays null until a driver fetch has returned a non-empty list;
                // until then no count query is sent and the count text keeps its layout value.
                if (locationList != null) {
                    List<Integer> userIdList = new ArrayList<>();
                    for (DriverLocation location : locationList) {
                        // For drivers with ids 7 and 12 the query reads "where o.userId in
                        // (7,12)".
                        userIdList.add(location.getUserId());
                    }
                    // The drivers' car options as CarOptionsActivity saves them (REST caroption).
                    CarOption.findByQueryInBackground("where o.userId in (" + TextUtils.join(",", userIdList) + ")", new DriverCarOptionsLoader());
                }
                carOptionsDialog.show();
            }
        });

        driversInRadiusTextView = (TextView) findViewById(R.id.driversInRadiusTextView);

        increasePriceButton = (Button) findViewById(R.id.increasePriceButton);
        // The label shows the current price and the fixed step, e.g. price 500 reads ": 500 +50"
        // after the price string.
        increasePriceButton.setText(getString(R.string.price) + ": " + price + " +50");

    }

    /**
     * Marks the options as changed and recounts matching drivers on every toggle.
     */
    private class OnCheckBoxChange implements CheckBox.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            optionsChanged = true; //for problem of saving same car options even if they weren't changed
            setAvailableCarsCount();
        }
    }

    /**
     * Counts drivers whose car options include every ticked option; unticked boxes impose no
     * condition. Example: with Wi-Fi and air conditioning ticked, drivers offering both, Wi-Fi
     * only and neither give a total of 1; with no box ticked every driver counts. It does nothing
     * until optionList has been loaded.
     */
    private void setAvailableCarsCount() {
        if (optionList != null) {
            int total = 0;
            // optionList covers every driver from the last fetch, including those outside the pin
            // radius.
            for (CarOption option : optionList) {
                boolean available = true;

                if (carFreeWifiCheckBox.isChecked() && !option.isFreeWifi()) available = false;
                if (carNonSmokingCheckBox.isChecked() && !option.isNonSmoking()) available = false;
                if (carAllBeltsWorkCheckBox.isChecked() && !option.isAllBeltsWork()) available = false;
                if (carAirConditionerCheckBox.isChecked() && !option.isAirConditioner()) available = false;
                if (carHasChildrenSeatCheckBox.isChecked() && !option.isChildrenSeat()) available = false;

                if (available) total++;
            }
            totalAvailableCarsCountTextView.setText(getString(R.string.total_available_cars) + ": " + total);
        }
    }

    /**
     * Takes the car options of the nearby drivers. An error or an empty result keeps the previous
     * optionList.
     */
    private class DriverCarOptionsLoader implements FindMTCallback<CarOption> {

        @Override
        public void done(String json, Exception e) {
            List<CarOption> userCarOptions = MobiTaxiUtil.stringToArray(json, CarOption[].class);
            if (e == null && userCarOptions != null && userCarOptions.size() > 0) {
                optionList = userCarOptions;
                setAvailableCarsCount();
            }
        }
    }


    /**
     * getMap can return null while the map is not ready; then icons, camera and listener are not
     * set up until setUpMap calls this again.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        }
        if (mMap != null) {
            // The default icon set matches the starting zoom of 15.2, which is above every
            // threshold in the camera listener.
            taxiIcon = BitmapDescriptorFactory.fromResource(R.drawable.taxi_pin_small);
            taxiStationIcon = BitmapDescriptorFactory.fromResource(R.drawable.taxopark_taxi_small);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            // The camera is only moved here, and this runs only while mMap is unset, so later
            // refreshes do not re-centre the map.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15.2f));
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    float zoom = cameraPosition.zoom;
                    // Example: zoom 11.5 picks the "smaller" set, 12.7 the "small1" set and 15.2
                    // the "small" set; zoom 11 and below picks the smallest. Only the descriptors
                    // change here; pins pick them up on the next redraw.
                    if (zoom <= 11) {
                        taxiIcon = BitmapDescriptorFactory.fromResource(R.drawable.taxi_pin_smallest);
                        taxiStationIcon = BitmapDescriptorFactory.fromResource(R.drawable.taxopark_taxi_smallest);
                    } else if (zoom <= 12){
                        taxiIcon = BitmapDescriptorFactory.fromResource(R.drawable.taxi_pin_smaller);
                        taxiStationIcon = BitmapDescriptorFactory.fromResource(R.drawable.taxopark_taxi_smaller);
                    } else if (zoom <= 13) {
                        taxiIcon = BitmapDescriptorFactory.fromResource(R.drawable.taxi_pin_small1);
                        taxiStationIcon = BitmapDescriptorFactory.fromResource(R.drawable.taxopark_taxi_small1);
                    } else {
                        taxiIcon = BitmapDescriptorFactory.fromResource(R.drawable.taxi_pin_small);
                        taxiStationIcon = BitmapDescriptorFactory.fromResource(R.drawable.taxopark_taxi_small);
                    }
                }
            });
            // Draws the pins at once instead of waiting for the first map tick.
            setUpMap();
        }
    }

    private synchronized void removeMarkers() {
        if (driverMarkers != null) {
            for (Marker marker : driverMarkers) {
                marker.remove();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes to the orders list rather than the previous screen; true is returned for every
        // item, so each counts as handled.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, PassengerOrdersActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.animation_right2, R.anim.animation_right);
        }
        return true;
    }

    /**
     * Each click widens the radius by 1 and redraws at once; the clicked button disables itself
     * once the radius is 5 or more. From the initial 25, the first click gives 26 and disables it.
     */
    public void increaseRadiusButtonClick(View view) {
        radiusInKm += 1;
        radiusInKmExt += 1;
        setUpMap();

        if (radiusInKm >= 5) {
            view.setEnabled(false);
        }
        if (radiusInKm == 2) {
        }
        // The toast shows the new radius.
        Toast.makeText(this, getString(R.string.drivers_in_km) + " " + radiusInKm + "km", Toast.LENGTH_LONG).show();
    }

    /**
     * Each click narrows the radius by 1 and redraws at once; the clicked button disables itself
     * once the radius is 1 or less. From the initial 25 that takes 24 clicks.
     */
    public void decreaseRadiusButtonClick(View view) {
        radiusInKm -= 1;
        radiusInKmExt -= 1;
        setUpMap();

        if (radiusInKm <= 1) {
            view.setEnabled(false);
        }
        if (radiusInKm == 4) {
        }
        Toast.makeText(this, getString(R.string.drivers_in_km) + " " + radiusInKm + "km", Toast.LENGTH_LONG).show();
    }

    public void increasePriceButtonClick(View view) {
        // The price rises only while the server copy of the order is still ORDER_ACTIVE; otherwise
        // the button is disabled for this screen.
        TaxiOrder.findByIdInBackground(orderId + "", new FindMTCallback<TaxiOrder>() {
            @Override
            public void done(String json, Exception e) {
                if (e == null) {
                    List<TaxiOrder> list = MobiTaxiUtil.stringToArray(json, TaxiOrder[].class);
                    TaxiOrder order = list.get(list.size()-1);
                    if (order.getStatus().equals("ORDER_ACTIVE")) {
                        // The new price is the server price plus 50, not the local one: a server
                        // price of 600 gives 650 even if the label showed 500. The field is set
                        // before the save, and the label changes only once the save succeeds.
                        price = order.getPrice() + 50;
                        order.setPrice(price);
                        order.saveInBackground(new SaveMTCallback() {
                            @Override
                            public void done(MobiTaxiObject object, Exception e) {
                                if (e == null) {
                                    Toast.makeText(DriversNearbyMapActivity.this, getString(R.string.current_order_price) + " " + price, Toast.LENGTH_SHORT).show();
                                    increasePriceButton.setText(getString(R.string.price) + ": " + price + " +50");
                                }
                            }
                        });
                    } else {
                        Toast.makeText(DriversNearbyMapActivity.this, getString(R.string.order_accepted_already), Toast.LENGTH_SHORT).show();
                        increasePriceButton.setText(getString(R.string.orders_in_work));
                        increasePriceButton.setEnabled(false);
                    }
                }
            }
        });
    }

    /**
     * Requests the drivers near the pickup for this user and redraws pins only from a non-empty
     * reply; a failed or empty reply leaves the previous pins in place.
     */
    private void setUpMap() {
        // The map may not have been ready at creation: it is set up once getMap returns it.
        if (mMap == null) {
            setUpMapIfNeeded();
            return;
        }
        //put driver pins on the map
        APIUtil.getNearbyDriverLocations(latitude, longitude, userId, new FindMTCallback<DriverLocation>() {
            @Override
            public void done(String jsonResult, Exception e) {
                if (e == null && jsonResult != null) {
                    List<DriverLocation> driverLocations = MobiTaxiUtil.stringToArray(jsonResult, DriverLocation[].class);
                    if (driverLocations != null && driverLocations.size() > 0) {
                        locateDriversOnMap(driverLocations);
                    }
                }
            }
        });

        // The pickup pin is added once, at the position read in onCreate, and kept across
        // refreshes.
        if (fromMarker == null) {
            fromMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).icon(BitmapDescriptorFactory.fromResource(R.drawable.from_pin_half)));
        }
    }


    /**
     * Replaces the driver pins with new ones for the drivers within radiusInKm of the pickup, using
     * the icons chosen for the current zoom. It also keeps the list for the options dialog's
     * driver count.
     */
    private void locateDriversOnMap(List<DriverLocation> readyDrivers) {
        // The first draw only creates the list; later draws first remove the earlier pins.
        if (driverMarkers == null) {
            driverMarkers = new ArrayList<>();
        } else {
            removeMarkers();
        }
        if (readyDrivers != null && readyDrivers.size() > 0) {
            // The whole fetched list is kept, including drivers skipped below for distance, so the
            // dialog's count covers them too.
            locationList = readyDrivers;
            for (DriverLocation dl : readyDrivers) {
                Marker marker;
                // Drivers whose MobiTaxiUtil.distance from the pickup exceeds radiusInKm get no
                // pin.
                if (MobiTaxiUtil.distance(latitude, longitude, dl.getLatitude(), dl.getLongitude()) > radiusInKm) {
                    continue;
                }

                // The station icon needs a station id and an archived flag that is present and
                // false; a null in either falls back to the plain taxi icon.
                if (dl.getTaxiStationId() != null && dl.isArchived() != null && !dl.isArchived()) //For taxi station group icon
                    marker = mMap.addMarker(new MarkerOptions().position(new LatLng(dl.getLatitude(), dl.getLongitude())).icon(taxiStationIcon));
                else
                    marker = mMap.addMarker(new MarkerOptions().position(new LatLng(dl.getLatitude(), dl.getLongitude())).icon(taxiIcon));
                driverMarkers.add(marker);
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back goes to the orders list rather than the previous screen.
        startActivity(new Intent(DriversNearbyMapActivity.this, PassengerOrdersActivity.class));
        finish();
        overridePendingTransition(R.anim.animation_right2, R.anim.animation_right);
    }
}
