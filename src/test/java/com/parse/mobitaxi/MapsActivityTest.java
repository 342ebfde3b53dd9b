/*
 * Drives the map screen through Robolectric against a backend that ControlGpsService writes
 * locations to and that restRows and savedRestObject read and write directly. The first test
 * starts the service and waits until a location row exists for the watched user. It then opens
 * MapsActivity on that user and checks that the single marker moves when the position moves. It
 * also checks that the last view in the layout starts a dial intent for the user's phone. The
 * second test saves a location itself, closes the screen, and checks that the marker's icon and
 * position no longer change.
 */
package com.parse.mobitaxi;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.parse.mobitaxi.entity.UserLocation2;
import com.parse.mobitaxi.service.ControlGpsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MapsActivityTest extends AppTestCase {

    @Test
    public void theMarkerFollowsTheLocationControlGpsServiceSavesAndCallDialsTheUser() throws Exception {
        final int watched = newUserId();
        signedIn(watched, phoneOfUser(watched), "PASSENGER_MODE");
        ServiceController<ControlGpsService> service = Robolectric.buildService(ControlGpsService.class,
                new Intent(app, ControlGpsService.class).setAction("START_SERVICE")).create().startCommand(0, 1);
        waitFor("the watched user's saved location", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Rows are filtered on userId; an empty result means no saved location yet, and
                // the condition stays false.
                return !restRows("location", "where o.userId = " + watched, UserLocation2[].class).isEmpty();
            }
        });

        MapsActivity screen = start(new Intent(app, MapsActivity.class).putExtra("controlledUserId", watched)
                .putExtra("controlledUserPhone", phoneOfUser(watched)), MapsActivity.class);
        final GoogleMap map = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        waitForMarkerAt(map, LAT);
        moveTo(LAT + 0.01, LNG);
        waitForMarkerAt(map, LAT + 0.01);
        // A move must update the existing marker rather than add another, so exactly one marker
        // stays on the map.
        assertEquals(1, map.getMarkers().size());
        service.destroy();

        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The dial control is taken as the last child of the content root's layout, so adding a
        // view after it in the layout would make this click hit something else.
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        Intent dial = nextStarted(screen);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + phoneOfUser(watched), dial.getDataString());
    }

    @Test
    public void aClosedMapNeitherBlinksNorFollowsTheUserAnyMore() {
        UserLocation2 location = new UserLocation2();
        location.setUserId(newUserId());
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        location.setDate(new java.util.Date());
        location = savedRestObject(location);
        ActivityController<MapsActivity> screen = Robolectric.buildActivity(MapsActivity.class,
                new Intent(app, MapsActivity.class).putExtra("controlledUserId", (int) location.getUserId())).setup();
        GoogleMap map = ((SupportMapFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        waitForMarkerAt(map, LAT);
        // Advancing the main looper two seconds lets queued callbacks run while the screen is
        // still open, before it is torn down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.pause().stop().destroy();
        // lookups already under way land first
        pauseFor(3000);

        Marker marker = map.getMarkers().get(0);
        BitmapDescriptor icon = marker.getIcon();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // With the looper advanced 500 ms after closing, the icon must still be the same object,
        // so no icon change ran after destroy.
        assertEquals(icon, marker.getIcon());

        location.setLatitude(LAT + 0.01);
        savedRestObject(location);
        // The saved latitude has moved by 0.01. Six seconds of looper time plus a real 1.5 s pause
        // give any refresh the chance to run, yet the marker must still sit at LAT within 1e-6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        pauseFor(1500);
        assertEquals(LAT, marker.getPosition().latitude, 1e-6);
    }

    private void waitForMarkerAt(final GoogleMap map, final double lat) {
        waitFor("the marker at " + lat, new Callable<Boolean>() {
            public Boolean call() {
                // Only the first marker is checked, and only its latitude, to within 1e-6 degrees;
                // longitude is ignored.
                return map.getMarkers().size() > 0 && Math.abs(map.getMarkers().get(0).getPosition().latitude - lat) < 1e-6;
            }
        });
    }
}
