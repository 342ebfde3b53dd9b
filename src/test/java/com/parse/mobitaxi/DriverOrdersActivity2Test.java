/*
 * Drives DriverOrdersActivity2 for a signed-in driver over orders created through the server. Tabs
 * are found by their fragment's "type" argument and waited on until they show the expected row
 * count. Rows are tapped to open dialogs, and the intents their buttons start are checked. The
 * tests cover navigation, map, passenger info and calls for passenger and station orders, and the
 * done tab opening a profile. They also cover arrival notice and cancel with commission,
 * DriverGpsService running around a finished order, and leaving mid-cancel. The COMMISSION setting
 * is created per test and deleted in finally whatever the outcome.
 */
package com.parse.mobitaxi;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.parse.ParseObject;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.UserLocation2;
import com.parse.mobitaxi.entity.UserRating;
import com.parse.mobitaxi.service.DriverGpsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DriverOrdersActivity2Test extends AppTestCase {

    /** Opened from the drawer or after taking an order, with no extras. */
    private DriverOrdersActivity2 startMyOrders(int driver) {
        // Sign-in comes before start so the screen opens as this driver.
        signedIn(driver, "+7702" + driver, "TAXI_MODE");
        return start(DriverOrdersActivity2.class);
    }

    /** The list of the tab of the given type, once it shows that many rows. */
    private ListView tab(DriverOrdersActivity2 activity, String type, int rows) {
        ListView found = null;
        // Every fragment is checked and the last one whose type matches wins. found stays null if
        // no tab has that type.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.equals(f.getArguments().getString("type"))) found = (ListView) f.getView().findViewById(R.id.driverOrdersListView);
        }
        // A count of 0 is used to wait until a tab empties.
        waitForRows(found, rows);
        return found;
    }

    private Intent next(DriverOrdersActivity2 activity) {
        // getNextStartedActivity pops the intent, so each call reads the one started by the tap
        // just before it.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theTabsListMyOrdersAndTheirDialogsNavigateCallAndShowTheMapAndThePassenger() throws Exception {
        // The active tab should show 2 rows: this driver's in-work order and his arrived station
        // order. It leaves out his done order and the in-work order of another driver.
        int driver = newUserId(), passenger = newUserId();
        parseUserWithPhone(passenger, "+7701" + passenger);
        TaxiOrder order = orderWithStatus(passenger, driver, "ORDER_IN_WORK");
        orderWithStatus(passenger, driver, "ORDER_DONE");
        orderWithStatus(passenger, newUserId(), "ORDER_IN_WORK");
        TaxiOrder stationOrder = orderWithStatus(newUserId(), driver, "ORDER_DRIVER_ARRIVED");
        stationOrder.setTaxiStationId(5L);
        stationOrder.setContactName("Aigul");
        stationOrder.setPhone("+77015550000");
        // The station id, contact name and phone are saved again so the dialog's info and call
        // buttons use them instead of a passenger's account.
        savedRestObject(stationOrder);
        DriverOrdersActivity2 activity = startMyOrders(driver);
        ListView list = tab(activity, "ORDER_ACTIVE", 2);
        // The row order is not fixed. An empty hidden station id marks the passenger order, so if
        // row 0 shows "5", row is 1 and 1 - row points at the station order.
        int row = text(list.getAdapter().getView(0, null, list).findViewById(R.id.driverOrderStationIdHiddenTextView)).isEmpty() ? 0 : 1;

        tapListRow(list, row).findViewById(R.id.myOrderNavigateButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.navigateToPassengerButton).performClick();
        // The navigate dialog builds a google.navigation URI from LAT and LNG.
        assertEquals("google.navigation:q=" + LAT + "," + LNG, next(activity).getDataString());
        tapListRow(list, row).findViewById(R.id.myOrderShowMapButton).performClick();
        assertEquals(order.getId(), next(activity).getIntExtra("orderId", 0));
        tapListRow(list, row).findViewById(R.id.myOrderPassengerInfoButton).performClick();
        assertEquals(passenger, next(activity).getIntExtra("userId", 0));
        tapListRow(list, row).findViewById(R.id.myOrderPassengerCallButton).performClick();
        assertEquals("tel:+7701" + passenger, next(activity).getDataString());

        Dialog station = tapListRow(list, 1 - row);
        // A station order's dialog hides the send notification button.
        assertEquals(View.GONE, station.findViewById(R.id.myOrderSendNotificationButton).getVisibility());
        station.findViewById(R.id.myOrderPassengerInfoButton).performClick();
        assertEquals("Aigul", next(activity).getStringExtra("contactName"));
        tapListRow(list, 1 - row).findViewById(R.id.myOrderPassengerCallButton).performClick();
        assertEquals("tel:+77015550000", next(activity).getDataString());

        // A row in the done tab opens the passenger profile straight away with the phone shown,
        // and no dialog is involved.
        tapListRow(tab(activity, "ORDER_DONE", 1), 0);
        Intent profile = nextStarted(activity);
        assertEquals(PassengerProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(passenger, profile.getIntExtra("userId", 0));
        assertEquals("SHOW_PHONE_NUMBER", profile.getStringExtra("phoneNumberVisibility"));
    }

    @Test
    public void arrivedThenCancelledWithTheCommissionShown() throws Exception {
        int driver = newUserId();
        final TaxiOrder order = orderWithStatus(newUserId(), driver, "ORDER_IN_WORK");
        ParseObject commission = appSettingForTest("COMMISSION", "10");
        try {
            DriverOrdersActivity2 activity = startMyOrders(driver);
            ListView list = tab(activity, "ORDER_ACTIVE", 1);
            // The notice first shows a toast. The status change reaches the server later, hence
            // the wait.
            tapListRow(list, 0).findViewById(R.id.myOrderSendNotificationButton).performClick();
            waitForToast(R.string.notification_sent);
            waitFor("the driver arrived", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return "ORDER_DRIVER_ARRIVED".equals(restOrder(order.getId()).getStatus());
                }
            });

            tapListRow(list, 0).findViewById(R.id.myOrderCancelButton).performClick();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            // The confirm text appends the commission in parentheses; with COMMISSION at "10",
            // this order shows 90KZT.
            assertEquals(app.getString(R.string.really_cancel_order) + " (" + app.getString(R.string.commission) + " 90KZT)",
                    shadowOf(confirm).getMessage().toString());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Confirming empties the active tab, and the order goes back to ORDER_ACTIVE with its
            // performer cleared.
            tab(activity, "ORDER_ACTIVE", 0);
            assertEquals("ORDER_ACTIVE", restOrder(order.getId()).getStatus());
            assertNull(restOrder(order.getId()).getPerformerId());
        } finally {
            ParseObject.deleteAll(Arrays.asList(commission));
        }
    }

    @Test
    public void theDriverGpsServiceRunsWhileAnOrderIsInWorkAndStopsWhenItIsDone() throws Exception {
        final int driver = newUserId(), passenger = newUserId();
        TaxiOrder order = orderWithStatus(passenger, driver, "ORDER_IN_WORK");
        // Opening the driver home in MAP_MODE with an in-work order should request START_SERVICE.
        // Robolectric only records that request, so the service is built and started by hand from
        // the same intent.
        driverHomeIntent(driver, "MAP_MODE");
        Intent service = startedService("START_SERVICE");
        Robolectric.buildService(DriverGpsService.class, service).create().startCommand(0, 1);
        waitFor("the driver's location saved by the service", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return restRows("location", "where o.userId = " + driver, UserLocation2[].class).size() > 0;
            }
        });
        // Reports DriverGpsService as running to the ActivityManager, the state in which finishing
        // the order is expected to send STOP_SERVICE.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = service.getComponent();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        DriverOrdersActivity2 activity = startMyOrders(driver);
        // Done shows a toast and a rating dialog. Rating 3 and OK should stop the service, mark
        // the order done and save one UserRating from this driver for the passenger.
        tapListRow(tab(activity, "ORDER_ACTIVE", 1), 0).findViewById(R.id.myOrderDoneButton).performClick();
        assertEquals(app.getString(R.string.order_done), ShadowToast.getTextOfLatestToast());
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.userRatingBar)).setRating(3);
        rating.findViewById(R.id.userRatingOkButton).performClick();
        startedService("STOP_SERVICE");
        assertEquals("ORDER_DONE", restOrder(order.getId()).getStatus());
        waitFor("the passenger's rating", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return UserRating.getQuery().whereEqualTo("userId", passenger).whereEqualTo("rater", driver).count() == 1;
            }
        });
    }

    /** Waits for DriverGpsService started with the given action. */
    private Intent startedService(final String action) {
        // A one-element array lets the anonymous Callable hand back the intent it found.
        final Intent[] service = new Intent[1];
        waitFor("DriverGpsService " + action, new Callable<Boolean>() {
            public Boolean call() {
                // Each poll pops one recorded service start and drops any that do not match, so
                // older requests are skipped on the way to the wanted action.
                service[0] = shadowOf(app).getNextStartedService();
                return service[0] != null && service[0].getComponent().getClassName().equals(DriverGpsService.class.getName())
                        && action.equals(service[0].getAction());
            }
        });
        return service[0];
    }

    @Test
    public void leavingTheScreenBeforeTheCancelIsSavedEndsThePollingAndTheOrderIsStillReopened() throws Exception {
        int driver = newUserId();
        final TaxiOrder order = orderWithStatus(newUserId(), driver, "ORDER_IN_WORK");
        ParseObject commission = appSettingForTest("COMMISSION", "10");
        try {
            signedIn(driver, "+7702" + driver, "TAXI_MODE");
            // Built through a controller, not start, so the test can pause, stop and destroy the
            // screen itself.
            ActivityController<DriverOrdersActivity2> controller = Robolectric.buildActivity(DriverOrdersActivity2.class).setup();
            tapListRow(tab(controller.get(), "ORDER_ACTIVE", 1), 0).findViewById(R.id.myOrderCancelButton).performClick();
            // Idling lets the confirm dialog appear before its button is tapped.
            idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // only the tap's own task runs: the save's answer comes after the screen is gone
            shadowOf(Looper.getMainLooper()).runOneTask();
            // After that one task, a callback from DriverOrdersFragment is queued. Destroying the
            // screen must remove it from the queue.
            assertTrue(looperHolds(DriverOrdersFragment.class));
            controller.pause().stop().destroy();
            assertFalse(looperHolds(DriverOrdersFragment.class));
            // Even with the screen gone, the cancel still reaches the server and the order becomes
            // active again.
            waitFor("the order reopened", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return "ORDER_ACTIVE".equals(restOrder(order.getId()).getStatus());
                }
            });
            // An extra second lets any late answer arrive while the screen is gone, inside this
            // test.
            pauseFor(1000);
        } finally {
            ParseObject.deleteAll(Arrays.asList(commission));
        }
    }

    /** Whether the main looper holds a runnable of the given class's code. */
    private static boolean looperHolds(Class<?> owner) {
        // Walks the main looper's message list through its private mMessages and next fields. A
        // callback counts when its class name starts with the owner's name plus "$", so
        // DriverOrdersFragment$3 matches and an unrelated class sharing the prefix does not.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
                m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(owner.getName() + "$")) return true;
        }
        return false;
    }
}
