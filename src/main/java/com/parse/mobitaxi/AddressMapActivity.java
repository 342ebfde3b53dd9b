/*
 * Lets the user choose a trip point on a map and returns it to the calling screen. The caller
 * passes a requestCode, where 1 moves the from pin and 2 moves the to pin, along with any from and
 * to coordinates it already has. A map tap and the my-location button both set selectedLatLng,
 * move the matching pin, reverse-geocode the point into address and show that text. Whenever both
 * pins exist, MobiTaxiUtil.drawPath draws a route between them. placeSelected hands the chosen
 * point back with setResult and closes the screen.
 */
package com.parse.mobitaxi;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.parse.mobitaxi.util.GPSTracker;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.util.List;

public class AddressMapActivity extends FragmentActivity {

	private GoogleMap mMap;
	private Marker marker;
	private String address;
	private LatLng destLatLng;
	private Marker toMarker;
	private Marker fromMarker;
	private Marker userMarker;
	private LatLng userLatLng;

	/**
	 * Point that placeSelected returns. A map tap, the my-location button or setUpMap sets it, and
	 * it stays null until one of them runs.
	 */
	private LatLng selectedLatLng;
	/**
	 * 1 edits the from pin and 2 edits the to pin; any other value moves no pin. placeSelected
	 * also sends this value back as the result code.
	 */
	public int requestCode = 0;
	GPSTracker gps;
	public static TextView locationAddressTextView;
	public static List<Polyline> polylines;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_address_map);
		
		// This runs before the extras are read, so requestCode is still 0 and both pins are null
		// here. setUpMap therefore centres on the GPS position. onResume runs the setup again once
		// the pins and requestCode are known.
		setUpMapIfNeeded();

		locationAddressTextView = (TextView) findViewById(R.id.locationAddressTextView);

		Intent intent = getIntent();
		if (intent != null) {
			requestCode = intent.getIntExtra("requestCode", 0);

			// A missing extra reads as 0.0, so a pin is placed only when both coordinates are
			// non-zero. A point with either coordinate exactly 0 is treated as absent.
			double latitude = intent.getDoubleExtra("toLatitude", 0.0);
			double longitude = intent.getDoubleExtra("toLongitude", 0.0);
			if (latitude != 0 && longitude != 0) {
				toMarker = mMap.addMarker(new MarkerOptions()
						.position(new LatLng(latitude, longitude))
						.title("Trip to here")
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.to_pin)));
			}

			latitude = intent.getDoubleExtra("fromLatitude", 0.0);
			longitude = intent.getDoubleExtra("fromLongitude", 0.0);
			if (latitude != 0 && longitude != 0) {
				fromMarker = mMap.addMarker(new MarkerOptions()
						.position(new LatLng(latitude, longitude))
						.title("Trip from here")
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.from_pin)));
			}

			// A route needs both ends, so nothing is drawn while only one pin exists.
			if (fromMarker != null && toMarker != null) {
				MobiTaxiUtil.drawPath(polylines, fromMarker.getPosition(),
						toMarker.getPosition(), mMap, locationAddressTextView);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs setUpMap every time the screen comes to the foreground. Each run creates a new
		// GPSTracker, sets the listeners again and recentres the camera.
		setUpMapIfNeeded();
	}

	public void placeSelected(View v) {
		// With location off and no tap on the map there is no place yet.
		if (selectedLatLng == null) {
			Toast.makeText(this, getString(R.string.select_address), Toast.LENGTH_LONG).show();
			return;
		}
		// The address can be null when the lookup found nothing or failed. requestCode goes back
		// as the result code, which lets the caller tell which end of the trip was chosen.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("address", address);
		resultIntent.putExtra("latitude", selectedLatLng.latitude);
		resultIntent.putExtra("longitude", selectedLatLng.longitude);
		setResult(requestCode, resultIntent);
		finish();
	}

	/**
	 * Reverse-geocodes a point with android.location.Geocoder, asking for at most one match, and
	 * returns that match's first address line. Returns null when there is no match or the lookup
	 * throws; if it throws, the exception message is also shown as a toast.
	 * Geocoder.getFromLocation is synchronous, so the caller's thread waits for it.
	 */
	public static String getAddress(Context ctx, LatLng latlng) {
		String result = null;
		Geocoder geocoder = new Geocoder(ctx);
		try {
			List<Address> list = geocoder.getFromLocation(latlng.latitude,
					latlng.longitude, 1);
			if (list.size() > 0) {
				Address address = list.get(0);
				result = address.getAddressLine(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		return result;
	}

	private void setUpMapIfNeeded() {
		// Try to obtain the map from the SupportMapFragment.
		mMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		// Check if we were successful in obtaining the map.
		if (mMap != null) {
			setUpMap();
		}
	}

	private void setUpMap() {
		// A fresh tracker is created on every setup. Its latitude and longitude feed the
		// my-location button and the starting camera position.
		gps = new GPSTracker(this);
		mMap.setOnMapClickListener(new MapClickListener());
		mMap.setMyLocationEnabled(true);
		// Replaces the map's own my-location behaviour. It selects the device position, moves the
		// pin chosen by requestCode there, redraws the route, geocodes the address and zooms to
		// 14.5. Returning true marks the click as handled, so the map does not make its own camera
		// move.
		mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

			@Override
			public boolean onMyLocationButtonClick() {

				selectedLatLng = new LatLng(gps.getLatitude(),
						gps.getLongitude());

				if (requestCode == 1) {
					if (fromMarker == null) {
						fromMarker = mMap
								.addMarker(new MarkerOptions()
										.position(
												new LatLng(gps.getLatitude(),
														gps.getLongitude()))
										.title(getString(R.string.trip_from_here))
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.from_pin)));
					} else {
						fromMarker.setPosition(new LatLng(gps.getLatitude(),
								gps.getLongitude()));
					}
				} else if (requestCode == 2) {
					if (toMarker == null) {
						toMarker = mMap
								.addMarker(new MarkerOptions()
										.position(
												new LatLng(gps.getLatitude(),
														gps.getLongitude()))
										.title(getString(R.string.trip_to_here))
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.to_pin)));
					} else {
						toMarker.setPosition(new LatLng(gps.getLatitude(),
								gps.getLongitude()));
					}
				}

				if (fromMarker != null && toMarker != null) {
					MobiTaxiUtil.drawPath(polylines, fromMarker.getPosition(),
							toMarker.getPosition(), mMap,
							locationAddressTextView);
				}

				address = getAddress(getApplicationContext(), new LatLng(
						gps.getLatitude(), gps.getLongitude()));
				locationAddressTextView.setText(address);
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						gps.getLatitude(), gps.getLongitude()), 14.5f));

				return true;
			}
		});

		// When location is unavailable, only the settings prompt is shown and selectedLatLng keeps
		// its previous value. placeSelected can then still find it null.
		if (!gps.canGetLocation()) {
			gps.showSettingsAlert();
		} else {
			// If the pin being edited already exists, the selection and the camera start on it at
			// zoom 13 and its address is shown. Otherwise they start on the GPS position, with no
			// address lookup.
			if (requestCode == 1 && fromMarker != null) {
				selectedLatLng = new LatLng(fromMarker.getPosition().latitude,
						fromMarker.getPosition().longitude);
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						fromMarker.getPosition().latitude,
						fromMarker.getPosition().longitude), 13.0f));
				address = getAddress(getApplicationContext(), selectedLatLng);
				locationAddressTextView.setText(address);
			} else if (requestCode == 2 && toMarker != null) {
				selectedLatLng = new LatLng(toMarker.getPosition().latitude,
						toMarker.getPosition().longitude);
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						toMarker.getPosition().latitude,
						toMarker.getPosition().longitude), 13.0f));
				address = getAddress(getApplicationContext(), selectedLatLng);
				locationAddressTextView.setText(address);
			} else {
				selectedLatLng = new LatLng(gps.getLatitude(),
						gps.getLongitude());
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						gps.getLatitude(), gps.getLongitude()), 13.0f));
			}
		}

		// The route is drawn whenever both pins exist, whether or not location is available.
		if (fromMarker != null && toMarker != null) {
			MobiTaxiUtil.drawPath(polylines, fromMarker.getPosition(),
					toMarker.getPosition(), mMap, locationAddressTextView);
		}

	}

	/**
	 * Handles map taps. The tapped point becomes the selection even when requestCode is neither 1
	 * nor 2. In that case no pin moves, but the address is still looked up and shown.
	 */
	class MapClickListener implements GoogleMap.OnMapClickListener {
		@Override
		public void onMapClick(LatLng point) {

			selectedLatLng = point;

			if (requestCode == 1) {
				if (fromMarker == null) {
					fromMarker = mMap
							.addMarker(new MarkerOptions()
									.position(selectedLatLng)
									.title("Trip from here")
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.from_pin)));
				} else {
					// Moving the existing marker keeps a single from pin instead of adding a new
					// one on every tap.
					fromMarker.setPosition(selectedLatLng);
				}
			} else if (requestCode == 2) {
				if (toMarker == null) {
					toMarker = mMap
							.addMarker(new MarkerOptions()
									.position(selectedLatLng)
									.title("Trip to here")
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.to_pin)));
				} else {
					toMarker.setPosition(selectedLatLng);
				}
			}

			if (fromMarker != null && toMarker != null) {
				MobiTaxiUtil.drawPath(polylines, fromMarker.getPosition(),
						toMarker.getPosition(), mMap, locationAddressTextView);
			}

			address = getAddress(getApplicationContext(), selectedLatLng);
			locationAddressTextView.setText(address);
		}

	}

}
