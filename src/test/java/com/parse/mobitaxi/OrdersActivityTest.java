/*
 * Drives the driver's order list screen. Each test places orders near its own random point, opens
 * the list for a driver there, and checks what the rows, row dialogs and buttons show, start or
 * save. Orders are written to the REST store and read back from it to see what a tap changed,
 * while filters and app settings go through Parse objects. Dialogs are reached as the latest
 * dialog Robolectric recorded, so each tap has to follow the opening of the dialog it targets.
 * Waits and pauses cover the screen's background lookups, which answer later than the tap that
 * started them.
 */
package com.parse.mobitaxi;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.mobitaxi.entity.DriverFilter;
import com.parse.mobitaxi.entity.OrderBid;
import com.parse.mobitaxi.entity.TaxiOrder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrdersActivityTest extends AppTestCase {

    /** A place of each test's own, far from the other tests' orders. */
    private final double lat = 10 + Math.random() * 40, lng = 10 + Math.random() * 40;

    @Test
    public void listsTheOrdersWithTheirCountAndTheRowDialogShowsTheMapThePassengerAndTakesTheOrder() throws Exception {
        int driver = newUserId();
        driverProfileFilled();
        // The plain order sits 0.1 degrees of latitude away from the driver, while the station
        // order sits on his point.
        TaxiOrder order = activeOrderFrom(newUserId(), lat + 0.1, lng, 900);
        TaxiOrder stationOrder = activeOrderFrom(newUserId(), lat, lng, 800);
        stationOrder.setTaxiStationId(5L);
        savedRestObject(stationOrder);
        // The list must hold exactly these two orders. The row assertions below put the plain
        // order at row 1, which leaves row 0 for the station order.
        ListView list = driverOrderList(driver, lat, lng, 2);
        OrdersActivity activity = (OrdersActivity) list.getContext();
        assertEquals("(2)", text(activity.findViewById(R.id.ordersCountTextView)));
        assertEquals("From " + order.getUserId(), text(list.getAdapter().getView(1, null, list).findViewById(R.id.orderAddressFromMain)));
        // A station order's row dialog hides the passenger info button.
        assertEquals(View.GONE, tapListRow(list, 0).findViewById(R.id.orderPassengerInfoButton).getVisibility());

        tapListRow(list, 1).findViewById(R.id.orderShowMapButton).performClick();
        // getNextStartedActivity takes the oldest intent not yet read, so each button is checked
        // straight after its own click.
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(order.getId(), map.getIntExtra("orderId", 0));
        assertEquals("ALL_ORDERS", map.getStringExtra("activity"));

        tapListRow(list, 1).findViewById(R.id.orderPassengerInfoButton).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(PassengerProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The passenger id travels as an int extra, hence the cast of the order's user id.
        assertEquals((int) order.getUserId(), profile.getIntExtra("userId", 0));
        assertEquals("HIDE_PHONE_NUMBER", profile.getStringExtra("phoneNumberVisibility"));

        tapListRow(list, 1).findViewById(R.id.orderTakeButton).performClick();
        // Taking the order sends the driver on to his own orders screen and writes him as
        // performer in the REST store.
        assertEquals(DriverOrdersActivity2.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(Integer.valueOf(driver), restOrder(order.getId()).getPerformerId());
    }

    @Test
    public void anOrderAnotherDriverTookAfterTheListShowedItStaysHis() throws Exception {
        // other is only a second id, distinct from the driver's.
        int driver = newUserId(), other = driver + 1;
        driverProfileFilled();
        TaxiOrder order = activeOrderFrom(newUserId(), lat, lng, 900);
        // The dialog opens while the order is still active, and the order is then changed without
        // the screen knowing.
        Dialog rowDialog = tapListRow(driverOrderList(driver, lat, lng, 1), 0);
        order.setStatus("ORDER_IN_WORK");
        order.setPerformerId(other);
        savedRestObject(order);

        // The take button on the stale dialog must be refused: the toast appears, and the REST row
        // keeps the other driver and the in-work status.
        rowDialog.findViewById(R.id.orderTakeButton).performClick();
        waitForToast(R.string.order_not_active);
        assertEquals(Integer.valueOf(other), restOrder(order.getId()).getPerformerId());
        assertEquals("ORDER_IN_WORK", restOrder(order.getId()).getStatus());
    }

    @Test
    public void aPriceOfferUsesTheStepTypedInAndKeepsIt() {
        final int driver = newUserId();
        final TaxiOrder order = activeOrderFrom(newUserId(), lat, lng, 900);
        // A points-paid order can only be bid on, so its dialog hides the take button.
        order.setPointsPay(true);
        savedRestObject(order);
        ListView list = driverOrderList(driver, lat, lng, 1);
        Dialog rowDialog = tapListRow(list, 0);
        assertEquals(View.GONE, rowDialog.findViewById(R.id.orderTakeButton).getVisibility());
        rowDialog.findViewById(R.id.orderOfferPriceButton).performClick();
        Dialog priceDialog = ShadowDialog.getLatestDialog();
        EditText step = (EditText) priceDialog.findViewById(R.id.driverBidStepEditText);
        // The step field starts at 50. The typed 30 is then used instead, so one tap up turns 900
        // into 930.
        assertEquals("50", text(step));
        step.setText("30");
        priceDialog.findViewById(R.id.priceUpButton).performClick();
        assertEquals("930", text(priceDialog.findViewById(R.id.priceOfferTextView)));
        // The pause lets the dialog's bid lookup answer before OK is tapped.
        pauseFor(1500);
        priceDialog.findViewById(R.id.okButton).performClick();
        // The typed step is kept in preferences under BID_STEP.
        assertEquals(30, prefs().getInt("BID_STEP", 0));
        waitFor("the bid", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Exactly one bid row must exist for this order, by this driver, at the raised
                // price.
                List<OrderBid> bids = restRows("orderbid", "where o.orderId = " + order.getId(), OrderBid[].class);
                return bids.size() == 1 && bids.get(0).getUserId() == driver && bids.get(0).getPrice() == 930;
            }
        });
    }

    @Test
    public void withoutOrdersItShowsTheEmptyListTextAndSwitchesToTheMap() throws Exception {
        // The setting exists for this test only and is deleted in finally, so the other tests keep
        // the default empty text.
        ParseObject empty = appSettingForTest("EMPTY_ORDER_LIST_EN", "No orders near you yet");
        try {
            OrdersActivity activity = (OrdersActivity) driverOrderList(newUserId(), lat, lng, 0).getContext();
            waitForText(activity.findViewById(R.id.emptyListTextView), "No orders near you yet");
            assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyListTextView).getVisibility());
            // With no rows, the count view is hidden and the empty text is shown.
            assertEquals(View.GONE, activity.findViewById(R.id.ordersCountTextView).getVisibility());

            // Switching to the map starts the nearby orders map at the driver's latitude, stores
            // MAP_MODE under ORDER_MODE and finishes the list screen.
            activity.findViewById(R.id.changeToMapButton).performClick();
            Intent map = shadowOf(activity).getNextStartedActivity();
            assertEquals(NearbyOrdersActivity.class.getName(), map.getComponent().getClassName());
            assertEquals(lat, map.getDoubleExtra("latitude", 0), 1e-9);
            assertEquals("MAP_MODE", prefs().getString("ORDER_MODE", null));
            assertTrue(activity.isFinishing());
        } finally {
            ParseObject.deleteAll(Arrays.asList(empty));
        }
    }

    /** Opens the price offer of the order's row and taps OK at once, before the bid lookup has answered, then once it has. */
    private void offer(ListView list, TaxiOrder order) {
        // The order's row is found by the id in its hidden text view, because both orders of the
        // test sit at the same point.
        int row = 0;
        while (!text(list.getAdapter().getView(row, null, list).findViewById(R.id.orderIdHiddenTextView)).equals(String.valueOf(order.getId()))) row++;
        tapListRow(list, row).findViewById(R.id.orderOfferPriceButton).performClick();
        Dialog priceDialog = ShadowDialog.getLatestDialog();
        // The first OK lands before the lookup can have answered. The second comes after the
        // pause, on the same dialog.
        priceDialog.findViewById(R.id.okButton).performClick();
        pauseFor(1500);
        priceDialog.findViewById(R.id.okButton).performClick();
    }

    @Test
    public void anOkTappedBeforeTheBidLookupAnswersWaitsForItAndLeavesTheBidOfTheOrderOfferedBefore() throws Exception {
        // Both orders are points-paid, so their dialogs offer a price. With no step tapped, each
        // bid is expected at the order's own price: 900 and 800.
        int driver = newUserId();
        TaxiOrder first = activeOrderFrom(newUserId(), lat, lng, 900), second = activeOrderFrom(newUserId(), lat, lng, 800);
        first.setPointsPay(true);
        second.setPointsPay(true);
        savedRestObject(first);
        savedRestObject(second);
        ListView list = driverOrderList(driver, lat, lng, 2);
        offer(list, first);
        waitForBid(first, driver, 900);
        offer(list, second);
        waitForBid(second, driver, 800);
        // The first order's bid is checked again after the second offer, so offering on one order
        // must not change the bid left on the other.
        waitForBid(first, driver, 900);
    }

    @Test
    public void aSignedInDriversFirstFilterIsWritableByAllAndHeResetsIt() throws Exception {
        int driver = newUserId();
        // This driver has a Parse user signed up on the phone, unlike the driver of the next test.
        signedUpParseUser(driver, "+7702" + driver);
        OrdersActivity activity = (OrdersActivity) driverOrderList(driver, lat, lng, 0).getContext();
        saveFilter(activity, "4.5");
        DriverFilter saved = DriverFilter.getQuery().whereEqualTo("userId", driver).getFirst();
        // so that he can change it after a new install, where he signs in with no Parse session
        assertTrue(saved.getACL().getPublicWriteAccess());

        activity.findViewById(R.id.filterUserButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.filterResetButton).performClick();
        // Reset writes "0" to the preferences and a minimum rating of zero to the saved filter.
        waitForFilter("0");
        saved.fetch();
        assertEquals(0, saved.getMinRating(), 0);
    }

    @Test
    public void aDriverWithNoParseSessionSavesHisFilterTwice() throws Exception {
        int driver = newUserId();
        // an existing account signed in on a new install: no Parse user on the phone
        OrdersActivity activity = (OrdersActivity) driverOrderList(driver, lat, lng, 0).getContext();
        // The second save must update the filter, so the row the query finds reads 3.0.
        saveFilter(activity, "4.5");
        saveFilter(activity, "3.0");
        assertEquals(3.0, DriverFilter.getQuery().whereEqualTo("userId", driver).getFirst().getMinRating(), 0);
    }

    private void saveFilter(OrdersActivity activity, String rating) {
        activity.findViewById(R.id.filterUserButton).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        // The freshly opened dialog is given a second before the rating is typed.
        pauseFor(1000);
        ((EditText) filter.findViewById(R.id.userFilterRatingEditText)).setText(rating);
        filter.findViewById(R.id.filterSaveButton).performClick();
        // The save counts as done once the preferences hold the same text.
        waitForFilter(rating);
    }

    private void waitForFilter(final String rating) {
        waitFor("the filter " + rating, new Callable<Boolean>() {
            public Boolean call() {
                // The comparison is on text, so "3.0" has to be stored just as typed.
                return rating.equals(prefs().getString("userFilterRating", null));
            }
        });
    }

    @Test
    public void leavingTheListEndsItsLocationUpdates() {
        ActivityController<OrdersActivity> controller = Robolectric.buildActivity(OrdersActivity.class,
                driverHomeIntent(newUserId(), "LIST_MODE")).setup();
        // setup runs create, start and resume, after which the screen must be listening for
        // location.
        assertTrue(listensForLocation(OrdersActivity.class));
        // Going through pause, stop and destroy must leave no location listener behind.
        controller.pause().stop().destroy();
        assertFalse(listensForLocation(OrdersActivity.class));
    }
}
