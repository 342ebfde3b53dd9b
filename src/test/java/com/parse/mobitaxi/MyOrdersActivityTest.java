/*
 * Checks that the passenger's orders screen lists an order posted for that passenger through the
 * REST server. The order is saved and the user signed in before the activity starts, so its first
 * load must find the order. The test then polls until the adapter holds exactly one row and checks
 * that the screen stayed open.
 */
package com.parse.mobitaxi;

import android.widget.ListView;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class MyOrdersActivityTest extends AppTestCase {

    @Test
    public void theOlderOrderListOpensWhenStarted() throws Exception {
        int passengerId = newUserId();
        restCall("taxiorder", "{\"userId\":" + passengerId + ",\"status\":\"ORDER_ACTIVE\",\"price\":500,\"date\":"
                + ParseApplication.gson.toJson(new java.util.Date()) + "}");
        signedIn(passengerId, "+7701" + passengerId, "PASSENGER_MODE");
        MyOrdersActivity activity = start(MyOrdersActivity.class);
        final ListView list = (ListView) activity.findViewById(R.id.myOrdersListView);
        waitFor("the user's order", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        assertEquals(false, activity.isFinishing());
    }
}
