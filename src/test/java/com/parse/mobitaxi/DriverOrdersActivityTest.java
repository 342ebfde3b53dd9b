/*
 * Robolectric checks of the driver's list of orders in work. Each case makes a new driver and
 * stores an in-work order for that driver from another new user. It signs the driver in in taxi
 * mode, starts DriverOrdersActivity and waits for the first row before reading it. The second case
 * then taps the row's done button and polls the server, because the toast appears before the
 * order's new status is stored.
 */
package com.parse.mobitaxi;

import android.widget.ListView;

import com.parse.mobitaxi.entity.TaxiOrder;

import org.junit.Test;

import java.util.concurrent.Callable;


import static org.junit.Assert.assertEquals;

public class DriverOrdersActivityTest extends AppTestCase {

    @Test
    public void theOlderListOpensWhenStartedAndShowsMyOrdersInWork() {
        int driver = newUserId();
        TaxiOrder order = orderWithStatus(newUserId(), driver, "ORDER_IN_WORK");
        signedIn(driver, "+7702" + driver, "TAXI_MODE");
        ListView list = (ListView) start(DriverOrdersActivity.class).findViewById(R.id.driverOrdersListView);
        waitForRows(list, 1);
        // getView with no recycled view builds row 0 afresh; the order id is read from a hidden
        // text view, so the row is matched to the stored order by id.
        assertEquals(String.valueOf(order.getId()), text(list.getAdapter().getView(0, null, list).findViewById(R.id.driverOrderIdHiddenTextView)));
    }

    @Test
    public void anOrderPaidWithoutPointsIsMarkedDone() throws Exception {
        int driver = newUserId();
        final TaxiOrder order = orderWithStatus(newUserId(), driver, "ORDER_IN_WORK");
        signedIn(driver, "+7702" + driver, "TAXI_MODE");
        ListView list = (ListView) start(DriverOrdersActivity.class).findViewById(R.id.driverOrdersListView);
        waitForRows(list, 1);
        tapListRow(list, 0).findViewById(R.id.myOrderDoneButton).performClick();
        waitForToast(R.string.order_done);
        // the toast is shown while the save is still on its way
        waitFor("the order saved as done", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Each poll reloads the order from the server; the local copy still holds the old
                // status.
                return "ORDER_DONE".equals(restOrder(order.getId()).getStatus());
            }
        });
    }
}
