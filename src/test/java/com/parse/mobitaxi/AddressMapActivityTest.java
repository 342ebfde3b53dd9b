package com.parse.mobitaxi;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AddressMapActivityTest extends AppTestCase {

    @Test
    public void theOlderPickerOpensWithBothPinsAndTheRouteAndReturnsItsPoint() {
        Intent intent = new Intent(app, AddressMapActivity.class).putExtra("requestCode", 2)
                .putExtra("fromLatitude", LAT).putExtra("fromLongitude", LNG)
                .putExtra("toLatitude", 43.2330).putExtra("toLongitude", 76.9560);
        AddressMapActivity picker = start(intent, AddressMapActivity.class);
        final GoogleMap map = ((SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(2, map.getMarkers().size());
        final TextView distance = (TextView) picker.findViewById(R.id.locationAddressTextView);
        waitFor("the route", new Callable<Boolean>() {
            public Boolean call() {
                return !map.getPolylines().isEmpty() && distance.getText().toString().endsWith("mins");
            }
        });
        assertEquals(43.2330, map.getCameraPosition().target.latitude, 1e-9);

        ViewGroup screen = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(2).performClick();
        assertEquals(2, shadowOf(picker).getResultCode());
        assertEquals(76.9560, shadowOf(picker).getResultIntent().getDoubleExtra("longitude", 0), 1e-9);
    }
}
