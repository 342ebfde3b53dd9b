package com.parse.mobitaxi;

import android.widget.ListView;
import android.widget.TextView;

import com.parse.mobitaxi.entity.TaxiOrder;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class DriverOrdersActivityTest extends AppTestCase {

    @Test
    public void theOlderListOpensWhenStartedAndShowsMyOrdersInWork() {
        int driver = newUserId();
        TaxiOrder order = activeOrderFrom(newUserId(), LAT, LNG, 900);
        order.setStatus("ORDER_IN_WORK");
        order.setPerformerId(driver);
        savedRestObject(order);
        signedIn(driver, "+7702" + driver, "TAXI_MODE");
        DriverOrdersActivity activity = start(DriverOrdersActivity.class);
        final ListView list = (ListView) activity.findViewById(R.id.driverOrdersListView);
        waitFor("my order in work", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        assertEquals(String.valueOf(order.getId()), ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.driverOrderIdHiddenTextView)).getText().toString());
    }
}
