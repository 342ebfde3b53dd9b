/*
 * Robolectric cases for the passenger's map of nearby drivers, started as for an active order.
 * startMap stores the order over REST, signs the passenger in and builds DriversNearbyMapActivity
 * through a kept controller. The helpers place drivers by saved locations north of the pickup,
 * change the order on the server and read markers from the map fragment. Time moves by idling the
 * main looper, which lets the screen pick up server changes such as a taken order, a moved driver
 * or a new price. JUnit makes a fresh instance for each case, so its ids and pickup point are its
 * own.
 */
package com.parse.mobitaxi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseException;
import com.parse.mobitaxi.entity.ParseUserProfile;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.TaxiStation;
import com.parse.mobitaxi.entity.UserLocation2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DriversNearbyMapActivityTest extends AppTestCase {

    /**
     * A new id for each case; driver ids follow it by small offsets, see driver.
     */
    private final int passengerId = newUserId();
    /** A pickup point of this test alone, so the drivers of other tests and runs are never nearby. */
    private final double lat = -80 + (passengerId % 1600) * 0.1;
    /**
     * Example: passengerId 3205 gives lat -80 + 5 × 0.1 = -79.5 and lng -170 + 2 × 0.1 = -169.8;
     * latitude stays within -80 to 79.9 and longitude within -170 to 169.9.
     */
    private final double lng = -170 + ((passengerId / 1600) % 3400) * 0.1;
    /**
     * Set by startMap with the id the server gave; cases edit it and send it back to change the
     * order under the running screen.
     */
    private TaxiOrder order;
    /**
     * Kept so a case can pause and resume the running screen.
     */
    private ActivityController<DriversNearbyMapActivity> controller;

    @Test
    public void showsThePickupAndTheNearbyDriversWithTheirStationIconAndFollowsThem() throws Exception {
        // 0.001 and 0.002 degrees are about 110 and 220 m north; the third driver, 0.5 degrees or
        // about 55 km away, stays off the map.
        int stationDriver = driver(1, 0.001);
        int driver = driver(2, 0.002);
        driver(3, 0.5);
        TaxiStation station = ParseApplication.gson.fromJson(restCall("taxi-station", "{\"name\":\"Taxopark\"}"), TaxiStation.class);
        // Linking the first driver to an unarchived station gives that driver the station's taxi
        // icon.
        restCall("taxi-station-driver", "{\"taxiStationId\":" + station.getId() + ",\"userId\":" + stationDriver + ",\"archived\":false}");

        DriversNearbyMapActivity activity = startMap("ORDER_ACTIVE", 500, null);
        final GoogleMap map = map(activity);
        // Three markers: the pickup pin and the two near drivers.
        waitFor("pickup and two drivers", new Callable<Boolean>() {
            public Boolean call() {
                return map.getMarkers().size() == 3;
            }
        });
        assertPin(map, lat, lng, R.drawable.from_pin_half);
        assertPin(map, lat + 0.001, lng, R.drawable.taxopark_taxi_small);
        assertPin(map, lat + 0.002, lng, R.drawable.taxi_pin_small);

        // The driver's newer location is stored; idling the looper for 10 seconds lets the screen
        // reload the drivers.
        location(driver, lat + 0.003);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the driver's new place", new Callable<Boolean>() {
            public Boolean call() {
                return pinAt(map, lat + 0.003, lng) != null && pinAt(map, lat + 0.002, lng) == null;
            }
        });
        // The count stays at 3, so the old marker is removed rather than left beside the new one.
        assertEquals(3, map.getMarkers().size());
    }

    @Test
    public void anOrderTakenMeanwhileOpensTheOrders() throws Exception {
        DriversNearbyMapActivity activity = startMap("ORDER_ACTIVE", 500, null);
        order.setStatus("ORDER_IN_WORK");
        // The status changes on the server only; the screen must find it by itself within the 5
        // seconds idled below.
        restCall("taxiorder", ParseApplication.gson.toJson(order));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(PassengerOrdersActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The screen opens the passenger's orders and finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelConfirmedCancelsTheOrderRefundsItsPointsAndOpensTheOrders() throws Exception {
        final ParseUserProfile account = new ParseUserProfile();
        account.setUserId(passengerId);
        // A debt of 4 matches the 4 points passed to startMap, so a full refund brings it to 0.
        account.setTotalDebt(4);
        account.save();
        DriversNearbyMapActivity activity = startMap("ORDER_ACTIVE", 500, 4);
        activity.findViewById(R.id.cancelOrderButton).performClick();
        // The positive button of the confirm dialog carries out the cancel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(PassengerOrdersActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(app.getString(R.string.order_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals("ORDER_CANCELLED", reloaded().getStatus());
        // The refund lands after the cancel, so the debt is polled from the server until it
        // reaches 0.
        waitFor("refund", new Callable<Boolean>() {
            public Boolean call() throws ParseException {
                account.fetch();
                return account.getTotalDebt() == 0;
            }
        });
    }

    @Test
    public void afterAPauseAnOrderTakenMeanwhileStillOpensTheOrders() throws Exception {
        DriversNearbyMapActivity activity = startMap("ORDER_ACTIVE", 500, null);
        // After a pause and resume the screen must still watch the order on the server.
        controller.pause().resume();
        order.setStatus("ORDER_IN_WORK");
        restCall("taxiorder", ParseApplication.gson.toJson(order));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(PassengerOrdersActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void aCancelWhoseSaveFailsKeepsTheDebt() throws Exception {
        final ParseUserProfile account = new ParseUserProfile();
        account.setUserId(passengerId);
        account.setTotalDebt(4);
        account.save();
        DriversNearbyMapActivity activity = startMap("ORDER_ACTIVE", 500, 4);
        // From here saves of the order fail, so the confirmed cancel cannot be stored.
        orderSavesFail();
        activity.findViewById(R.id.cancelOrderButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForFailedSave();
        account.fetch();
        // With the cancel not stored, neither the refund nor the status change happens.
        assertEquals(4, account.getTotalDebt());
        assertEquals("ORDER_ACTIVE", reloaded().getStatus());
    }

    @Test
    public void theRadiusButtonsShowTheDriversWithinTheRadius() throws Exception {
        driver(1, 0.001);
        // 0.03 degrees is about 3.3 km north, inside the starting radius.
        driver(2, 0.03);
        DriversNearbyMapActivity activity = startMap("ORDER_ACTIVE", 500, null);
        final GoogleMap map = map(activity);
        waitFor("pickup and two drivers", new Callable<Boolean>() {
            public Boolean call() {
                return map.getMarkers().size() == 3;
            }
        });
        // 25 km down to 3: the second driver, 3.3 km away, leaves the map
        for (int i = 0; i < 22; i++) {
            // The button's handler is called directly with a new view; each call lowers the radius
            // by one kilometre.
            activity.decreaseRadiusButtonClick(new android.view.View(activity));
        }
        waitFor("the near driver only", new Callable<Boolean>() {
            public Boolean call() {
                return map.getMarkers().size() == 2 && pinAt(map, lat + 0.001, lng) != null;
            }
        });
    }

    @Test
    public void raisesThePriceBy50FromTheSavedPriceOnlyWhileActive() throws Exception {
        DriversNearbyMapActivity activity = startMap("ORDER_ACTIVE", 500, null);
        final Button raise = (Button) activity.findViewById(R.id.increasePriceButton);
        // The label starts from the price extra, 500, with the step of 50.
        assertEquals(app.getString(R.string.price) + ": 500 +50", raise.getText().toString());
        order.setPrice(700);
        // The server price becomes 700 while the screen still shows 500; the raise must start from
        // the stored 700, giving 750.
        restCall("taxiorder", ParseApplication.gson.toJson(order));
        raise.performClick();
        waitFor("raised price", new Callable<Boolean>() {
            public Boolean call() {
                return raise.getText().toString().equals(app.getString(R.string.price) + ": 750 +50");
            }
        });
        assertEquals(Integer.valueOf(750), reloaded().getPrice());

        order = reloaded();
        // Once the order is in work on the server, the next tap raises nothing: the button turns
        // off, its label and a toast say the order is taken, and the price stays 750.
        order.setStatus("ORDER_IN_WORK");
        restCall("taxiorder", ParseApplication.gson.toJson(order));
        raise.performClick();
        waitFor("button off", new Callable<Boolean>() {
            public Boolean call() {
                return !raise.isEnabled();
            }
        });
        assertEquals(app.getString(R.string.orders_in_work), raise.getText().toString());
        assertEquals(app.getString(R.string.order_accepted_already), ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(750), reloaded().getPrice());
    }

    @Test
    public void carOptionsDialogCountsTheNearbyDriversWithTheOptionsAndSavesThemOnTheOrder() throws Exception {
        // The first driver has free wifi and the second non-smoking; the third has no options row.
        carOptions(driver(1, 0.001), true, false);
        carOptions(driver(2, 0.002), false, true);
        driver(3, 0.003);
        DriversNearbyMapActivity activity = startMap("ORDER_ACTIVE", 500, null);
        order.setFreeWifi(true);
        // The order asks for wifi, and the dialog reads this when it opens.
        savedRestObject(order);
        final GoogleMap map = map(activity);
        waitFor("three drivers", new Callable<Boolean>() {
            public Boolean call() {
                // Four markers: the pickup and the three drivers, all within the radius.
                return map.getMarkers().size() == 4;
            }
        });
        activity.findViewById(R.id.changeCarOptionsButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        final TextView count = (TextView) dialog.findViewById(R.id.totalAvailableCarsCountTextView);
        final String label = app.getString(R.string.total_available_cars) + ": ";
        // both of the dialog's lookups have answered: the order's wifi is ticked and the drivers with it counted
        waitFor("count of drivers with the order's options", new Callable<Boolean>() {
            public Boolean call() {
                return count.getText().toString().equals(label + 1);
            }
        });
        ((CheckBox) dialog.findViewById(R.id.carNonSmokingCheckBox)).setChecked(true);
        // No driver has both wifi and non-smoking; the count changes as soon as the box is ticked,
        // with no wait.
        assertEquals(label + 0, count.getText().toString());
        dialog.findViewById(R.id.saveCarOptionsButton).performClick();
        assertFalse(dialog.isShowing());
        waitFor("car_options_saved", new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.car_options_saved).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        TaxiOrder saved = reloaded();
        // The saved order keeps wifi, gains non-smoking and still has no air conditioner.
        assertTrue(saved.hasFreeWifi() && saved.isNonSmoking() && !saved.hasAirConditioner());
    }

    /** Started as PassengerOrdersFragment starts it for the user's active order. */
    private DriversNearbyMapActivity startMap(String status, int price, Integer points) throws IOException {
        // All five car options start false, so the options dialog sees only what a case sets.
        order = new TaxiOrder();
        order.setUserId(passengerId);
        order.setStatus(status);
        order.setDate(new Date());
        order.setPrice(price);
        order.setPoints(points);
        order.setFromLatitude(lat);
        order.setFromLongitude(lng);
        order.setFreeWifi(false);
        order.setNonSmoking(false);
        order.setChildrenSeat(false);
        order.setAirConditioner(false);
        order.setAllBeltsWork(false);
        // The server's answer replaces the local order and brings its id for the intent and for
        // reloaded.
        order = ParseApplication.gson.fromJson(restCall("taxiorder", ParseApplication.gson.toJson(order)), TaxiOrder.class);
        signedIn(passengerId, "+7701" + passengerId, "PASSENGER_MODE");
        Intent intent = new Intent(app, DriversNearbyMapActivity.class);
        intent.putExtra("latitude", lat);
        intent.putExtra("longitude", lng);
        intent.putExtra("price", price);
        intent.putExtra("orderId", order.getId());
        // The price extra is what the raise button shows first; orderId ties the screen to the
        // stored order.
        intent.putExtra("flag", true);
        // setup takes the screen through create, start, resume and making it visible; idle then
        // runs what was posted meanwhile.
        controller = Robolectric.buildActivity(DriversNearbyMapActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private TaxiOrder reloaded() throws IOException {
        // Reads the order back over REST by its id, so cases see the server's state rather than
        // the local copy.
        return ParseApplication.gson.fromJson(restCall("taxiorder/get/" + order.getId(), null), TaxiOrder.class);
    }

    /** A driver (a profile naming a car) whose saved location is north of the pickup by the given degrees. */
    private int driver(int n, double north) throws IOException {
        // Ids follow passengerId by n, so a case's drivers never take its passenger's id.
        int id = passengerId + n;
        restCall("user", "{\"userId\":" + id + ",\"carModel\":\"Camry\",\"carBrand\":\"Toyota\"}");
        location(id, lat + north);
        return id;
    }

    /**
     * The location keeps the pickup's longitude and the current time, so only latitude sets the
     * distance.
     */
    private void location(int userId, double latitude) throws IOException {
        UserLocation2 location = new UserLocation2();
        location.setUserId(userId);
        location.setLatitude(latitude);
        location.setLongitude(lng);
        location.setDate(new Date());
        restCall("location", ParseApplication.gson.toJson(location));
    }

    /** The options as CarOptionsActivity saves them. */
    private void carOptions(int userId, boolean freeWifi, boolean nonSmoking) throws IOException {
        restCall("caroption", "{\"userId\":" + userId + ",\"freeWifi\":" + freeWifi + ",\"nonSmoking\":" + nonSmoking
                + ",\"airConditioner\":false,\"allBeltsWork\":false,\"childrenSeat\":false}");
    }

    private static GoogleMap map(DriversNearbyMapActivity activity) {
        // getMap on the support fragment gives the map whose markers the cases inspect.
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static Marker pinAt(GoogleMap map, double latitude, double longitude) {
        for (Marker marker : map.getMarkers()) {
            // 1e-7 degrees is about a centimetre, so the marker must sit at the given point; the
            // first one there is returned, or null.
            if (Math.abs(marker.getPosition().latitude - latitude) < 1e-7 && Math.abs(marker.getPosition().longitude - longitude) < 1e-7) {
                return marker;
            }
        }
        return null;
    }

    private static void assertPin(GoogleMap map, double latitude, double longitude, int icon) {
        Marker marker = pinAt(map, latitude, longitude);
        assertTrue("a pin at " + latitude + "," + longitude, marker != null);
        // The icon is compared with a descriptor made from the same drawable resource.
        assertEquals(BitmapDescriptorFactory.fromResource(icon), marker.getIcon());
    }
}
