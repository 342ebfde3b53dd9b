/*
 * Tracks one other user on a map; the intent's controlledUserId and controlledUserPhone extras say
 * which user. One Handler polls that user's latest location every five seconds and moves a single
 * driver marker. A second Handler makes the marker blink by swapping its icon every half second
 * once the marker exists. The marker is created, and the camera centred on it, only with the first
 * fix; later fixes just move it. Both loops start in onCreate and are removed in onDestroy, and
 * call opens the dialer for the stored phone.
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

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.entity.UserLocation2;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.util.List;

public class MapsActivity extends AppCompatActivity {

    private GoogleMap mMap;
    /**
     * -1 means no fix has arrived yet. setUpMap draws nothing until a poll has set both values.
     */
    private double userLatitude = -1;
    private double userLongitude = -1;
    private Handler handler;
    private Runnable refresh;
    /**
     * -1 when the intent carries no controlledUserId extra.
     */
    private int controlledUserId;
    private Marker driverMarker;
    /**
     * Chooses the next icon: true means the next tick swaps in the transparent pin.
     */
    private boolean markerVisible = true;
    private Handler markerHandler;
    private Runnable refreshMarker;
    private String userPhoneNumber;
    private Tracker mTracker;

    @Override
    protected void onResume() {
        super.onResume();
        MobiTaxiUtil.sendActivityToGA(mTracker, getLocalClassName());
        // Runs on each resume as well as in onCreate, so an earlier getMap that returned null is
        // tried again.
        setUpMapIfNeeded();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mTracker = ((ParseApplication) this.getApplication()).getDefaultTracker();

        controlledUserId = getIntent().getIntExtra("controlledUserId", -1);
        userPhoneNumber = getIntent().getStringExtra("controlledUserPhone");
        setUpMapIfNeeded();
        // Handler() binds to the looper of the thread that creates it, here the UI thread, so both
        // runnables run there.
        handler = new Handler();
        refresh = new Runnable() {
            public void run() {
                // Only the first element of the returned JSON array is used. An error or an empty
                // array leaves the last known position unchanged.
                UserLocation2.findByUserIdInBackground(controlledUserId, new FindMTCallback<UserLocation2>() {
                    @Override
                    public void done(String json, Exception exception) {
                        if (exception == null) {
                            List<UserLocation2> userLocations = MobiTaxiUtil.stringToArray(json, UserLocation2[].class);
                            if (userLocations != null && userLocations.size() > 0) {
                                userLatitude = userLocations.get(0).getLatitude();
                                userLongitude = userLocations.get(0).getLongitude();
                                setUpMap();
                            }
                        }
                    }
                });
                // Rescheduled whether or not the lookup succeeded, so polling goes on until
                // onDestroy removes it. A new lookup starts every 5000 ms even if the last one has
                // not returned.
                handler.postDelayed(this, 5000);
            }
        };

        handler.post(refresh);

        markerHandler = new Handler();
        refreshMarker = new Runnable() {
            @Override
            public void run() {
                // Until the first fix creates the marker, the loop checks every 2000 ms. After
                // that it toggles the icon every 500 ms, so one full blink takes a second.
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

    /**
     * The polling and the blinking started in onCreate stop with the screen.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(refresh);
        markerHandler.removeCallbacks(refreshMarker);
        super.onDestroy();
    }

    public void call(View v) {
        if (userPhoneNumber != null) {
            // ACTION_DIAL opens the dialer with the number filled in, and the user still places
            // the call.
            String uri = "tel:" + userPhoneNumber;
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
            startActivity(intent);
        }
    }

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
            }
        }
    }

    private void setUpMap() {
        if (userLatitude != -1 && userLongitude != -1) {
            if (driverMarker != null) {
                driverMarker.setPosition(new LatLng(userLatitude, userLongitude));
            } else {
                // On the first fix the marker is added and the camera jumps to it at zoom 15.2.
                // Later fixes take the branch above and only move the marker, so a map the user
                // has panned stays where it is.
                driverMarker = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(userLatitude, userLongitude))
                        .title(getString(R.string.driver))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_pin_small))
                );
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userLatitude, userLongitude), 15.2f));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        // Every item is reported as handled.
        return true;
    }
}
