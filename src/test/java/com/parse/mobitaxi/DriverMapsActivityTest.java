/*
 * Runs DriverMapsActivity for a passenger with an assigned driver. It seeds the driver's profile,
 * phone and location through the server, then starts the screen with the performer id, price and
 * pickup point. It waits until the price, driver and car texts, the call button and two markers
 * are ready, with the pickup marker at index 0 and the driver at index 1. The call button must
 * dial the driver's number. After the location row moves and the main looper idles five seconds,
 * the driver's marker must move without a third marker appearing.
 */
package com.parse.mobitaxi;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.mobitaxi.entity.UserLocation2;

import org.junit.Test;

import java.io.IOException;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DriverMapsActivityTest extends AppTestCase {

    /**
     * JUnit builds a new instance for each test, so each run gets a fresh passenger id, with the
     * driver's id the next one up.
     */
    private final int passengerId = newUserId();
    private final int driverId = passengerId + 1;
    /**
     * Kept between calls so the second save sends back the row the server returned the first time.
     */
    private UserLocation2 location;

    @Test
    public void showsThePriceTheDriverAndHisCarCallsHimAndFollowsHisSavedLocation() throws Exception {
        // The screen composes model, brand and number, then the colour in parentheses: "Camry
        // Toyota 777ABC02 (white)".
        restCall("user", "{\"userId\":" + driverId + ",\"name\":\"Aidar\",\"surname\":\"Nurlanov\",\"carModel\":\"Camry\","
                + "\"carBrand\":\"Toyota\",\"carColor\":\"white\",\"carNumber\":\"777ABC02\"}");
        // The dial intent below takes this number: "tel:+7702" followed by the driver id.
        parseUserWithPhone(driverId, "+7702" + driverId);
        location(LAT + 0.01);
        signedIn(passengerId, "+7701" + passengerId, "PASSENGER_MODE");

        Intent intent = new Intent(app, DriverMapsActivity.class);
        intent.putExtra("performerId", driverId);
        intent.putExtra("orderPrice", 800);
        intent.putExtra("latitude", LAT);
        intent.putExtra("longitude", LNG);
        final DriverMapsActivity activity = start(intent, DriverMapsActivity.class);
        final GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // All three are awaited together because the pieces arrive separately; waiting on the
        // markers alone could read empty texts.
        waitFor("driver, car and both pins", new Callable<Boolean>() {
            public Boolean call() {
                return map.getMarkers().size() == 2 && text(activity, R.id.driverCarBrandTextView).length() > 0
                        && activity.findViewById(R.id.driverCallButton).hasOnClickListeners();
            }
        });
        // The price is followed by the short tenge string with no space, so 800 reads "800" plus
        // that string.
        assertEquals("800" + app.getString(R.string.tenge_in_short), text(activity, R.id.orderPriceTextView));
        assertEquals("Aidar Nurlanov", text(activity, R.id.driverNameTextView));
        assertEquals("Camry Toyota 777ABC02 (white)", text(activity, R.id.driverCarBrandTextView));
        assertEquals(new LatLng(LAT, LNG), map.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(LAT + 0.01, LNG), map.getMarkers().get(1).getPosition());

        activity.findViewById(R.id.driverCallButton).performClick();
        Intent call = nextStarted(activity);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+7702" + driverId, call.getData().toString());

        location(LAT + 0.02);
        // Advancing the main looper clock five seconds lets delayed work posted by the screen come
        // due and read the moved row.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("the driver's pin at his new place", new Callable<Boolean>() {
            public Boolean call() {
                return map.getMarkers().get(1).getPosition().equals(new LatLng(LAT + 0.02, LNG));
            }
        });
        // Still two markers, so the driver's marker was moved, not added.
        assertEquals(2, map.getMarkers().size());
    }

    /** The driver's one location row, saved as MobiTaxiUtil saves it (the row is updated in place). */
    private void location(double latitude) throws IOException {
        if (location == null) {
            location = new UserLocation2();
        }
        location.setUserId(driverId);
        location.setLatitude(latitude);
        location.setLongitude(LNG);
        location.setDate(new Date());
        // The server's answer replaces the local object, so the next call updates the same row.
        location = ParseApplication.gson.fromJson(restCall("location", ParseApplication.gson.toJson(location)), UserLocation2.class);
    }

    private static String text(DriverMapsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
