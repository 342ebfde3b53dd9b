/*
 * Drives the driver's map of nearby orders: pins of active orders, taking an order or offering a
 * price from a pin's dialog, the radius buttons, the back-twice exit, the passenger filter, camera
 * reports and location updates. Each test makes its own users and orders through AppTestCase
 * helpers and works near its own random point, so pins left by other tests do not match. Pins are
 * found by polling markerAt, and saved results by waitFor on REST rows, Parse queries or
 * preferences, since loads and saves finish after the taps that start them.
 */
package com.parse.mobitaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseObject;
import com.parse.mobitaxi.entity.CameraLocation;
import com.parse.mobitaxi.entity.DriverFilter;
import com.parse.mobitaxi.entity.DriverTariff2;
import com.parse.mobitaxi.entity.OrderBid;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.UserLocation2;
import com.parse.mobitaxi.service.GpsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NearbyOrdersActivityTest extends AppTestCase {

    /** A place of each test's own, near the phone. */
    private final double lat = LAT + (Math.random() - 0.5) * 0.04, lng = LNG + (Math.random() - 0.5) * 0.04;

    /**
     * Builds the intent that the driver's home routing gives in MAP_MODE and asserts that it names
     * this activity before starting it, so a change in that routing fails here rather than later
     * as a missing view.
     */
    private NearbyOrdersActivity startMap(int driverId) {
        Intent routed = driverHomeIntent(driverId, "MAP_MODE");
        assertEquals(NearbyOrdersActivity.class.getName(), routed.getComponent().getClassName());
        return start(routed, NearbyOrdersActivity.class);
    }

    private static GoogleMap map(NearbyOrdersActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Polls the map's markers until one lies within 1e-7 degrees of (lat, lng) on both axes and
     * has an icon equal to a descriptor made from the given resource; if several match, the last
     * one seen is returned. The one-element array lets the anonymous Callable hand the marker
     * back, since it can only capture final locals.
     */
    private Marker markerAt(final GoogleMap map, final double lat, final double lng, final int icon) {
        final Marker[] found = new Marker[1];
        waitFor("a marker at " + lat + "," + lng, new Callable<Boolean>() {
            public Boolean call() {
                for (Marker m : map.getMarkers()) {
                    if (Math.abs(m.getPosition().latitude - lat) < 1e-7 && Math.abs(m.getPosition().longitude - lng) < 1e-7
                            && m.getIcon().equals(BitmapDescriptorFactory.fromResource(icon))) found[0] = m;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Taps the pin of an order at (lat, lng) and answers the order dialog. */
    private AlertDialog orderDialog(NearbyOrdersActivity activity) {
        // onMarkerClick must return true, meaning the activity handled the tap itself; the dialog
        // it opened is then the latest alert dialog.
        assertTrue(activity.onMarkerClick(markerAt(map(activity), lat, lng, R.drawable.passenger_pin_small)));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The first order sits exactly at this test's point and the second 0.001 degrees north of it
     * (about 110 m), so each pin is told apart by its position alone.
     */
    @Test
    public void showsTheActiveOrdersAsPinsRefreshedTakesOnlyActiveOnesAndSavesTheDriversLocation() {
        final int driver = newUserId();
        activeOrderFrom(newUserId(), lat, lng, 900);
        NearbyOrdersActivity activity = startMap(driver);
        // The first service the map starts must be GpsService.
        assertEquals(GpsService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        markerAt(map(activity), lat, lng, R.drawable.passenger_pin_small);
        TaxiOrder later = activeOrderFrom(newUserId(), lat + 0.001, lng, 800);
        // its dialog is open when the order goes into work; a refresh of the pins would drop the pin itself
        activity.onMarkerClick(markerAt(map(activity), lat + 0.001, lng, R.drawable.passenger_pin_small));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // While that dialog is open, the order is moved to ORDER_IN_WORK on the server only. The
        // take button therefore has to check the current status and answer order_not_active
        // instead of taking the order.
        later.setStatus("ORDER_IN_WORK");
        savedRestObject(later);
        dialog.findViewById(R.id.takeOrderFromMapButton).performClick();
        waitForToast(R.string.order_not_active);

        // Uses the shared LAT, not this test's lat, and waits until the newest location row saved
        // for the driver has that latitude to within 1e-9.
        moveTo(LAT + 0.001, LNG);
        waitFor("the driver's saved location", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                List<UserLocation2> saved = restRows("location", "where o.userId = " + driver, UserLocation2[].class);
                return saved.size() > 0 && Math.abs(saved.get(saved.size() - 1).getLatitude() - (LAT + 0.001)) < 1e-9;
            }
        });
    }

    /**
     * The radius starts at 25 km: one decrease reports 24km, and one increase brings it back to 25
     * and disables the increase button, so 25 is the upper end.
     */
    @Test
    public void theRadiusButtonsTheDrawerBackTwiceAndTheListSwitch() {
        NearbyOrdersActivity activity = startMap(newUserId());
        activity.findViewById(R.id.decreaseRadiusButton).performClick();
        assertEquals(app.getString(R.string.orders_in_km) + " 24km", ShadowToast.getTextOfLatestToast());
        View increase = activity.findViewById(R.id.increaseRadiusButton);
        increase.performClick();
        assertEquals(25, prefs().getInt("RADIUS_KM", 0));
        assertFalse(increase.isEnabled());

        shadowOf((ListView) activity.findViewById(R.id.drawerListView)).performItemClick(2);
        assertEquals(DriverTariffActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The first back press only warns with a toast; the second, right after it, asks for a
        // rating instead of leaving.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.click_back_again), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertEquals(app.getString(R.string.rate_application), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Switching to the list stores LIST_MODE under ORDER_MODE, opens OrdersActivity and
        // finishes the map.
        activity.findViewById(R.id.changeToListButton).performClick();
        assertEquals(OrdersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("LIST_MODE", prefs().getString("ORDER_MODE", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theOrderDialogShowsMyPriceByMyTariffAndTakesTheOrder() throws Exception {
        int driver = newUserId();
        // The tariff is 100 per km and 200 for taking the order. With the 3.00 km that the dialog
        // shows, the expected own price is 200 + 3 × 100 = 500, shown next to the passenger's 900.
        DriverTariff2 tariff = new DriverTariff2();
        tariff.setUserId(driver);
        tariff.setKmAmount(100);
        tariff.setForTakeAmount(200);
        savedRestObject(tariff);
        driverProfileFilled();
        TaxiOrder order = activeOrderFrom(newUserId(), lat, lng, 900);
        NearbyOrdersActivity activity = startMap(driver);
        AlertDialog dialog = orderDialog(activity);
        // The address, time and distance texts follow from the order that activeOrderFrom saves.
        // The price line is waited for because the driver's own price is filled in later.
        assertEquals("From " + order.getUserId(), text(dialog.findViewById(R.id.orderAddressFromMain)));
        assertEquals(app.getString(R.string.today) + " 12:00", text(dialog.findViewById(R.id.orderTime)));
        assertEquals("3.00" + app.getString(R.string.kilometer), text(dialog.findViewById(R.id.orderDistance)));
        waitForText(dialog.findViewById(R.id.orderPrice), "900 (" + app.getString(R.string.my_price) + ": 500KZT)");

        // Taking the order moves on to DriverOrdersActivity2 and, on the server, puts the order in
        // work with this driver as performer.
        dialog.findViewById(R.id.takeOrderFromMapButton).performClick();
        assertEquals(DriverOrdersActivity2.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals("ORDER_IN_WORK", restOrder(order.getId()).getStatus());
        assertEquals(Integer.valueOf(driver), restOrder(order.getId()).getPerformerId());
    }

    /**
     * With BID_STEP 100 and an order priced 100 and paid with points, the dialog hides the take
     * button. In round 0 the offer starts at 100, a step down stays at 100 because it cannot reach
     * 0, and two steps up give 300. In round 1 it starts from the saved 300, goes down to 200 and
     * up to 400. The order still has exactly one bid, now 400, so a second offer replaces the
     * driver's bid rather than adding one.
     */
    @Test
    public void aPriceOfferIsSavedForTheOrderAndMovesInBidStepsAboveZero() {
        final int driver = newUserId();
        prefs().edit().putInt("BID_STEP", 100).commit();
        final TaxiOrder order = activeOrderFrom(newUserId(), lat, lng, 100);
        order.setPointsPay(true);
        savedRestObject(order);
        NearbyOrdersActivity activity = startMap(driver);
        for (int round = 0; round < 2; round++) {
            AlertDialog orderDialog = orderDialog(activity);
            assertEquals(View.GONE, orderDialog.findViewById(R.id.takeOrderFromMapButton).getVisibility());
            orderDialog.findViewById(R.id.offerPriceFromMapButton).performClick();
            Dialog priceDialog = ShadowDialog.getLatestDialog();
            View price = priceDialog.findViewById(R.id.priceOfferTextView);
            // The offer dialog fills its start price after looking up this driver's bid, so the
            // test waits before reading it.
            pauseFor(1500);
            assertEquals(round == 0 ? "100" : "300", text(price));
            priceDialog.findViewById(R.id.priceDownButton).performClick();
            assertEquals(round == 0 ? "100" : "200", text(price));
            priceDialog.findViewById(R.id.priceUpButton).performClick();
            priceDialog.findViewById(R.id.priceUpButton).performClick();
            priceDialog.findViewById(R.id.okButton).performClick();
            final int offered = round == 0 ? 300 : 400;
            waitFor("the bid " + offered, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    List<OrderBid> bids = restRows("orderbid", "where o.orderId = " + order.getId(), OrderBid[].class);
                    return bids.size() == 1 && bids.get(0).getUserId() == driver && bids.get(0).getPrice() == offered;
                }
            });
        }
    }

    /**
     * The map's own filter switch sets considerPrice, and the filter dialog then shows it checked;
     * the rating field starts empty. Saving writes both strings to preferences and one
     * DriverFilter row with public write access. Reset writes "0" and "0" and updates that same
     * row, so the row count stays 1.
     */
    @Test
    public void theFilterSavesRatingAndCancelsAndResetsThem() throws Exception {
        int driver = newUserId();
        // signed up on this phone; the filter he makes stays writable after a new install with no Parse session
        signedUpParseUser(driver, "+7702" + driver);
        NearbyOrdersActivity activity = startMap(driver);
        activity.findViewById(R.id.filterSwitch).performClick();
        assertTrue(prefs().getBoolean("considerPrice", false));

        activity.findViewById(R.id.filterUserButton).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        // Gives the dialog time to load any saved filter before its fields are read and typed
        // into.
        pauseFor(1000);
        assertEquals("", text(filter.findViewById(R.id.userFilterRatingEditText)));
        assertTrue(((Switch) filter.findViewById(R.id.filterSwitch)).isChecked());
        ((EditText) filter.findViewById(R.id.userFilterRatingEditText)).setText("4.5");
        ((EditText) filter.findViewById(R.id.userFilterCancelsEditText)).setText("2");
        filter.findViewById(R.id.filterSaveButton).performClick();
        waitForFilter("4.5", "2");
        DriverFilter saved = DriverFilter.getQuery().whereEqualTo("userId", driver).getFirst();
        assertEquals(4.5, saved.getMinRating(), 0);
        assertEquals(2, saved.getMaxCancel());
        assertTrue(saved.getACL().getPublicWriteAccess());

        activity.findViewById(R.id.filterUserButton).performClick();
        filter = ShadowDialog.getLatestDialog();
        assertEquals("4.5", text(filter.findViewById(R.id.userFilterRatingEditText)));
        filter.findViewById(R.id.filterResetButton).performClick();
        waitForFilter("0", "0");
        assertEquals(1, DriverFilter.getQuery().whereEqualTo("userId", driver).count());
        saved.fetch();
        assertEquals(0, saved.getMinRating(), 0);
        assertEquals(0, saved.getMaxCancel());
    }

    /**
     * The same driver saves twice with no Parse user on the phone. The second save must go through
     * as well, and the row found afterwards holds its values 3.0 and 2.
     */
    @Test
    public void aDriverWithNoParseSessionSavesHisFilterTwice() throws Exception {
        int driver = newUserId();
        // an existing account signed in on a new install: no Parse user on the phone
        NearbyOrdersActivity activity = startMap(driver);
        for (String[] values : new String[][] {{"4.5", "1"}, {"3.0", "2"}}) {
            activity.findViewById(R.id.filterUserButton).performClick();
            Dialog filter = ShadowDialog.getLatestDialog();
            pauseFor(1000);
            ((EditText) filter.findViewById(R.id.userFilterRatingEditText)).setText(values[0]);
            ((EditText) filter.findViewById(R.id.userFilterCancelsEditText)).setText(values[1]);
            filter.findViewById(R.id.filterSaveButton).performClick();
            waitForFilter(values[0], values[1]);
        }
        DriverFilter saved = DriverFilter.getQuery().whereEqualTo("userId", driver).getFirst();
        assertEquals(3.0, saved.getMinRating(), 0);
        assertEquals(2, saved.getMaxCancel());
    }

    /**
     * Compares the stored preference strings as text, so they must match what was typed exactly,
     * and be "0" after a reset.
     */
    private void waitForFilter(final String rating, final String cancels) {
        waitFor("the filter " + rating + ", " + cancels, new Callable<Boolean>() {
            public Boolean call() {
                return rating.equals(prefs().getString("userFilterRating", null)) && cancels.equals(prefs().getString("userFilterCancels", null));
            }
        });
    }

    /**
     * The two settings made here set CAMERA_LIFETIME and SAME_CAMERA_RADIUS for the test. Every
     * object created, together with the cameras the query finds, is collected in made and deleted
     * in the finally block.
     */
    @Test
    public void aCameraReportedNearAnOldOneReStampsItElseANewOneIsSavedAndAnAdminsLongPressAddsOne() throws Exception {
        int driver = newUserId();
        List<ParseObject> made = new ArrayList<ParseObject>(Arrays.asList(
                appSettingForTest("CAMERA_LIFETIME", "60"), appSettingForTest("SAME_CAMERA_RADIUS", "0.1")));
        try {
            CameraLocation old = new CameraLocation();
            old.setUserId(driver);
            // The old camera sits 0.0003 degrees north of the test's point (about 33 m) and was
            // detected 40 minutes ago, which under these settings shows the old-camera icon.
            old.setLatitude(lat + 0.0003);
            old.setLongitude(lng);
            old.setDetectedTime(new Date(System.currentTimeMillis() - 40 * 60 * 1000));
            old.save();
            made.add(old);
            NearbyOrdersActivity activity = startMap(driver);
            GoogleMap map = map(activity);
            markerAt(map, lat + 0.0003, lng, R.drawable.ic_camera_old);

            // A report from the test's point, close to the old camera, restamps that camera: the
            // toast says it already exists, and its pin turns to the current-camera icon at the
            // same place. idle() lets the location from moveTo reach the activity before the tap.
            moveTo(lat, lng);
            idle();
            activity.findViewById(R.id.cameraDetectedButton).performClick();
            waitForToast(R.string.camera_already_exists);
            markerAt(map, lat + 0.0003, lng, R.drawable.ic_camera);

            // 0.01 degrees north (about 1.1 km) is far enough that the report saves a new camera
            // there.
            moveTo(lat + 0.01, lng);
            idle();
            activity.findViewById(R.id.cameraDetectedButton).performClick();
            waitForToast(R.string.camera_installed);
            markerAt(map, lat + 0.01, lng, R.drawable.ic_camera);

            // For an admin, a long press on the map adds a camera at the map's camera target. The
            // touch goes down, the main looper runs past the long-press timeout plus 100 ms so
            // that the press counts as long, and the touch is lifted at the same point.
            prefs().edit().putString("USER_ROLE", "ROLE_ADMIN").commit();
            View surface = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
            float x = surface.getWidth() / 2f, y = surface.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
            surface.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            markerAt(map, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, R.drawable.ic_camera);
            List<CameraLocation> cameras = CameraLocation.getQuery().whereEqualTo("userId", driver).find();
            made.addAll(cameras);
            // Three rows for this driver: the restamped old camera, the newly reported one and the
            // long-press one.
            assertEquals(3, cameras.size());

            // The camera filter button turns cameras off, after which no marker may carry the
            // current-camera icon.
            activity.findViewById(R.id.cameraFilterButton).performClick();
            assertEquals(app.getString(R.string.cameras_off), ShadowToast.getTextOfLatestToast());
            for (Marker m : map.getMarkers()) {
                assertFalse(m.getIcon().equals(BitmapDescriptorFactory.fromResource(R.drawable.ic_camera)));
            }
        } finally {
            ParseObject.deleteAll(made);
        }
    }

    /**
     * Both orders are paid with points, so their dialogs offer a price, and the expected bids are
     * simply the order prices 500 and 700. The first order's bid is checked again after the second
     * offer, so offering on the second order must leave it at 500.
     */
    @Test
    public void anOkTappedBeforeTheBidLookupAnswersWaitsForItAndLeavesTheBidOfTheOrderOfferedBefore() {
        int driver = newUserId();
        TaxiOrder first = activeOrderFrom(newUserId(), lat, lng, 500), second = activeOrderFrom(newUserId(), lat + 0.001, lng, 700);
        first.setPointsPay(true);
        second.setPointsPay(true);
        savedRestObject(first);
        savedRestObject(second);
        NearbyOrdersActivity activity = startMap(driver);
        offer(activity, lat);
        waitForBid(first, driver, 500);
        offer(activity, lat + 0.001);
        waitForBid(second, driver, 700);
        waitForBid(first, driver, 500);
    }

    /** Opens the price offer of the pin at (pinLat, lng) and taps OK at once, before the bid lookup has answered, then once it has. */
    private void offer(NearbyOrdersActivity activity, double pinLat) {
        activity.onMarkerClick(markerAt(map(activity), pinLat, lng, R.drawable.passenger_pin_small));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.offerPriceFromMapButton).performClick();
        Dialog priceDialog = ShadowDialog.getLatestDialog();
        // Tapped at once, while the bid lookup may still be pending; the pause then lets the
        // lookup answer before the second tap.
        priceDialog.findViewById(R.id.okButton).performClick();
        pauseFor(1500);
        priceDialog.findViewById(R.id.okButton).performClick();
    }

    /**
     * From 25 km, 24 decreases reach 1 km, where the decrease button turns off; one increase turns
     * it on again.
     */
    @Test
    public void theRadiusGoesDownToOneKmAndUpAgain() {
        NearbyOrdersActivity activity = startMap(newUserId());
        View decrease = activity.findViewById(R.id.decreaseRadiusButton);
        for (int km = 25; km > 1; km--) decrease.performClick();
        assertEquals(1, prefs().getInt("RADIUS_KM", 0));
        assertFalse(decrease.isEnabled());
        activity.findViewById(R.id.increaseRadiusButton).performClick();
        assertTrue(decrease.isEnabled());
    }

    /**
     * The map is taken through setup and then pause, stop and destroy. listensForLocation must be
     * true while it runs and false afterwards, so the activity has to drop its location listener
     * when it goes away.
     */
    @Test
    public void leavingTheMapEndsItsLocationUpdates() {
        ActivityController<NearbyOrdersActivity> controller = Robolectric.buildActivity(NearbyOrdersActivity.class,
                driverHomeIntent(newUserId(), "MAP_MODE")).setup();
        assertTrue(listensForLocation(NearbyOrdersActivity.class));
        controller.pause().stop().destroy();
        assertFalse(listensForLocation(NearbyOrdersActivity.class));
    }
}
