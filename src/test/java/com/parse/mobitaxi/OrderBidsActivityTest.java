/*
 * Checks the passenger's screen of driver offers for one order. The order and its bids are posted
 * straight to the REST server, and the bid list is handed to the activity as an intent extra. The
 * rows fill in each driver's car, rating and taxi station afterwards, so the test waits for those
 * texts. Accepting a bid asks for confirmation and then writes the driver and price onto the
 * order; the second test makes that save fail and checks that the passenger is not told the order
 * was accepted.
 */
package com.parse.mobitaxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.TaxiStation;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderBidsActivityTest extends AppTestCase {

    /**
     * The two drivers take the two ids after the passenger's: one with a car profile in a taxi
     * station, one with no profile at all.
     */
    private final int passengerId = newUserId();
    private final int stationDriverId = passengerId + 1;
    private final int driverWithoutProfileId = passengerId + 2;

    @Test
    public void showsEachOfferWithTheDriversCarRatingAndStationsAndAcceptingPutsItsDriverAndPriceOnTheOrder() throws Exception {
        TaxiOrder order = activeOrder();
        restCall("user", "{\"userId\":" + stationDriverId + ",\"carModel\":\"Nexia\",\"carBrand\":\"Daewoo\",\"carYear\":\"2009\",\"rating\":4.5}");
        // The station's name carries the passenger id, so the row text identifies this run's
        // station.
        TaxiStation station = ParseApplication.gson.fromJson(restCall("taxi-station", "{\"name\":\"Almaty Taxi " + passengerId + "\"}"), TaxiStation.class);
        restCall("taxi-station-driver", "{\"taxiStationId\":" + station.getId() + ",\"userId\":" + stationDriverId + ",\"archived\":false}");
        restCall("orderbid", "{\"orderId\":" + order.getId() + ",\"userId\":" + stationDriverId + ",\"price\":550}");
        restCall("orderbid", "{\"orderId\":" + order.getId() + ",\"userId\":" + driverWithoutProfileId + ",\"price\":580}");

        signedIn(passengerId, "+7701" + passengerId, "PASSENGER_MODE");
        Intent intent = new Intent(app, OrderBidsActivity.class);
        intent.putExtra("orderId", order.getId());
        // The bids are sorted by price ascending, so row 0 is the 550 offer from the station
        // driver and row 1 the 580 offer from the driver without a profile.
        intent.putExtra("bidList", restCall("orderbid/query/", "where o.orderId = " + order.getId() + " order by o.price asc"));
        OrderBidsActivity activity = start(intent, OrderBidsActivity.class);
        final ListView list = (ListView) activity.findViewById(R.id.bidsListView);
        // Makes the list create its row views, so that getChildAt can reach them without a layout
        // pass.
        shadowOf(list).populateItems();
        final View first = list.getChildAt(0);
        final View second = list.getChildAt(1);
        waitFor("both rows filled", new Callable<Boolean>() {
            public Boolean call() {
                return text(first, R.id.taxiStationNameTextView).equals("Almaty Taxi " + passengerId)
                        && text(first, R.id.driverIdTextView).equals("Nexia Daewoo")
                        && text(second, R.id.driverIdTextView).equals("" + driverWithoutProfileId);
            }
        });
        assertEquals("2009", text(first, R.id.driverCarYearTextView));
        assertEquals(4.5f, ((RatingBar) first.findViewById(R.id.driverRatingBar)).getRating(), 0.01);
        assertEquals(View.VISIBLE, first.findViewById(R.id.taxiStationImageView).getVisibility());
        assertEquals("550" + app.getString(R.string.tenge_in_short), text(first, R.id.bidPriceTextView));
        // With no profile, the second row falls back to the driver id as its name and to a rating
        // of 0.
        assertEquals(0f, ((RatingBar) second.findViewById(R.id.driverRatingBar)).getRating(), 0.01);

        // Accepting asks for confirmation. The positive button closes the screen and then toasts
        // order_accepted, which is polled because the save finishes later.
        first.findViewById(R.id.acceptButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.accept_drivers_offer), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        waitFor("order_accepted", new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.order_accepted).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // On the server, the order is in work with the station driver at his price of 550 rather
        // than the passenger's 600, and it carries points of 1.
        TaxiOrder accepted = ParseApplication.gson.fromJson(restCall("taxiorder/get/" + order.getId(), null), TaxiOrder.class);
        assertEquals("ORDER_IN_WORK", accepted.getStatus());
        assertEquals(Integer.valueOf(stationDriverId), accepted.getPerformerId());
        assertEquals(Integer.valueOf(550), accepted.getPrice());
        assertEquals(Integer.valueOf(1), accepted.getPoints());
    }

    /**
     * orderSavesFail from AppTestCase is called only after the rows are filled. Some toast must
     * still appear, but not order_accepted, and the server keeps the order ORDER_ACTIVE.
     */
    @Test
    public void anAcceptWhoseSaveFailsIsNotToldAccepted() throws Exception {
        TaxiOrder order = activeOrder();
        restCall("orderbid", "{\"orderId\":" + order.getId() + ",\"userId\":" + driverWithoutProfileId + ",\"price\":580}");
        signedIn(passengerId, "+7701" + passengerId, "PASSENGER_MODE");
        Intent intent = new Intent(app, OrderBidsActivity.class);
        intent.putExtra("orderId", order.getId());
        intent.putExtra("bidList", restCall("orderbid/query/", "where o.orderId = " + order.getId()));
        ListView list = (ListView) start(intent, OrderBidsActivity.class).findViewById(R.id.bidsListView);
        shadowOf(list).populateItems();
        orderSavesFail();
        list.getChildAt(0).findViewById(R.id.acceptButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("a toast", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertTrue(!app.getString(R.string.order_accepted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ORDER_ACTIVE", ParseApplication.gson.fromJson(restCall("taxiorder/get/" + order.getId(), null), TaxiOrder.class).getStatus());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The passenger's active order at 600, as saved on the REST server. */
    private TaxiOrder activeOrder() throws Exception {
        TaxiOrder order = new TaxiOrder();
        order.setUserId(passengerId);
        order.setStatus("ORDER_ACTIVE");
        order.setDate(new Date());
        order.setPrice(600);
        return ParseApplication.gson.fromJson(restCall("taxiorder", ParseApplication.gson.toJson(order)), TaxiOrder.class);
    }
}
