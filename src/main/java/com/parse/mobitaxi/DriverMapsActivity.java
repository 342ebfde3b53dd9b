/*
 * Shows a taxi order on a map: the driver's live position and either the customer's own pickup
 * point or, in controlled mode, the passenger's position. The launching Intent supplies the order
 * data. When not in controlled mode, the driver's phone, name and car are loaded once. A handler
 * then polls the driver's location (and, in controlled mode, the passenger's) every five seconds,
 * storing coordinates in fields that setUpMap turns into markers. A second handler makes the
 * driver marker blink. onDestroy stops both loops.
 */
package com.parse.mobitaxi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.entity.UserLocation2;
import com.parse.mobitaxi.entity.UserProfile;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.util.List;

public class DriverMapsActivity extends AppCompatActivity {
    private GoogleMap mMap;

    /**
     * Every coordinate starts at -1 and stays there until a value arrives; setUpMap skips any pair
     * in which either half is still -1.
     */
    private double latitude = -1d;
    private double longitude = -1d;
    private double driverLatitude = -1d;
    private double driverLongitude = -1d;
    private double passengerLatitude = -1d;
    private double passengerLongitude = -1d;

    private Marker driverMarker;
    private Marker userMarker;
    /**
     * Tells the blink loop which icon comes next: true means the next tick switches to the
     * transparent icon.
     */
    private boolean markerVisible = true;

    /**
     * When true, the order details and call button are hidden, and the second marker tracks the
     * polled passenger location instead of the Intent's coordinates.
     */
    private boolean controlled = false;

    /**
     * refresh and handler run the location polling loop; refreshMarker and markerHandler run the
     * blink loop. Both handlers are created in onCreate, so they run on the main thread.
     */
    private Runnable refresh;
    private Handler handler;
    private Runnable refreshMarker;
    private Handler markerHandler;

