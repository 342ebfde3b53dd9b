package com.parse.mobitaxi;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.UserLocation2;
import com.parse.mobitaxi.entity.UserRating;
import com.parse.mobitaxi.service.DriverGpsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class DriverOrdersActivity2Test extends AppTestCase {

    private TaxiOrder orderOf(int passenger, int driver, String status) {
        TaxiOrder order = activeOrderFrom(passenger, LAT, LNG, 900);
        order.setStatus(status);
        order.setPerformerId(driver);
        return savedRestObject(order);
    }

    /** The list of the tab of the given type, once it shows that many rows. */
    private ListView tab(DriverOrdersActivity2 activity, String type, final int rows) {
        ListView found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.equals(f.getArguments().getString("type"))) found = (ListView) f.getView().findViewById(R.id.driverOrdersListView);
        }
        final ListView list = found;
        waitFor(rows + " rows in " + type, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
        return list;
    }

    private static Dialog tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return ShadowDialog.getLatestDialog();
    }

    private DriverOrdersActivity2 startMyOrders(int driver) {
        signedIn(driver, "+7702" + driver, "TAXI_MODE");
        return start(DriverOrdersActivity2.class);
    }

    private String status(TaxiOrder order) throws Exception {
        return restRows("taxiorder", "where o.id = " + order.getId(), TaxiOrder[].class).get(0).getStatus();
    }

    @Test
    public void theTabsListMyOrdersInWorkAndDoneAndADoneOneShowsItsPassenger() {
        int driver = newUserId(), passenger = newUserId();
        orderOf(passenger, driver, "ORDER_IN_WORK");
        orderOf(passenger, driver, "ORDER_DRIVER_ARRIVED");
        orderOf(passenger, driver, "ORDER_DONE");
        orderOf(passenger, newUserId(), "ORDER_IN_WORK");
        DriverOrdersActivity2 activity = startMyOrders(driver);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.driverOrdersViewPager);
        assertEquals(app.getString(R.string.tab_in_work), pager.getAdapter().getPageTitle(0));
        assertEquals(app.getString(R.string.tab_done), pager.getAdapter().getPageTitle(1));
        tab(activity, "ORDER_ACTIVE", 2);

        tapRow(tab(activity, "ORDER_DONE", 1), 0);
        Intent profile = nextStarted(activity);
        assertEquals(PassengerProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(passenger, profile.getIntExtra("userId", 0));
        assertEquals("SHOW_PHONE_NUMBER", profile.getStringExtra("phoneNumberVisibility"));
    }

    @Test
    public void theOrderDialogNavigatesCallsAndShowsTheMapAndThePassenger() throws Exception {
        int driver = newUserId(), passenger = newUserId();
        parseUserWithPhone(passenger, "+7701" + passenger);
        TaxiOrder order = orderOf(passenger, driver, "ORDER_IN_WORK");
        TaxiOrder stationOrder = orderOf(newUserId(), driver, "ORDER_IN_WORK");
        stationOrder.setTaxiStationId(5L);
        stationOrder.setContactName("Aigul");
        stationOrder.setPhone("+77015550000");
        savedRestObject(stationOrder);
        DriverOrdersActivity2 activity = startMyOrders(driver);
        ListView list = tab(activity, "ORDER_ACTIVE", 2);
        int row = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.driverOrderStationIdHiddenTextView))
                .getText().length() == 0 ? 0 : 1;

        tapRow(list, row).findViewById(R.id.myOrderNavigateButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.navigateToPassengerButton).performClick();
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals("google.navigation:q=" + LAT + "," + LNG, navigation.getData().toString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());

        tapRow(list, row).findViewById(R.id.myOrderShowMapButton).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(order.getId(), map.getIntExtra("orderId", 0));
        assertEquals("DRIVER_ORDERS", map.getStringExtra("activity"));

        tapRow(list, row).findViewById(R.id.myOrderPassengerInfoButton).performClick();
        assertEquals(passenger, shadowOf(activity).getNextStartedActivity().getIntExtra("userId", 0));

        tapRow(list, row).findViewById(R.id.myOrderPassengerCallButton).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+7701" + passenger, call.getData().toString());

        Dialog station = tapRow(list, 1 - row);
        assertEquals(View.GONE, station.findViewById(R.id.myOrderSendNotificationButton).getVisibility());
        station.findViewById(R.id.myOrderPassengerInfoButton).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(StationPassengerInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("Aigul", info.getStringExtra("contactName"));
        tapRow(list, 1 - row).findViewById(R.id.myOrderPassengerCallButton).performClick();
        assertEquals("tel:+77015550000", shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void arrivedThenCancelledWithTheCommissionShown() throws Exception {
        int driver = newUserId();
        final TaxiOrder order = orderOf(newUserId(), driver, "ORDER_IN_WORK");
        ParseObject commission = appSettingForTest("COMMISSION", "10");
        try {
            DriverOrdersActivity2 activity = startMyOrders(driver);
            ListView list = tab(activity, "ORDER_ACTIVE", 1);
            tapRow(list, 0).findViewById(R.id.myOrderSendNotificationButton).performClick();
            assertEquals(app.getString(R.string.notification_sent), ShadowToast.getTextOfLatestToast());
            waitFor("the driver arrived", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return "ORDER_DRIVER_ARRIVED".equals(status(order));
                }
            });

            tapRow(list, 0).findViewById(R.id.myOrderCancelButton).performClick();
            AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.really_cancel_order) + " (" + app.getString(R.string.commission) + " 90KZT)",
                    shadowOf(confirm).getMessage().toString());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            tab(activity, "ORDER_ACTIVE", 0);
            assertEquals("ORDER_ACTIVE", status(order));
            assertNull(restRows("taxiorder", "where o.id = " + order.getId(), TaxiOrder[].class).get(0).getPerformerId());
        } finally {
            ParseObject.deleteAll(Arrays.asList(commission));
        }
    }

    @Test
    public void theDriverGpsServiceRunsWhileAnOrderIsInWorkAndStopsWhenItIsDone() throws Exception {
        final int driver = newUserId(), passenger = newUserId();
        final TaxiOrder order = orderOf(passenger, driver, "ORDER_IN_WORK");
        driverHomeIntent(driver, "MAP_MODE");
        final Intent[] service = new Intent[1];
        waitFor("DriverGpsService started", new Callable<Boolean>() {
            public Boolean call() {
                service[0] = shadowOf(app).getNextStartedService();
                return service[0] != null && DriverGpsService.class.getName().equals(service[0].getComponent().getClassName());
            }
        });
        assertEquals("START_SERVICE", service[0].getAction());
        Robolectric.buildService(DriverGpsService.class, service[0]).create().startCommand(0, 1);
        waitFor("the driver's location saved by the service", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return restRows("location", "where o.userId = " + driver, UserLocation2[].class).size() == 1;
            }
        });
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DriverGpsService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        DriverOrdersActivity2 activity = startMyOrders(driver);
        tapRow(tab(activity, "ORDER_ACTIVE", 1), 0).findViewById(R.id.myOrderDoneButton).performClick();
        assertEquals(app.getString(R.string.order_done), ShadowToast.getTextOfLatestToast());
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.userRatingBar)).setRating(3);
        rating.findViewById(R.id.userRatingOkButton).performClick();
        waitFor("DriverGpsService stopped", new Callable<Boolean>() {
            public Boolean call() {
                service[0] = shadowOf(app).getNextStartedService();
                return service[0] != null && "STOP_SERVICE".equals(service[0].getAction());
            }
        });
        assertEquals("ORDER_DONE", status(order));
        waitFor("the passenger's rating", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return UserRating.getQuery().whereEqualTo("userId", passenger).whereEqualTo("rater", driver).count() == 1;
            }
        });
    }
}
