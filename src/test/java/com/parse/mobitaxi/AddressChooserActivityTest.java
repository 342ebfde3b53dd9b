/*
 * Robolectric tests of the address chooser screen. The map camera, the autocomplete field and the
 * buttons are driven directly. AppTestCase.waitFor polls until the shown address, the map centre
 * or the suggestion list reaches the expected state. The tests then check the address text, the
 * stored country code and the result intent that the chooser hands back.
 */
package com.parse.mobitaxi;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.mobitaxi.entity.Suggestion;

import org.junit.Test;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddressChooserActivityTest extends AppTestCase {

    @Test
    public void typingListsSuggestionsAndTheOnePickedGoesToTheHomeScreen() {
        // Goes the whole way from the home screen: tapping the destination field starts the
        // chooser, and nextStarted picks up that intent.
        TaxiOrderActivity2 home = startPassengerHome(newUserId());
        home.findViewById(R.id.destTextView).performClick();
        Intent started = nextStarted(home);
        AddressChooserActivity chooser = opened(start(started, AddressChooserActivity.class));
        final DelayAutoCompleteTextView field = (DelayAutoCompleteTextView) chooser.findViewById(R.id.addressEditText);
        field.requestFocus();
        field.performClick();
        field.setText("про");
        // More than one suggestion is needed, because a single suggestion is picked at once and
        // leaves the list empty (see aSingleSuggestionIsPickedAtOnce).
        waitFor("suggestions", new Callable<Boolean>() {
            public Boolean call() {
                return field.getAdapter().getCount() > 1;
            }
        });
        // Index of the expected suggestion in the adapter, found by name; if the name appears
        // twice, the last match wins.
        int dostyk = -1;
        ListAdapter list = field.getAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            if (((Suggestion) list.getItem(i)).getName().equals("проспект Достык, 85")) {
                dostyk = i;
            }
        }
        // Robolectric's window never turns visible, so the list drops down by hand as after filtering.
        field.showDropDown();
        ListView dropDown = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Clicks the row with the adapter's own view and with position and id both equal to the
        // index, as a user's tap would.
        dropDown.performItemClick(list.getView(dostyk, null, dropDown), dostyk, dostyk);
        // Picking a suggestion moves the map to its point, and the field then shows the
        // suggestion's name.
        waitForCentre(chooser, 43.2330, 76.9560);
        waitForAddress(chooser, "проспект Достык, 85");

        chooser.findViewById(R.id.addressChooserButton).performClick();
        Intent result = shadowOf(chooser).getResultIntent();
        // The result code is the same value, 2, that chooserIntent passes as requestCode for the
        // destination field.
        assertEquals(2, shadowOf(chooser).getResultCode());
        assertEquals("Алматы, Казахстан", result.getStringExtra("city"));
        assertEquals("Казахстан", result.getStringExtra("country"));
        assertEquals(76.9560, result.getDoubleExtra("longitude", 0), 1e-9);
        // Robolectric does not deliver results itself, so the result is handed to the home screen
        // as the framework would.
        shadowOf(home).receiveResult(started, shadowOf(chooser).getResultCode(), result);
        assertEquals("проспект Достык, 85", ((TextView) home.findViewById(R.id.destTextView)).getText().toString());
    }

    @Test
    public void theMapCentreIsResolvedByYandexInTheCisAndByGoogleElsewhere() {
        signedIn(newUserId(), "+77010000002", "PASSENGER_MODE");
        // Clears the stored country, so the first lookup starts with no country known.
        prefs().edit().remove("COUNTRY_CODE").commit();
        AddressChooserActivity chooser = opened(start(chooserIntent(), AddressChooserActivity.class));

        // No country known: Yandex, which stores the country it finds.
        assertEquals("KZ", prefs().getString("COUNTRY_CODE", null));
        // A CIS country known: Yandex again.
        moveMap(chooser, 52.5069, 13.3906, "Friedrichstraße, 43");
        // The lookup stores the country it finds, so the next move starts with this country known.
        assertEquals("DE", prefs().getString("COUNTRY_CODE", null));
        // Any other country known: Google.
        moveMap(chooser, 41.0335, 28.9778, "İstiklal Caddesi 100");
        chooser.findViewById(R.id.addressChooserButton).performClick();
        assertEquals("Türkiye", shadowOf(chooser).getResultIntent().getStringExtra("country"));
    }

    @Test
    public void aSingleSuggestionIsPickedAtOnce() {
        // Each test uses its own phone number and a fresh user id, so runs against the same back
        // ends do not collide.
        signedIn(newUserId(), "+77010000003", "PASSENGER_MODE");
        AddressChooserActivity chooser = opened(start(chooserIntent(), AddressChooserActivity.class));
        final DelayAutoCompleteTextView field = (DelayAutoCompleteTextView) chooser.findViewById(R.id.addressEditText);
        field.requestFocus();
        // This query yields a single suggestion, which the chooser takes at once: the map centres
        // on it and the list is emptied.
        field.setText("Арбат");
        waitForCentre(chooser, 55.7502, 37.5925);
        assertEquals(0, field.getAdapter().getCount());
    }

    @Test
    public void clearAndMapType() {
        signedIn(newUserId(), "+77010000004", "PASSENGER_MODE");
        AddressChooserActivity chooser = opened(start(chooserIntent(), AddressChooserActivity.class));
        TextView field = (TextView) chooser.findViewById(R.id.addressEditText);
        View clear = chooser.findViewById(R.id.addressDeleteImageView);
        // The clear icon shows because the field already holds the opening address; clearing the
        // text hides it again.
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());

        Button normal = (Button) chooser.findViewById(R.id.mapNormalButton);
        Button hybrid = (Button) chooser.findViewById(R.id.mapHybridButton);
        hybrid.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(chooser).getMapType());
        normal.performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map(chooser).getMapType());
    }

    @Test
    public void aPanStraightEastIsLookedUpWhereItStops() {
        signedIn(newUserId(), "+77010000005", "PASSENGER_MODE");
        AddressChooserActivity chooser = opened(start(chooserIntent(), AddressChooserActivity.class));
        // the centre moves east every 50 ms, its latitude unchanged, and stops at Dostyk avenue
        for (double lng = LNG + 0.01; lng < 76.95; lng += 0.01) {
            // With LNG 76.8897 the loop makes about six moves, at 76.8997, 76.9097 and so on up to
            // 76.9497. Each is followed by 50 ms of looper time, and only the address of the final
            // stop may end up in the field.
            map(chooser).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(LAT, lng)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        moveMap(chooser, LAT, 76.9560, "проспект Достык, 85");
    }

    /** As the home screen's destination field asks for it. */
    private Intent chooserIntent() {
        // The requestCode extra tells the chooser which field it answers for.
        return new Intent(app, AddressChooserActivity.class).putExtra("requestCode", 2);
    }

    private static GoogleMap map(AddressChooserActivity chooser) {
        // The map inside the fragment declared under R.id.map in the chooser's layout.
        return ((SupportMapFragment) chooser.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** The chooser once it has the address of the phone's place, where it opens. */
    private AddressChooserActivity opened(AddressChooserActivity chooser) {
        // The chooser opens at the phone's place set in setUpPhone (LAT, LNG), so its first lookup
        // yields this address.
        waitForAddress(chooser, "проспект Абая, 52");
        return chooser;
    }

    private void moveMap(AddressChooserActivity chooser, double lat, double lng, String address) {
        map(chooser).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        // Polls for up to 15 s while the reverse lookup runs, and fails the test if the address
        // never appears.
        waitForAddress(chooser, address);
    }

    private void waitForAddress(AddressChooserActivity chooser, final String address) {
        final TextView field = (TextView) chooser.findViewById(R.id.addressEditText);
        waitFor(address, new Callable<Boolean>() {
            public Boolean call() {
                return field.getText().toString().equals(address);
            }
        });
    }

    private void waitForCentre(final AddressChooserActivity chooser, final double lat, final double lng) {
        waitFor("the map at " + lat + "," + lng, new Callable<Boolean>() {
            public Boolean call() {
                LatLng centre = map(chooser).getCameraPosition().target;
                // A tolerance of 1e-6 degrees, about 0.1 m of latitude, so the centre must land on
                // the suggestion's point itself.
                return Math.abs(centre.latitude - lat) < 1e-6 && Math.abs(centre.longitude - lng) < 1e-6;
            }
        });
    }
}
