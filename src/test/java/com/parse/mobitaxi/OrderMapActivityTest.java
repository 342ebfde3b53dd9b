package com.parse.mobitaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseObject;
import com.parse.mobitaxi.entity.ParseUserProfile;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.UserDebt;
import com.parse.mobitaxi.entity.UserProfile;
import com.parse.mobitaxi.entity.UserRating;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderMapActivityTest extends AppTestCase {

    /** The intent OrdersActivity ("ALL_ORDERS") or DriverOrdersFragment ("DRIVER_ORDERS") builds for an order. */
    private Intent mapIntent(TaxiOrder order, String caller) {
        return new Intent(app, OrderMapActivity.class).putExtra("orderId", order.getId())
                .putExtra("from", order.getFromAddress()).putExtra("to", order.getDestAddress())
                .putExtra("price", order.getPrice()).putExtra("points", order.getPoints())
                .putExtra("priceInCash", order.getPriceInCash()).putExtra("time", order.getTime())
                .putExtra("fromLatitude", order.getFromLatitude()).putExtra("fromLongitude", order.getFromLongitude())
                .putExtra("toLatitude", order.getDestLatitude()).putExtra("toLongitude", order.getDestLongitude())
                .putExtra("activity", caller);
    }

    private TaxiOrder orderInWork(int passenger, int driver, int price) {
        TaxiOrder order = activeOrderFrom(passenger, LAT, LNG, price);
        order.setStatus("ORDER_IN_WORK");
        order.setPerformerId(driver);
        return savedRestObject(order);
    }

    private TaxiOrder restOrder(int id) throws Exception {
        return restRows("taxiorder", "where o.id = " + id, TaxiOrder[].class).get(0);
    }

    @Test
    public void showsThePinsAndTheRouteAndTakesTheOrderOnlyWhileActive() throws Exception {
        final int driver = newUserId();
        signedIn(driver, "+7702" + driver, "TAXI_MODE");
        prefs().edit().putBoolean("SETTINGS_SAVED", true).putString("USER_NAME", "Driver").putString("USER_CAR", "Lada")
                .putString("USER_CAR_NUM", "A001").commit();
        TaxiOrder order = activeOrderFrom(newUserId(), LAT, LNG, 900);
        final OrderMapActivity activity = start(mapIntent(order, "ALL_ORDERS"), OrderMapActivity.class);
        assertEquals("From " + order.getUserId(), ((TextView) activity.findViewById(R.id.orderFromTextView)).getText().toString());
        assertEquals("900", ((TextView) activity.findViewById(R.id.orderPriceTextView)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.orderControlsLinearLayout).getVisibility());
        final GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.orderMap)).getMap();
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.from_pin_half), map.getMarkers().get(0).getIcon());
        assertEquals(new LatLng(LAT + 0.027, LNG), map.getMarkers().get(1).getPosition());
        waitFor("the route", new Callable<Boolean>() {
            public Boolean call() {
                return map.getPolylines().size() > 0;
            }
        });
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(LAT, route.get(0).latitude, 1e-4);
        assertEquals(LAT + 0.027, route.get(route.size() - 1).latitude, 1e-4);

        activity.findViewById(R.id.orderTakeButton).performClick();
        waitFor("the screen closed", new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(Integer.valueOf(driver), restOrder(order.getId()).getPerformerId());

        OrderMapActivity again = start(mapIntent(order, "ALL_ORDERS"), OrderMapActivity.class);
        again.findViewById(R.id.orderTakeButton).performClick();
        waitFor("order_not_active", new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.order_not_active).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void droppingAnOrderInWorkReopensItAndChargesTheCommission() throws Exception {
        final int driver = newUserId();
        signedIn(driver, "+7702" + driver, "TAXI_MODE");
        ParseUserProfile profile = new ParseUserProfile();
        profile.setUserId(driver);
        profile.setTotalDebt(100);
        profile.save();
        ParseObject commission = appSettingForTest("COMMISSION", "10");
        try {
            final TaxiOrder order = orderInWork(newUserId(), driver, 1505);
            OrderMapActivity activity = start(mapIntent(order, "DRIVER_ORDERS"), OrderMapActivity.class);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.driverOrderControlsLinearLayout).getVisibility());
            activity.findViewById(R.id.orderDropButton).performClick();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(confirm).getMessage().toString().endsWith(" 150KZT)"));
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the commission debt", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return UserDebt.getQuery().whereEqualTo("userId", driver).count() == 1;
                }
            });
            assertEquals(150, UserDebt.getQuery().whereEqualTo("userId", driver).getFirst().getDebt());
            TaxiOrder reopened = restOrder(order.getId());
            assertEquals("ORDER_ACTIVE", reopened.getStatus());
            assertNull(reopened.getPerformerId());
            profile.fetch();
            assertEquals(250, profile.getTotalDebt());
        } finally {
            ParseObject.deleteAll(Arrays.asList(commission, profile));
        }
    }

    @Test
    public void aDoneOrderIsClosedAndThePassengerRated() throws Exception {
        final int driver = newUserId(), passenger = newUserId();
        signedIn(driver, "+7702" + driver, "TAXI_MODE");
        UserProfile profile = new UserProfile();
        profile.setUserId(passenger);
        profile.setName("Passenger");
        savedRestObject(profile);
        TaxiOrder order = orderInWork(passenger, driver, 900);
        final OrderMapActivity activity = start(mapIntent(order, "DRIVER_ORDERS"), OrderMapActivity.class);
        activity.findViewById(R.id.orderDoneButton).performClick();
        waitFor("the rating dialog", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.userRatingBar) != null;
            }
        });
        assertEquals("ORDER_DONE", restOrder(order.getId()).getStatus());
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.userRatingBar)).setRating(4);
        rating.findViewById(R.id.userRatingOkButton).performClick();
        assertTrue(activity.isFinishing());
        waitFor("the passenger's rating", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                List<UserProfile> saved = restRows("user", "where o.userId = " + passenger, UserProfile[].class);
                return saved.get(0).getRating() != null && saved.get(0).getRating() == 4.0;
            }
        });
        UserRating saved = UserRating.getQuery().whereEqualTo("userId", passenger).getFirst();
        assertEquals(driver, saved.getRater());
        assertEquals(4.0, saved.getRating(), 0);
    }
}
