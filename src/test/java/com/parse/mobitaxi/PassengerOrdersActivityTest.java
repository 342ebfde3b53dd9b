/*
 * Drives the passenger's orders screen, whose fragments each show one tab chosen by a "type"
 * argument: ORDER_ACTIVE for current orders and ORDER_DONE for archived and finished ones. Each
 * test writes its orders, bids, profiles and debts straight to the REST store or to Parse, starts
 * the screen signed in as the passenger, and waits until a tab's list reaches an exact row count.
 * It then taps rows, dialog buttons and confirmations. Outcomes are checked by reading the order
 * back over REST, polling Parse rows such as debts and ratings, or reading the intent the screen
 * started.
 */
package com.parse.mobitaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.mobitaxi.entity.ParseUserProfile;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.UserCarRating;
import com.parse.mobitaxi.entity.UserProfile;
import com.parse.mobitaxi.entity.UserRating;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PassengerOrdersActivityTest extends AppTestCase {

    /**
     * JUnit makes a new instance for every test, so each test gets a fresh passenger, with the
     * driver id right after it.
     */
    private final int passengerId = newUserId();
    private final int driverId = passengerId + 1;

    @Test
    public void activeTabArchivesOrdersOlderThan30MinutesAndCountsPriceOffers() throws Exception {
        // Orders placed 1, 31 and 29 minutes ago. Only the 31-minute one is past the 30-minute
        // limit the test name states.
        TaxiOrder withOffers = order("ORDER_ACTIVE", 1, 500, null, null);
        TaxiOrder stale = order("ORDER_ACTIVE", 31, 600, null, null);
        order("ORDER_ACTIVE", 29, 700, null, null);
        bid(withOffers, 450);
        bid(withOffers, 480);

        PassengerOrdersActivity activity = startOrders();
        // Two rows remain, and the newest order (1 minute old, at 500) comes first.
        ListView list = loadedList(activity, "ORDER_ACTIVE", 2);
        assertEquals("500", rowText(list, 0, R.id.myOrderPriceHiddenTextView));
        // The status text is filled once the offers lookup answers, so it is polled.
        final TextView status = (TextView) list.getChildAt(0).findViewById(R.id.myOrderStatus);
        waitFor("offer count", new Callable<Boolean>() {
            public Boolean call() {
                return status.getText().toString().equals(app.getString(R.string.driver_offers_count) + ": 2");
            }
        });
        waitForStatus(stale, "ORDER_ARCHIVED");
        // The history tab is refreshed by hand to pick up the order archived in the meantime.
        fragment(activity, "ORDER_DONE").onRefresh();
        ListView history = loadedList(activity, "ORDER_DONE", 1);
        // The history row reads 30 minutes, although the order was placed 31 minutes ago.
        assertEquals(app.getString(R.string.ORDER_ARCHIVED) + " 30 " + app.getString(R.string.minute_in_short),
                ((TextView) history.getChildAt(0).findViewById(R.id.myOrderStatus)).getText().toString());
    }

    @Test
    public void emptyTextUntilPullToRefreshFindsAnOrder() throws Exception {
        PassengerOrdersActivity activity = startOrders();
        // The empty text view is kept so that its visibility can be checked again after the
        // refresh.
        final View empty = fragment(activity, "ORDER_ACTIVE").getView().findViewById(R.id.emptyListTextView);
        waitFor("empty text", new Callable<Boolean>() {
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        order("ORDER_ACTIVE", 0, 500, null, null);
        // onRefresh is the pull-to-refresh callback, called here directly.
        fragment(activity, "ORDER_ACTIVE").onRefresh();
        loadedList(activity, "ORDER_ACTIVE", 1);
        assertEquals(View.GONE, empty.getVisibility());
        // The refresh spinner must be stopped once loading has ended.
        assertTrue(!((SwipeRefreshLayout) fragment(activity, "ORDER_ACTIVE").getView().findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void activeOrderDialogRaisesThePriceBy50() throws Exception {
        TaxiOrder order = order("ORDER_ACTIVE", 0, 500, null, null);
        PassengerOrdersActivity activity = startOrders();
        Dialog dialog = clickRow(loadedList(activity, "ORDER_ACTIVE", 1));
        final Button raise = (Button) dialog.findViewById(R.id.increaseOrderPriceButton);
        // Before the first raise the button text is upper-case, and afterwards the poll expects it
        // in normal case.
        assertEquals((app.getString(R.string.price) + ": 500 +50").toUpperCase(), raise.getText().toString());
        raise.performClick();
        waitFor("raised price", new Callable<Boolean>() {
            public Boolean call() {
                return raise.getText().toString().equals(app.getString(R.string.price) + ": 550 +50");
            }
        });
        // A raise adds 50, so 500 becomes 550 in the REST store, and a toast states the new price.
        assertEquals(Integer.valueOf(550), reloaded(order).getPrice());
        assertEquals(app.getString(R.string.current_order_price) + " 550", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activeOrderDialogOpensPriceOffersAndNearbyDrivers() throws Exception {
        TaxiOrder order = order("ORDER_ACTIVE", 0, 500, null, null);
        bid(order, 430);
        PassengerOrdersActivity activity = startOrders();
        ListView list = loadedList(activity, "ORDER_ACTIVE", 1);
        Dialog dialog = clickRow(list);
        final Button offers = (Button) dialog.findViewById(R.id.orderPriceOffersButton);
        // The offers button becomes visible only after the order's bids have been fetched.
        waitFor("offers button", new Callable<Boolean>() {
            public Boolean call() {
                return offers.getVisibility() == View.VISIBLE;
            }
        });
        offers.performClick();
        Intent bids = nextStarted(activity);
        assertEquals(OrderBidsActivity.class.getName(), bids.getComponent().getClassName());
        assertEquals(order.getId(), bids.getIntExtra("orderId", 0));
        // The bids travel to the next screen as a JSON string extra.
        assertTrue(bids.getStringExtra("bidList").contains("\"price\":430"));

        clickRow(list).findViewById(R.id.myOrderNearbyDriversButton).performClick();
        Intent nearby = nextStarted(activity);
        assertEquals(DriversNearbyMapActivity.class.getName(), nearby.getComponent().getClassName());
        assertEquals(order.getId(), nearby.getIntExtra("orderId", 0));
        assertEquals(500, nearby.getIntExtra("price", 0));
        assertEquals(LAT, nearby.getDoubleExtra("latitude", 0), 1e-9);
        // Opening the nearby drivers map also finishes the orders screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingAnActiveOrderRefundsItsPoints() throws Exception {
        // The passenger owes 10 points, and the order carries 3 of them.
        final ParseUserProfile account = debt(passengerId, 10);
        TaxiOrder order = order("ORDER_ACTIVE", 0, 500, null, 3);
        PassengerOrdersActivity activity = startOrders();
        clickRow(loadedList(activity, "ORDER_ACTIVE", 1)).findViewById(R.id.orderActiveCancelButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.really_cancel_order), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("order_cancelled", new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.order_cancelled).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        waitForStatus(order, "ORDER_CANCELLED");
        waitFor("refund", new Callable<Boolean>() {
            public Boolean call() throws ParseException {
                account.fetch();
                // The refund takes the order's 3 points off the debt: 10 − 3 = 7.
                return account.getTotalDebt() == 7;
            }
        });
    }

    @Test
    public void anActiveOrderWhoseCancelFailsKeepsItsPointsAndIsNotToldCancelled() throws Exception {
        final ParseUserProfile account = debt(passengerId, 10);
        TaxiOrder order = order("ORDER_ACTIVE", 0, 500, null, 3);
        PassengerOrdersActivity activity = startOrders();
        Dialog dialog = clickRow(loadedList(activity, "ORDER_ACTIVE", 1));
        // Order saves are made to fail only after the dialog is open, so loading the list still
        // works.
        orderSavesFail();
        dialog.findViewById(R.id.orderActiveCancelButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForFailedSave();
        account.fetch();
        // A failed cancel leaves the debt at 10, shows no cancelled toast and keeps the order
        // active.
        assertEquals(10, account.getTotalDebt());
        assertTrue(!app.getString(R.string.order_cancelled).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ORDER_ACTIVE", reloaded(order).getStatus());
    }

    @Test
    public void theOrderDialogKeepsToItsOrderWhenAnotherRowLoadsOffersOrARefreshMovesTheRows() throws Exception {
        // tapped is newer than other, so it is row 0, and clickRow opens its dialog.
        TaxiOrder tapped = order("ORDER_ACTIVE", 1, 500, null, null);
        TaxiOrder other = order("ORDER_ACTIVE", 2, 600, null, null);
        bid(tapped, 430);
        bid(other, 590);
        PassengerOrdersActivity activity = startOrders();
        ListView list = loadedList(activity, "ORDER_ACTIVE", 2);
        Dialog dialog = clickRow(list);
        final Button offers = (Button) dialog.findViewById(R.id.orderPriceOffersButton);
        waitFor("offers button", new Callable<Boolean>() {
            public Boolean call() {
                return offers.getVisibility() == View.VISIBLE;
            }
        });
        // the other row draws again and loads its own offers
        list.getAdapter().getView(1, null, list);
        // The pause gives the other row's offer lookup time to answer.
        pauseFor(1500);
        // a newer order comes first after a refresh
        TaxiOrder newer = order("ORDER_ACTIVE", 0, 700, null, null);
        fragment(activity, "ORDER_ACTIVE").onRefresh();
        // Now there are three rows, and the 700 order sits at row 0, where the tapped order used
        // to be.
        loadedList(activity, "ORDER_ACTIVE", 3);
        final Button raise = (Button) dialog.findViewById(R.id.increaseOrderPriceButton);
        // The dialog must still act on the tapped order: its price goes from 500 to 550 while the
        // newer order stays at 700.
        raise.performClick();
        waitFor("raised price", new Callable<Boolean>() {
            public Boolean call() {
                return raise.getText().toString().equals(app.getString(R.string.price) + ": 550 +50");
            }
        });
        assertEquals(Integer.valueOf(700), reloaded(newer).getPrice());
        offers.performClick();
        String bids = nextStarted(activity).getStringExtra("bidList");
        // The offers shown are the tapped order's 430, not the other row's 590.
        assertTrue(bids, bids.contains("\"price\":430") && !bids.contains("\"price\":590"));
    }

    @Test
    public void closingTheScreenStopsTheRefreshAndTheRowsLateLookupsDoNotCrash() throws Exception {
        // One order in work and one active order with a bid, so the rows run both the driver
        // lookup and the offers lookup.
        driver();
        order("ORDER_IN_WORK", 10, 800, driverId, null);
        bid(order("ORDER_ACTIVE", 0, 500, null, null), 450);
        signedIn(passengerId, "+7701" + passengerId, "PASSENGER_MODE");
        // Built through a controller so that the screen can be taken down step by step.
        ActivityController<PassengerOrdersActivity> controller = Robolectric.buildActivity(PassengerOrdersActivity.class).setup();
        loadedList(controller.get(), "ORDER_ACTIVE", 2);
        // While the screen is up, a queued main-looper message refers to the fragment class.
        assertTrue(mainLooperHolds("PassengerOrdersFragment"));
        controller.pause().stop().destroy();
        // Two seconds after destroy, no such message may remain. Late row lookups must also finish
        // without throwing.
        pauseFor(2000);
        assertTrue(!mainLooperHolds("PassengerOrdersFragment"));
    }

    @Test
    public void orderInWorkDialogShowsTheDriverOnTheMapInfoAndCall() throws Exception {
        driver();
        // Ten minutes in work is too early for the done button.
        order("ORDER_IN_WORK", 10, 800, driverId, null);
        PassengerOrdersActivity activity = startOrders();
        ListView list = loadedList(activity, "ORDER_ACTIVE", 1);
        final TextView status = (TextView) list.getChildAt(0).findViewById(R.id.myOrderStatus);
        waitFor("driver's car in the row", new Callable<Boolean>() {
            public Boolean call() {
                // The row shows model, brand, colour in brackets and plate number, as written by
                // driver().
                return status.getText().toString().equals(app.getString(R.string.ORDER_IN_WORK) + ": Camry Toyota (white)777ABC02");
            }
        });
        Dialog dialog = clickRow(list);
        assertEquals(View.GONE, dialog.findViewById(R.id.myOrderDoneButton).getVisibility());
        dialog.findViewById(R.id.myOrderShowMapButton).performClick();
        Intent map = nextStarted(activity);
        assertEquals(DriverMapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(driverId, map.getIntExtra("performerId", 0));
        assertEquals(800, map.getIntExtra("orderPrice", 0));
        clickRow(list).findViewById(R.id.myOrderDriverInfoButton).performClick();
        assertEquals(driverId, nextStarted(activity).getIntExtra("performerId", 0));
        clickRow(list).findViewById(R.id.myOrderDriverCallButton).performClick();
        // The call intent dials the phone set on the driver's Parse user.
        assertEquals("tel:+7702" + driverId, nextStarted(activity).getData().toString());
    }

    @Test
    public void orderInWorkForAnHourIsDoneAndItsRatingsAverageWithEarlierOnes() throws Exception {
        driver();
        // An earlier driver rating of 2, given by a different passenger.
        rating(driverId, passengerId + 7, 2);
        // The order has been in work for 61 minutes, so the done button is offered.
        TaxiOrder order = order("ORDER_IN_WORK", 61, 800, driverId, null);
        PassengerOrdersActivity activity = startOrders();
        Dialog dialog = clickRow(loadedList(activity, "ORDER_ACTIVE", 1));
        dialog.findViewById(R.id.myOrderDoneButton).performClick();
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.driverRatingBar)).setRating(4);
        ((RatingBar) rating.findViewById(R.id.carRatingBar)).setRating(3);
        rating.findViewById(R.id.userRatingOkButton).performClick();
        waitForStatus(order, "ORDER_DONE");
        // The driver average is (2 + 4) / 2 = 3.0, and the car average is 3.0 from its single
        // rating.
        waitForDriverRatings(3.0, 3.0);
        waitFor("both rating rows", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Two rows: the earlier rating and the new one.
                return ParseQuery.getQuery(UserRating.class).whereEqualTo("userId", driverId).count() == 2;
            }
        });
    }

    @Test
    public void cancellingAnOrderInWorkLeavesThePassengerAPenaltyRating() throws Exception {
        driver();
        TaxiOrder order = order("ORDER_IN_WORK", 5, 800, driverId, null);
        PassengerOrdersActivity activity = startOrders();
        clickRow(loadedList(activity, "ORDER_ACTIVE", 1)).findViewById(R.id.myOrderCancelButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.order_in_word_cancel_text), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitForStatus(order, "ORDER_CANCELLED");
        waitFor("penalty", new Callable<Boolean>() {
            public Boolean call() throws ParseException {
                List<UserRating> penalty = ParseQuery.getQuery(UserRating.class).whereEqualTo("userId", passengerId).find();
                // The penalty is a zero rating on the passenger, with the passenger written as his
                // own rater.
                return penalty.size() == 1 && penalty.get(0).getRating() == 0 && penalty.get(0).getRater() == passengerId;
            }
        });
    }

    @Test
    public void archivedOrdersAreRestoredOrDeletedWithARefund() throws Exception {
        // The debt is 5, and only the order to delete carries points: 2 of them.
        final ParseUserProfile account = debt(passengerId, 5);
        TaxiOrder restored = order("ORDER_ARCHIVED", 120, 500, null, null);
        TaxiOrder deleted = order("ORDER_ARCHIVED", 60, 600, null, 2);
        PassengerOrdersActivity activity = startOrders();
        ListView history = loadedList(activity, "ORDER_DONE", 2);
        // The two archived rows are told apart by hidden id, since the test does not rely on their
        // order.
        int deletedRow = rowText(history, 0, R.id.myOrderIdHiddenTextView).equals("" + deleted.getId()) ? 0 : 1;
        shadowOf(history).performItemClick(deletedRow);
        ShadowDialog.getLatestDialog().findViewById(R.id.myOrderDeleteButton).performClick();
        waitForStatus(deleted, "ORDER_REMOVED");
        waitFor("refund", new Callable<Boolean>() {
            public Boolean call() throws ParseException {
                account.fetch();
                // Deleting refunds the 2 points: 5 − 2 = 3.
                return account.getTotalDebt() == 3;
            }
        });
        // The rows are laid out again after the delete, before the other row is tapped.
        shadowOf(history).populateItems();
        shadowOf(history).performItemClick(1 - deletedRow);
        ShadowDialog.getLatestDialog().findViewById(R.id.myOrderActivateButton).performClick();
        waitFor("order_restored", new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.order_restored).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("ORDER_ACTIVE", reloaded(restored).getStatus());
        // Restoring sets the order's date to now, so it must be under a minute old.
        assertTrue(System.currentTimeMillis() - reloaded(restored).getDate().getTime() < 60000);
    }

    @Test
    public void historyOrderOpensTheDriverAndRatesHimAsTheRatedDriver() throws Exception {
        driver();
        order("ORDER_DONE", 90, 800, driverId, null);
        PassengerOrdersActivity activity = startOrders();
        ListView history = loadedList(activity, "ORDER_DONE", 1);
        clickRow(history).findViewById(R.id.myOrderDriverInfoButton).performClick();
        Intent profile = nextStarted(activity);
        assertEquals(DriverProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(driverId, profile.getIntExtra("performerId", 0));

        clickRow(history).findViewById(R.id.myOrderDriverRateButton).performClick();
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.driverRatingBar)).setRating(2);
        // The late choice is stored as punctuality 1 on the car rating row.
        rating.findViewById(R.id.driverLateRadioButton).performClick();
        rating.findViewById(R.id.userRatingOkButton).performClick();
        // Only the driver stars were set: the driver average becomes 2.0, while the car average is
        // expected at 5.0.
        waitForDriverRatings(2.0, 5.0);
        waitFor("the rating rows", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ParseQuery.getQuery(UserCarRating.class).whereEqualTo("userId", driverId).count() == 1
                        && ParseQuery.getQuery(UserRating.class).whereEqualTo("userId", driverId).count() == 1;
            }
        });
        UserCarRating car = ParseQuery.getQuery(UserCarRating.class).whereEqualTo("userId", driverId).getFirst();
        assertEquals(passengerId, car.getRater());
        assertEquals(Integer.valueOf(1), car.getPunctuality());
        assertEquals(passengerId, ParseQuery.getQuery(UserRating.class).whereEqualTo("userId", driverId).getFirst().getRater());
    }

    /** Whether a message on the main looper runs code of the given class. */
    private static boolean mainLooperHolds(String className) {
        // Looper.dump prints the queued messages line by line, and the collected text is searched
        // for the class name.
        final StringBuilder dump = new StringBuilder();
        android.os.Looper.getMainLooper().dump(new android.util.Printer() {
            public void println(String line) {
                dump.append(line).append('\n');
            }
        }, "");
        return dump.toString().contains(className);
    }

    private PassengerOrdersActivity startOrders() {
        signedIn(passengerId, "+7701" + passengerId, "PASSENGER_MODE");
        return start(PassengerOrdersActivity.class);
    }

    private PassengerOrdersFragment fragment(PassengerOrdersActivity activity, String type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Tabs are found by their "type" argument, and a missing tab fails the test.
            if (f instanceof PassengerOrdersFragment && type.equals(f.getArguments().getString("type"))) {
                return (PassengerOrdersFragment) f;
            }
        }
        throw new AssertionError("no tab " + type);
    }

    /** The tab's list once it shows the given number of rows, laid out. */
    private ListView loadedList(PassengerOrdersActivity activity, String type, final int rows) {
        final ListView list = (ListView) fragment(activity, type).getView().findViewById(R.id.myOrdersListView);
        waitFor(rows + " rows in " + type, new Callable<Boolean>() {
            public Boolean call() {
                // The count must match exactly, so a list with more rows keeps the wait going.
                return list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
        // populateItems lays out the child views, so getChildAt and item clicks work.
        shadowOf(list).populateItems();
        return list;
    }

    private String rowText(ListView list, int row, int viewId) {
        // Reads a laid-out child, so the list must have been populated first.
        return ((TextView) list.getChildAt(row).findViewById(viewId)).getText().toString();
    }

    private Dialog clickRow(ListView list) {
        shadowOf(list).populateItems();
        // Always taps row 0 and requires the dialog it opens to be showing.
        shadowOf(list).performItemClick(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private TaxiOrder order(String status, int minutesAgo, int price, Integer performerId, Integer points) throws IOException {
        TaxiOrder order = new TaxiOrder();
        order.setUserId(passengerId);
        order.setStatus(status);
        // The arithmetic is long: 31 minutes ago is 1,860,000 ms before now.
        order.setDate(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        order.setTime("12:00");
        order.setPrice(price);
        order.setFromAddress("Abaya 10");
        order.setDestAddress("Dostyk 5");
        order.setFromLatitude(LAT);
        order.setFromLongitude(LNG);
        order.setPerformerId(performerId);
        order.setPoints(points);
        // The order is posted to the REST store and the answer is parsed back, so the returned
        // order carries its id.
        return ParseApplication.gson.fromJson(restCall("taxiorder", ParseApplication.gson.toJson(order)), TaxiOrder.class);
    }

    private TaxiOrder reloaded(TaxiOrder order) throws IOException {
        // Fetches the current copy of the order by its id.
        return ParseApplication.gson.fromJson(restCall("taxiorder/get/" + order.getId(), null), TaxiOrder.class);
    }

    private void waitForStatus(final TaxiOrder order, final String status) {
        waitFor(status, new Callable<Boolean>() {
            public Boolean call() throws IOException {
                return status.equals(reloaded(order).getStatus());
            }
        });
    }

    private void bid(TaxiOrder order, int price) throws IOException {
        // The JSON is built by hand, and every bid is made by the test's driver.
        restCall("orderbid", "{\"orderId\":" + order.getId() + ",\"userId\":" + driverId + ",\"price\":" + price + "}");
    }

    /** The driver: a REST profile with a car and a Parse user whose username is the phone. */
    private void driver() throws IOException {
        // The car fields are the ones the in-work row shows.
        restCall("user", "{\"userId\":" + driverId + ",\"name\":\"Aidar\",\"surname\":\"Nurlanov\",\"carModel\":\"Camry\","
                + "\"carBrand\":\"Toyota\",\"carColor\":\"white\",\"carNumber\":\"777ABC02\",\"carYear\":\"2012\"}");
        parseUserWithPhone(driverId, "+7702" + driverId);
    }

    private ParseUserProfile debt(int userId, int totalDebt) throws ParseException {
        ParseUserProfile profile = new ParseUserProfile();
        profile.setUserId(userId);
        profile.setTotalDebt(totalDebt);
        profile.save();
        return profile;
    }

    private void rating(int userId, int rater, double value) throws ParseException {
        UserRating rating = new UserRating();
        rating.setUserId(userId);
        rating.setRater(rater);
        rating.setRating(value);
        rating.save();
    }

    /** Waits for the averages on the driver's REST profile. */
    private void waitForDriverRatings(final double rating, final double carRating) {
        waitFor("driver's ratings " + rating + "/" + carRating, new Callable<Boolean>() {
            public Boolean call() throws IOException {
                // The first REST profile matching the driver's id.
                UserProfile profile = ParseApplication.gson.fromJson(restCall("user/query/", "where o.userId = " + driverId), UserProfile[].class)[0];
                // Boxed Doubles are compared exactly, so an average such as 3.0 must match to the
                // last bit.
                return Double.valueOf(rating).equals(profile.getRating()) && Double.valueOf(carRating).equals(profile.getCarRating());
            }
        });
    }
}
