/*
 * Tests the screen where a signed-in user follows the trips of a passenger who chose them as a
 * guard. watchedTripSaved stores the guard link, the driver's car, three orders and a phone
 * contact, then signs in. Each test then opens the screen and waits on one of its two tabs. The
 * orders helper finds a tab's list fragment by its pager tag and blocks until the adapter holds an
 * exact row count. tap clicks a row and returns the latest dialog, whose buttons the tests press
 * before reading the intent the screen started.
 */
package com.parse.mobitaxi;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.parse.mobitaxi.entity.SafetyController2;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.UserLocation2;
import com.parse.mobitaxi.entity.UserProfile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SafetyControlActivityTest extends AppTestCase {

    /**
     * These ids are filled by watchedTripSaved, where passenger and driver are the next two ids
     * after me. A first id of 100 gives passenger 101 and driver 102.
     */
    private int me;
    private int passenger;
    private int driver;

    @Test
    public void theActiveTabListsTheControlledOrdersOfTheUsersIGuardWithTheCarAndBothPhones() throws Exception {
        SafetyControlActivity screen = watchedTrip();
        ListView active = orders(screen, 0, 1);
        final View row = active.getAdapter().getView(0, null, active);
        // The single active row is the in-work order, so its price is the 1500 set by order(), not
        // the 900 of the third order.
        assertEquals("From " + passenger, text(row, R.id.myOrderAddressFromMain));
        assertEquals("To " + passenger, text(row, R.id.myOrderAddressToMain));
        assertEquals(screen.getString(R.string.today) + " 12:00", text(row, R.id.myOrderTime));
        assertEquals("1500", text(row, R.id.myOrderPrice));
        // The passenger's phone is shown after "Mom", the contact name saved for that number in
        // the phone book, and a bar.
        assertEquals("Mom | " + phoneOfUser(passenger), text(row, R.id.passengerPhoneTextView));
        assertEquals(phoneOfUser(driver), text(row, R.id.driverPhoneTextView));
        // The status line fills in only after the driver's car profile is read, so the test waits
        // for it. It reads model, brand, colour in brackets, then the plate with no space: Camry,
        // Toyota, white and 123ABC give "Camry Toyota (white)123ABC".
        waitFor("the driver's car", new Callable<Boolean>() {
            public Boolean call() {
                return text(row, R.id.myOrderStatus).equals(app.getString(R.string.ORDER_IN_WORK) + ": Camry Toyota (white)123ABC");
            }
        });
        assertEquals(1, orders(screen, 1, 1).getAdapter().getCount());

        // Clicking the driver's phone starts a dial intent whose data is a tel: URI of that
        // number.
        row.findViewById(R.id.driverPhoneTextView).performClick();
        assertEquals("tel:" + phoneOfUser(driver), nextStarted(screen).getDataString());
    }

    @Test
    public void theMapOfAnOrderInWorkShowsTheDriverAndTheWatchedPassengerEachWhereTheyAre() throws Exception {
        SafetyControlActivity screen = watchedTrip();
        // Driver and passenger stand 0.02 degrees of latitude apart at the same longitude, so each
        // marker can be told apart by its position.
        location(driver, LAT);
        location(passenger, LAT + 0.02);
        // The map button lives in the row dialog; the map screen is then built from the intent the
        // click started.
        tap(orders(screen, 0, 1), 0).findViewById(R.id.myOrderShowMapButton).performClick();
        DriverMapsActivity mapScreen = start(nextStarted(screen), DriverMapsActivity.class);
        final GoogleMap map = ((SupportMapFragment) mapScreen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // The markers may arrive after the map is ready, so the test waits for exactly two before
        // it checks positions.
        waitFor("both markers", new Callable<Boolean>() {
            public Boolean call() {
                return map.getMarkers().size() == 2;
            }
        });
        for (Marker marker : map.getMarkers()) {
            // The passenger marker carries the psngr title; any other marker must be the driver's,
            // at LAT.
            boolean isPassenger = marker.getTitle().equals(app.getString(R.string.psngr));
            assertEquals(isPassenger ? LAT + 0.02 : LAT, marker.getPosition().latitude, 1e-6);
        }
    }

    @Test
    public void theDialogOfAnOrderInWorkOpensBothProfilesAndCallsEither() throws Exception {
        SafetyControlActivity screen = watchedTrip();
        ListView active = orders(screen, 0, 1);
        // Each button press goes through a freshly opened row dialog, so the row is tapped again
        // before every button.
        tap(active, 0).findViewById(R.id.myOrderDriverInfoButton).performClick();
        Intent profile = nextStarted(screen);
        assertEquals(DriverProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The -1 default makes a missing or wrongly named extra fail the check.
        assertEquals(driver, profile.getIntExtra("performerId", -1));
        tap(active, 0).findViewById(R.id.myOrderPassengerInfoButton).performClick();
        profile = nextStarted(screen);
        assertEquals(PassengerProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(passenger, profile.getIntExtra("userId", -1));
        tap(active, 0).findViewById(R.id.myOrderDriverCallButton).performClick();
        assertEquals("tel:" + phoneOfUser(driver), nextStarted(screen).getDataString());
        tap(active, 0).findViewById(R.id.myOrderPassengerCallButton).performClick();
        assertEquals("tel:" + phoneOfUser(passenger), nextStarted(screen).getDataString());
    }

    @Test
    public void aDoneOrderOpensTheDriversProfileAndRefreshBringsNewOnes() throws Exception {
        SafetyControlActivity screen = watchedTrip();
        ListView done = orders(screen, 1, 1);
        // A done row opens the driver's profile straight away, without the row dialog the active
        // tab shows.
        tap(done, 0);
        Intent profile = nextStarted(screen);
        assertEquals(DriverProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(driver, profile.getIntExtra("performerId", -1));

        // A second done, controlled order shows on tab 1 only after the fragment's onRefresh
        // reloads it; orders then waits for two rows.
        order("ORDER_DONE", true);
        ((SafetyControlFragment) screen.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.orderTabsViewPager + ":1")).onRefresh();
        orders(screen, 1, 2);
    }

    @Test
    public void aWatchedPassengerWithoutAUserShowsNoPhoneToCall() throws Exception {
        // Here the passenger has no Parse user, while the driver still has one with a phone.
        watchedTripSaved(false);
        SafetyControlActivity screen = start(SafetyControlActivity.class);
        ListView active = orders(screen, 0, 1);
        View row = active.getAdapter().getView(0, null, active);
        // With no user behind the passenger, the phone view is hidden rather than left blank.
        assertEquals(View.GONE, row.findViewById(R.id.passengerPhoneTextView).getVisibility());
        assertEquals(phoneOfUser(driver), text(row, R.id.driverPhoneTextView));
        tap(active, 0).findViewById(R.id.myOrderPassengerCallButton).performClick();
        // The passenger call button then starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theActiveTabStopsPollingWhenTheScreenCloses() throws Exception {
        watchedTripSaved(true);
        ActivityController<SafetyControlActivity> screen = Robolectric.buildActivity(SafetyControlActivity.class).setup();
        orders(screen.get(), 0, 1);
        // Tearing the screen down must cancel the active tab's repeated reload. A zero next-task
        // time on the main looper means nothing is left scheduled.
        screen.pause().stop().destroy();
        waitFor("no poll left on the main looper", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
            }
        });
    }

    /** The trip below, with the watched orders open. */
    private SafetyControlActivity watchedTrip() throws Exception {
        watchedTripSaved(true);
        return start(SafetyControlActivity.class);
    }

    /**
     * I guard the passenger (who has a Parse user when signed up), who rides in the driver's car on a
     * controlled order, has a done one and an uncontrolled one; the passenger is "Mom" in my contacts.
     */
    private void watchedTripSaved(boolean passengerSignedUp) throws Exception {
        me = newUserId();
        passenger = me + 1;
        driver = me + 2;
        if (passengerSignedUp) {
            parseUserWithPhone(passenger, phoneOfUser(passenger));
        }
        parseUserWithPhone(driver, phoneOfUser(driver));
        SafetyController2 guard = new SafetyController2();
        guard.setUserId(passenger);
        guard.setPhoneNumber(phoneOfUser(passenger));
        guard.setScUserId(me);
        guard.setScPhoneNumber(phoneOfUser(me));
        guard.setControlType("CONTROL_ORDERS");
        guard.setArchived(false);
        savedRestObject(guard);
        // The driver's car profile feeds the status line checked in the first test.
        UserProfile car = new UserProfile();
        car.setUserId(driver);
        car.setCarModel("Camry");
        car.setCarBrand("Toyota");
        car.setCarColor("white");
        car.setCarNumber("123ABC");
        savedRestObject(car);
        // Two controlled orders by the driver at the 1500 price of order(), then a third order at
        // 900 made by activeOrderFrom alone.
        order("ORDER_IN_WORK", true);
        order("ORDER_DONE", true);
        activeOrderFrom(passenger, LAT, LNG, 900);
        phoneContactsForSafety("Mom", phoneOfUser(passenger));
        // Sign-in comes after every record is saved, and the screen is started only after this
        // method returns.
        signedIn(me, phoneOfUser(me), "PASSENGER_MODE");
    }

    private void order(String status, boolean controlled) {
        // activeOrderFrom sets the passenger, place and price; status, driver and control flag are
        // then set on top before saving.
        TaxiOrder order = activeOrderFrom(passenger, LAT, LNG, 1500);
        order.setStatus(status);
        order.setPerformerId(driver);
        order.setControlled(controlled);
        savedRestObject(order);
    }

    private void location(int userId, double lat) {
        UserLocation2 location = new UserLocation2();
        location.setUserId(userId);
        location.setLatitude(lat);
        location.setLongitude(LNG);
        // The location is stamped with the current time.
        location.setDate(new java.util.Date());
        savedRestObject(location);
    }

    /** The order list of tab 0 (active) or 1 (done) once it has the given number of rows. */
    private ListView orders(SafetyControlActivity screen, int tab, final int count) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which is
        // how tab 0 or 1 is found here.
        final ListView list = (ListView) screen.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.orderTabsViewPager + ":" + tab).getView().findViewById(R.id.controlledOrdersListView);
        waitFor(count + " orders", new Callable<Boolean>() {
            public Boolean call() {
                // The adapter is null until the first load answers. Because the count must match
                // exactly, a list with extra rows times out instead of passing.
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        return list;
    }

    private Dialog tap(ListView list, int position) {
        // A new row view is built for the click, and the position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // This is the most recently shown dialog, which is the one the click opened only if the
        // click opened any.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