    private TextView orderPriceTextView;
    private TextView driverNameTextView;
    private TextView driverCarBrandTextView;
    private Button driverCallButton;

    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_maps);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Obtain the shared Tracker instance
        ParseApplication application = (ParseApplication) getApplication();
        mTracker = application.getDefaultTracker();

        Intent intent = getIntent();
        // A missing extra gives -1, which is still used as the id for the location and profile
        // lookups.
        final int performerId = intent.getIntExtra("performerId", -1);
        int orderPrice = intent.getIntExtra("orderPrice", 0);
        latitude = intent.getDoubleExtra("latitude", -1);
        longitude = intent.getDoubleExtra("longitude", -1);
        controlled = intent.getBooleanExtra("controlled", false);
        final int passengerId = intent.getIntExtra("passengerId", -1);

        driverNameTextView = (TextView) findViewById(R.id.driverNameTextView);
        driverCarBrandTextView = (TextView) findViewById(R.id.driverCarBrandTextView);
        orderPriceTextView = (TextView) findViewById(R.id.orderPriceTextView);
        driverCallButton = (Button) findViewById(R.id.driverCallButton);

        orderPriceTextView.setText(orderPrice + getString(R.string.tenge_in_short));

        if (controlled) {
            orderPriceTextView.setVisibility(View.GONE);
            driverCallButton.setVisibility(View.GONE);
            driverNameTextView.setVisibility(View.GONE);
            driverCarBrandTextView.setVisibility(View.GONE);
        } else {
            // Left-pads the id with zeros to five characters, e.g. 42 becomes "00042". Ids of five
            // or more digits are unchanged because the loop runs zero times.
            String userId = "" + performerId;
            Integer userIdLength = 5;
            Integer length = userId.length();
            for (int i = 0; i < userIdLength - length; i++) {
                userId = "0" + userId;
            }

            // Finds the Parse user whose userId column matches the padded id. The dial button is
            // wired and enabled only when at least one match comes back; errors are shown as a
            // toast.
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.whereEqualTo("userId", userId);
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> userList, ParseException e) {
                    if (e == null) {
                        if (userList != null && userList.size() > 0) {
                            final ParseUser user = userList.get(0);

                            driverCallButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The first matching user's username is used as the phone
                                    // number. ACTION_DIAL opens the dialer with it filled in but
                                    // does not place the call.
                                    String url = "tel:" + user.getUsername();
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                    startActivity(intent);
                                }
                            });
                            driverCallButton.setEnabled(true);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            // The profile arrives as a JSON string, is converted to an array, and only its first
            // entry fills the name and car labels.
            UserProfile.findByUserIdInBackground(performerId, new FindMTCallback<UserProfile>() {
                @Override
                public void done(String response, Exception e) {
                    if (e == null) {
                        List<UserProfile> userProfileList = MobiTaxiUtil.stringToArray(response, UserProfile[].class);
                        if (userProfileList != null && userProfileList.size() > 0) {
                            UserProfile userProfile = userProfileList.get(0);
                            String name = userProfile.getName();
                            String surname = userProfile.getSurname();
                            String carBrand = userProfile.getCarBrand();

                            // A null name or surname is dropped, e.g. name "Ali" with a null
                            // surname shows "Ali ".
                            driverNameTextView.setText(((name != null ? name + " " : "") + (surname != null ? surname : "")));
                            // A blank brand and a null colour are left out, e.g. model "X", blank
                            // brand, number "123", null colour gives "X 123".
                            driverCarBrandTextView.setText(
                                    userProfile.getCarModel()
                                            + ((carBrand != null && carBrand.trim().length() != 0) ? " " + carBrand : "")
                                            + " " + userProfile.getCarNumber()
                                            + (userProfile.getCarColor() != null ? " (" + userProfile.getCarColor() + ")" : ""));
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        // First attempt to get the map; onResume tries again if it was not ready yet.
        setUpMapIfNeeded();

        handler = new Handler();
        // Each run starts the lookups asynchronously and reschedules itself without waiting for
        // them. An error or an empty result leaves the last known coordinates in place.
        refresh = new Runnable() {
            public void run() {
                UserLocation2.findByUserIdInBackground(performerId, new FindMTCallback<UserLocation2>() {
                    @Override
                    public void done(String response, Exception e) {
                        if (e == null) {
                            List<UserLocation2> userLocationsList = MobiTaxiUtil.stringToArray(response, UserLocation2[].class);
                            if (userLocationsList != null && userLocationsList.size() > 0) {
                                driverLatitude = userLocationsList.get(0).getLatitude();
                                driverLongitude = userLocationsList.get(0).getLongitude();
                                // Moves the existing driver marker, or creates it on the first
                                // result.
                                setUpMap();
                            }
                        }
                    }
                });

                // The passenger is polled only in controlled mode, using the passengerId extra.
                if (controlled) {
                    UserLocation2.findByUserIdInBackground(passengerId, new FindMTCallback<UserLocation2>() {
                        @Override
                        public void done(String response, Exception e) {
                            if (e == null) {
                                List<UserLocation2> userLocationsList = MobiTaxiUtil.stringToArray(response, UserLocation2[].class);
                                if (userLocationsList != null && userLocationsList.size() > 0) {
                                    passengerLatitude = userLocationsList.get(0).getLatitude();
                                    passengerLongitude = userLocationsList.get(0).getLongitude();
                                    setUpMap();
                                }
                            }
                        }
                    });
                }

                // Repeats 5000 ms after this run, whether or not the lookups have answered.
                handler.postDelayed(this, 5000);
            }
        };
        handler.post(refresh);

        markerHandler = new Handler();
        // Once the driver marker exists, it alternates between the normal and the transparent icon
        // every 500 ms. Until then, the loop just checks again every 2000 ms.
        refreshMarker = new Runnable() {
            @Override
            public void run() {
                if (driverMarker != null) {
                    if (markerVisible) {
                        driverMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_pin_small_transparent));
                    } else {
                        driverMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_pin_small));
                    }
                    markerVisible = !markerVisible;
                    markerHandler.postDelayed(this, 500);
                } else {
                    markerHandler.postDelayed(this, 2000);
                }
            }
        };
        markerHandler.post(refreshMarker);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes the screen with a custom slide animation. The method returns true
        // for every item, so each selection counts as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.animation_right2, R.anim.animation_right);
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen to analytics on every resume, then retries getting the map in case it
        // was not available in onCreate.
        MobiTaxiUtil.sendActivityToGA(mTracker, getLocalClassName());
        setUpMapIfNeeded();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without removing the callbacks, both runnables would keep rescheduling themselves after
        // the activity is gone.
        if (handler != null && refresh != null) {
            handler.removeCallbacks(refresh);
        }
        if (markerHandler != null && refreshMarker != null) {
            markerHandler.removeCallbacks(refreshMarker);
        }
    }

    private void setUpMapIfNeeded() {
        if (mMap == null) {
            // getMap can return null while the map is not ready. mMap then stays null, setUpMap
            // returns early, and the next call here tries again.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            if (mMap != null) {
                UiSettings mapSettings;
                mapSettings = mMap.getUiSettings();
                mapSettings.setMapToolbarEnabled(false);

                setUpMap();
            }
        }
    }

    private void setUpMap() {
        // A poll can answer before the map is ready; the markers are placed once setUpMapIfNeeded finds it.
        if (mMap == null) {
            return;
        }
        // The camera jumps to the driver, at zoom 15.2, only when the marker is first created.
        // Later polls just move the marker, so the camera stays where the user left it.
        if (driverLatitude != -1d && driverLongitude != -1d) {
            if (driverMarker != null) {
                driverMarker.setPosition(new LatLng(driverLatitude, driverLongitude));
            } else {
                driverMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(driverLatitude, driverLongitude))
                        .title(getString(R.string.driver)).icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_pin_small)));
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(driverLatitude, driverLongitude), 15.2f));
            }
        }

        if (!controlled) {
            // The pickup marker is created once, from the Intent coordinates. Its camera move
            // comes after the driver's, so when both markers appear in one call the view ends
            // centred on this point.
            if (latitude != -1d && longitude != -1d && userMarker == null) {
                userMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                        .title(getString(R.string.me)).icon(BitmapDescriptorFactory.fromResource(R.drawable.from_pin_half)));
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15.2f));
            }
        } else {
            // Created once, from the first polled passenger position; later passenger results do
            // not move it, because userMarker is then non-null.
            if (passengerLatitude != -1d && passengerLongitude != -1d && userMarker == null) {
                userMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(passengerLatitude, passengerLongitude))
                        .title(getString(R.string.psngr)).icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_pin_small)));
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(passengerLatitude, passengerLongitude), 15.2f));
            }
        }
    }
}
