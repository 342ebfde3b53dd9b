package com.parse.mobitaxi;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.mobitaxi.entity.OrderBid;
import com.parse.mobitaxi.entity.TaxiOrder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrdersActivityTest extends AppTestCase {

    /** A place of its own for each test, far from the other tests' orders. */
    private final double lat = 10 + Math.random() * 40, lng = 10 + Math.random() * 40;

    private OrdersActivity startList(int driverId) {
        prefs().edit().putString("userLatitude", String.valueOf(lat)).putString("userLongitude", String.valueOf(lng)).commit();
        Intent routed = driverHomeIntent(driverId, "LIST_MODE");
        assertEquals(OrdersActivity.class.getName(), routed.getComponent().getClassName());
        return start(routed, OrdersActivity.class);
    }

    private void waitForRows(final OrdersActivity activity, final int count) {
        waitFor(count + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) activity.findViewById(R.id.ordersListView)).getAdapter().getCount() == count;
            }
        });
    }

    /** Taps a row as the user does and answers the row dialog. */
    private Dialog tapRow(OrdersActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.ordersListView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsTheNearbyOrdersWithTheirCountAndShowsOneOnTheMap() {
        TaxiOrder order = activeOrderFrom(newUserId(), lat + 0.01, lng, 900);
        activeOrderFrom(newUserId(), lat + 0.1, lng, 700);
        OrdersActivity activity = startList(newUserId());
        waitForRows(activity, 2);
        assertEquals("(2)", ((TextView) activity.findViewById(R.id.ordersCountTextView)).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.ordersListView);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("From " + order.getUserId(), ((TextView) row.findViewById(R.id.orderAddressFromMain)).getText().toString());
        assertEquals("900", ((TextView) row.findViewById(R.id.orderPrice)).getText().toString());

        tapRow(activity, 1).findViewById(R.id.orderShowMapButton).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(order.getId(), map.getIntExtra("orderId", 0));
        assertEquals("ALL_ORDERS", map.getStringExtra("activity"));
        assertEquals(lat + 0.027 + 0.01, map.getDoubleExtra("toLatitude", 0), 1e-9);
    }

    @Test
    public void theRowDialogShowsThePassengerAndTakesTheOrder() throws Exception {
        final int driver = newUserId();
        prefs().edit().putBoolean("SETTINGS_SAVED", true).putString("USER_NAME", "Driver").putString("USER_CAR", "Lada")
                .putString("USER_CAR_NUM", "A001").commit();
        final TaxiOrder order = activeOrderFrom(newUserId(), lat, lng, 900);
        TaxiOrder stationOrder = activeOrderFrom(newUserId(), lat, lng + 0.01, 800);
        stationOrder.setTaxiStationId(5L);
        stationOrder.setContactName("Aigul");
        stationOrder.setPhone("+77015550000");
        savedRestObject(stationOrder);
        OrdersActivity activity = startList(driver);
        waitForRows(activity, 2);
        assertEquals(View.GONE, tapRow(activity, 0).findViewById(R.id.orderPassengerInfoButton).getVisibility());

        tapRow(activity, 1).findViewById(R.id.orderPassengerInfoButton).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(PassengerProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals((int) order.getUserId(), profile.getIntExtra("userId", 0));
        assertEquals("HIDE_PHONE_NUMBER", profile.getStringExtra("phoneNumberVisibility"));

        tapRow(activity, 1).findViewById(R.id.orderTakeButton).performClick();
        assertEquals(DriverOrdersActivity2.class.getName(), nextStarted(activity).getComponent().getClassName());
        TaxiOrder taken = restRows("taxiorder", "where o.id = " + order.getId(), TaxiOrder[].class).get(0);
        assertEquals("ORDER_IN_WORK", taken.getStatus());
        assertEquals(Integer.valueOf(driver), taken.getPerformerId());
    }

    @Test
    public void aPriceOfferUsesTheStepTypedInAndKeepsIt() throws Exception {
        final int driver = newUserId();
        final TaxiOrder order = activeOrderFrom(newUserId(), lat, lng, 900);
        order.setPointsPay(true);
        savedRestObject(order);
        OrdersActivity activity = startList(driver);
        waitForRows(activity, 1);
        Dialog rowDialog = tapRow(activity, 0);
        assertEquals(View.GONE, rowDialog.findViewById(R.id.orderTakeButton).getVisibility());
        rowDialog.findViewById(R.id.orderOfferPriceButton).performClick();
        Dialog priceDialog = ShadowDialog.getLatestDialog();
        EditText step = (EditText) priceDialog.findViewById(R.id.driverBidStepEditText);
        assertEquals("50", step.getText().toString());
        step.setText("30");
        priceDialog.findViewById(R.id.priceUpButton).performClick();
        assertEquals("930", ((TextView) priceDialog.findViewById(R.id.priceOfferTextView)).getText().toString());
        pauseFor(1500);
        priceDialog.findViewById(R.id.okButton).performClick();
        assertEquals(30, prefs().getInt("BID_STEP", 0));
        waitFor("the bid", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                List<OrderBid> bids = restRows("orderbid", "where o.orderId = " + order.getId(), OrderBid[].class);
                return bids.size() == 1 && bids.get(0).getUserId() == driver && bids.get(0).getPrice() == 930;
            }
        });
    }

    @Test
    public void withoutOrdersItShowsTheEmptyListTextAndSwitchesToTheMap() throws Exception {
        ParseObject text = appSettingForTest("EMPTY_ORDER_LIST_EN", "No orders near you yet");
        try {
            final OrdersActivity activity = startList(newUserId());
            waitFor("the empty list text", new Callable<Boolean>() {
                public Boolean call() {
                    TextView empty = (TextView) activity.findViewById(R.id.emptyListTextView);
                    return empty.getVisibility() == View.VISIBLE && empty.getText().toString().equals("No orders near you yet");
                }
            });
            assertEquals(View.GONE, activity.findViewById(R.id.ordersCountTextView).getVisibility());

            activity.findViewById(R.id.changeToMapButton).performClick();
            Intent map = shadowOf(activity).getNextStartedActivity();
            assertEquals(NearbyOrdersActivity.class.getName(), map.getComponent().getClassName());
            assertEquals(lat, map.getDoubleExtra("latitude", 0), 1e-9);
            assertEquals("MAP_MODE", prefs().getString("ORDER_MODE", null));
            assertTrue(activity.isFinishing());
        } finally {
            ParseObject.deleteAll(Arrays.asList(text));
        }
    }
}
