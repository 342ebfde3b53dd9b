/*
 * Checks the single-order map that drivers open from the order list or from their own orders: the
 * pins and route, taking an active order, dropping an order in work with a commission charge,
 * closing a done order with a passenger rating, and stopping its repeating refresh on exit.
 * orderMapIntent signs the driver in and copies the order's fields into extras, and the "activity"
 * extra names the caller. Results are read back from the REST server and through Parse queries,
 * polled with waitFor because the saves finish after the taps.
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
import android.view.View;
import android.widget.RatingBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseObject;
import com.parse.mobitaxi.entity.ParseUserProfile;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.UserDebt;
import com.parse.mobitaxi.entity.UserProfile;
import com.parse.mobitaxi.entity.UserRating;
import com.parse.mobitaxi.service.DriverGpsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderMapActivityTest extends AppTestCase {

    /** Opened for an order as OrdersActivity ("ALL_ORDERS") or DriverOrdersFragment ("DRIVER_ORDERS") opens it. */
    private OrderMapActivity startOrderMap(int driver, TaxiOrder order, String caller) {
        return start(orderMapIntent(driver, order, caller), OrderMapActivity.class);
    }

    /**
     * The sign-in happens here, before the intent is built, so the activity sees the driver as the
     * current user when it starts.
     */
    private Intent orderMapIntent(int driver, TaxiOrder order, String caller) {
        signedIn(driver, "+7702" + driver, "TAXI_MODE");
        return new Intent(app, OrderMapActivity.class).putExtra("orderId", order.getId())
                .putExtra("from", order.getFromAddress()).putExtra("to", order.getDestAddress())
                .putExtra("price", order.getPrice()).putExtra("time", order.getTime())
                .putExtra("fromLatitude", order.getFromLatitude()).putExtra("fromLongitude", order.getFromLongitude())
                .putExtra("toLatitude", order.getDestLatitude()).putExtra("toLongitude", order.getDestLongitude())
                .putExtra("activity", caller);
    }

    /**
     * The destination pin, the second marker, sits at LAT + 0.027 as activeOrderFrom saves it. The
     * route polyline arrives later and ends there to within 1e-4. Taking the order closes the
     * screen and makes this driver the performer; a second driver opening the same order then gets
     * order_not_active.
     */
    @Test
    public void showsThePinsAndTheRouteAndTakesTheOrderOnlyWhileActive() throws Exception {
        int driver = newUserId();
        driverProfileFilled();
        TaxiOrder order = activeOrderFrom(newUserId(), LAT, LNG, 900);
        final OrderMapActivity activity = startOrderMap(driver, order, "ALL_ORDERS");
        assertEquals("From " + order.getUserId(), text(activity.findViewById(R.id.orderFromTextView)));
        assertEquals("900", text(activity.findViewById(R.id.orderPriceTextView)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.orderControlsLinearLayout).getVisibility());
        final GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.orderMap)).getMap();
        assertEquals(new LatLng(LAT + 0.027, LNG), map.getMarkers().get(1).getPosition());
        waitFor("the route", new Callable<Boolean>() {
            public Boolean call() {
                return map.getPolylines().size() > 0;
            }
        });
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(LAT + 0.027, route.get(route.size() - 1).latitude, 1e-4);

        activity.findViewById(R.id.orderTakeButton).performClick();
        waitFor("the screen closed", new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(Integer.valueOf(driver), restOrder(order.getId()).getPerformerId());
        startOrderMap(newUserId(), order, "ALL_ORDERS").findViewById(R.id.orderTakeButton).performClick();
        waitForToast(R.string.order_not_active);
    }

    /**
     * A COMMISSION setting of 10 on a price of 1505 is expected to charge 150, shown at the end of
     * the confirm message. The driver's total debt goes from 100 to 250 with exactly one debt row
     * of 150. The order returns to ORDER_ACTIVE with no performer.
     */
    @Test
    public void droppingAnOrderInWorkReopensItAndChargesTheCommission() throws Exception {
        final int driver = newUserId();
        final ParseUserProfile profile = new ParseUserProfile();
        profile.setUserId(driver);
        profile.setTotalDebt(100);
        profile.save();
        ParseObject commission = appSettingForTest("COMMISSION", "10");
        try {
            TaxiOrder order = orderWithStatus(newUserId(), driver, "ORDER_IN_WORK");
            order.setPrice(1505);
            savedRestObject(order);
            // the driver's GPS service runs while he has an order in work
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = new ComponentName(app, DriverGpsService.class);
            // The activity manager is made to report DriverGpsService as running, so the drop is
            // expected to send that service an intent with the STOP_SERVICE action, which is
            // checked at the end.
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
            startOrderMap(driver, order, "DRIVER_ORDERS").findViewById(R.id.orderDropButton).performClick();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(confirm).getMessage().toString().endsWith(" 150KZT)"));
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the commission debt and the profile's total", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // The profile is fetched again on each poll so that its total debt reflects
                    // the server.
                    profile.fetch();
                    return UserDebt.getQuery().whereEqualTo("userId", driver).count() == 1 && profile.getTotalDebt() == 250;
                }
            });
            assertEquals(150, UserDebt.getQuery().whereEqualTo("userId", driver).getFirst().getDebt());
            assertEquals("ORDER_ACTIVE", restOrder(order.getId()).getStatus());
            assertNull(restOrder(order.getId()).getPerformerId());
            waitFor("the driver's GPS service stopped", new Callable<Boolean>() {
                public Boolean call() {
                    Intent service = shadowOf(app).getNextStartedService();
                    return service != null && "STOP_SERVICE".equals(service.getAction())
                            && service.getComponent().getClassName().equals(DriverGpsService.class.getName());
                }
            });
        } finally {
            ParseObject.deleteAll(Arrays.asList(commission, profile));
        }
    }

    /**
     * Marking the order done closes it on the server and then opens a rating dialog for the
     * passenger. Four stars end the screen and must reach both the passenger's REST profile rating
     * and one UserRating row whose rater is this driver.
     */
    @Test
    public void aDoneOrderIsClosedAndThePassengerRated() throws Exception {
        final int driver = newUserId(), passenger = newUserId();
        UserProfile profile = new UserProfile();
        profile.setUserId(passenger);
        // The passenger's REST profile is saved first so that the rating can be read back from it.
        savedRestObject(profile);
        TaxiOrder order = orderWithStatus(passenger, driver, "ORDER_IN_WORK");
        OrderMapActivity activity = startOrderMap(driver, order, "DRIVER_ORDERS");
        activity.findViewById(R.id.orderDoneButton).performClick();
        waitForToast(R.string.order_done);
        assertEquals("ORDER_DONE", restOrder(order.getId()).getStatus());
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.userRatingBar)).setRating(4);
        rating.findViewById(R.id.userRatingOkButton).performClick();
        assertTrue(activity.isFinishing());
        waitFor("the passenger's rating and its row", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Double rating = restRows("user", "where o.userId = " + passenger, UserProfile[].class).get(0).getRating();
                return rating != null && rating == 4.0 && UserRating.getQuery().whereEqualTo("userId", passenger).count() == 1;
            }
        });
        UserRating saved = UserRating.getQuery().whereEqualTo("userId", passenger).getFirst();
        assertEquals(driver, saved.getRater());
        assertEquals(4.0, saved.getRating(), 0);
    }

    /**
     * After setup, the main looper holds a runnable from the activity's code, the camera refresh;
     * after pause, stop and destroy it must hold none.
     */
    @Test
    public void leavingTheMapEndsItsCameraRefresh() {
        ActivityController<OrderMapActivity> controller = Robolectric.buildActivity(OrderMapActivity.class,
                orderMapIntent(newUserId(), activeOrderFrom(newUserId(), LAT, LNG, 900), "ALL_ORDERS")).setup();
        assertTrue(looperHolds(OrderMapActivity.class));
        controller.pause().stop().destroy();
        assertFalse(looperHolds(OrderMapActivity.class));
    }

    /** Whether the main looper holds a runnable of the given class's code. */
    private static boolean looperHolds(Class<?> owner) {
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
                m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(owner.getName() + "$")) return true;
        }
        return false;
    }
}
