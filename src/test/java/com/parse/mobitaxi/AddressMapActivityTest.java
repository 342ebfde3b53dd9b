/*
 * Exercises AddressMapActivity on AppTestCase's phone, which has GPS on at LAT/LNG. One test opens
 * the picker with a start point and an end point, checks the pins, route, camera and returned
 * point, and taps confirm. The other test turns location off and checks that confirming at once
 * only shows a toast. Both tests reach the confirm button through confirm(), which finds it by its
 * position in the layout.
 */
package com.parse.mobitaxi;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class AddressMapActivityTest extends AppTestCase {

    @Test
    public void theOlderPickerOpensWithBothPinsAndTheRouteAndReturnsItsPoint() {
        // The requestCode of 2 comes back as the result code. The end point's latitude differs
        // from LAT, so the camera check can tell which pin is centred.
        Intent intent = new Intent(app, AddressMapActivity.class).putExtra("requestCode", 2)
                .putExtra("fromLatitude", LAT).putExtra("fromLongitude", LNG)
                .putExtra("toLatitude", 43.2330).putExtra("toLongitude", 76.9560);
        AddressMapActivity picker = start(intent, AddressMapActivity.class);
        final GoogleMap map = ((SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(2, map.getMarkers().size());
        final TextView distance = (TextView) picker.findViewById(R.id.locationAddressTextView);
        // The route and its time appear asynchronously, so waitFor keeps the main looper running
        // until a polyline exists and the text ends in "mins".
        waitFor("the route", new Callable<Boolean>() {
            public Boolean call() {
                return !map.getPolylines().isEmpty() && distance.getText().toString().endsWith("mins");
            }
        });
        assertEquals(43.2330, map.getCameraPosition().target.latitude, 1e-9);

        confirm(picker);
        assertEquals(2, shadowOf(picker).getResultCode());
        assertEquals(76.9560, shadowOf(picker).getResultIntent().getDoubleExtra("longitude", 0), 1e-9);
    }

    @Test
    public void withLocationOffConfirmingBeforeATapAsksForAPlace() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // setUpPhone enabled both providers and simulated a fix, so both must be switched off
        // here.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AddressMapActivity picker = start(new Intent(app, AddressMapActivity.class).putExtra("requestCode", 2), AddressMapActivity.class);
        confirm(picker);
        assertEquals(app.getString(R.string.select_address), ShadowToast.getTextOfLatestToast());
        // The picker stays open so the user can still tap a place.
        assertFalse(picker.isFinishing());
    }

    /** Taps the screen's confirm button. */
    private static void confirm(AddressMapActivity picker) {
        // The button is the third child of the layout's root view, so reordering that layout makes
        // this click another view.
        ViewGroup screen = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(2).performClick();
    }
}
