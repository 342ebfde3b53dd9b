package com.parse.mobitaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseObject;
import com.parse.mobitaxi.entity.CameraLocation;
import com.parse.mobitaxi.entity.DriverFilter;
import com.parse.mobitaxi.entity.DriverTariff2;
import com.parse.mobitaxi.entity.OrderBid;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.UserLocation2;
import com.parse.mobitaxi.service.GpsService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NearbyOrdersActivityTest extends AppTestCase {

    private NearbyOrdersActivity startMap(int driverId) {
        Intent routed = driverHomeIntent(driverId, "MAP_MODE");
        assertEquals(NearbyOrdersActivity.class.getName(), routed.getComponent().getClassName());
        return start(routed, NearbyOrdersActivity.class);
    }

    private static GoogleMap map(NearbyOrdersActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private Marker markerAt(final GoogleMap map, final double lat, final double lng, final int icon) {
        final Marker[] found = new Marker[1];
        waitFor("a marker at " + lat + "," + lng, new Callable<Boolean>() {
            public Boolean call() {
                for (Marker m : map.getMarkers()) {
                    if (Math.abs(m.getPosition().latitude - lat) < 1e-7 && Math.abs(m.getPosition().longitude - lng) < 1e-7
                            && m.getIcon().equals(BitmapDescriptorFactory.fromResource(icon))) found[0] = m;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private void waitForToast(final int text) {
        waitFor("toast " + app.getString(text), new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(app.getString(text));
            }
        });
    }

    private static double place() {
        return (Math.random() - 0.5) * 0.04;
    }

    @Test
    public void showsTheNearbyActiveOrdersAsPinsAndSavesTheDriversLocation() throws Exception {
        final int driver = newUserId();
        double lat = LAT + place(), lng = LNG + place();
        activeOrderFrom(newUserId(), lat, lng, 900);
        NearbyOrdersActivity activity = startMap(driver);
        assertEquals(GpsService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        markerAt(map(activity), lat, lng, R.drawable.passenger_pin_small);
        activeOrderFrom(newUserId(), lat + 0.001, lng, 800);
        markerAt(map(activity), lat + 0.001, lng, R.drawable.passenger_pin_small);

        moveTo(LAT + 0.001, LNG);
        waitFor("the driver's saved location", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                List<UserLocation2> saved = restRows("location", "where o.userId = " + driver, UserLocation2[].class);
                return saved.size() == 1 && Math.abs(saved.get(0).getLatitude() - (LAT + 0.001)) < 1e-9;
            }
        });
        assertEquals(String.valueOf(LAT + 0.001), prefs().getString("userLatitude", null));
    }

    @Test
    public void theRadiusButtonsTheDrawerShareBackTwiceAndTheListSwitch() {
        NearbyOrdersActivity activity = startMap(newUserId());
        activity.findViewById(R.id.decreaseRadiusButton).performClick();
        assertEquals(24, prefs().getInt("RADIUS_KM", 0));
        assertEquals(app.getString(R.string.orders_in_km) + " 24km", ShadowToast.getTextOfLatestToast());
        View increase = activity.findViewById(R.id.increaseRadiusButton);
        increase.performClick();
        assertEquals(25, prefs().getInt("RADIUS_KM", 0));
        assertFalse(increase.isEnabled());

        android.widget.ListView drawer = (android.widget.ListView) activity.findViewById(R.id.drawerListView);
        shadowOf(drawer).performItemClick(2);
        assertEquals(DriverTariffActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        activity.onBackPressed();
        assertEquals(app.getString(R.string.click_back_again), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertEquals(app.getString(R.string.rate_application), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        activity.findViewById(R.id.changeToListButton).performClick();
        assertEquals(OrdersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("LIST_MODE", prefs().getString("ORDER_MODE", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theOrderDialogShowsMyTariffPriceAndTakesTheOrder() {
        final int driver = newUserId();
        DriverTariff2 tariff = new DriverTariff2();
        tariff.setUserId(driver);
        tariff.setKmAmount(100);
        tariff.setForTakeAmount(200);
        savedRestObject(tariff);
        prefs().edit().putBoolean("SETTINGS_SAVED", true).putString("USER_NAME", "Driver").putString("USER_CAR", "Lada")
                .putString("USER_CAR_NUM", "A001").commit();
        double lat = LAT + place(), lng = LNG + place();
        final TaxiOrder order = activeOrderFrom(newUserId(), lat, lng, 900);
        NearbyOrdersActivity activity = startMap(driver);
        assertTrue(activity.onMarkerClick(markerAt(map(activity), lat, lng, R.drawable.passenger_pin_small)));

        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("From " + order.getUserId(), ((TextView) dialog.findViewById(R.id.orderAddressFromMain)).getText().toString());
        assertEquals("To " + order.getUserId(), ((TextView) dialog.findViewById(R.id.orderAddressToMain)).getText().toString());
        assertEquals(app.getString(R.string.today) + " 12:00", ((TextView) dialog.findViewById(R.id.orderTime)).getText().toString());
        assertEquals("3,00" + app.getString(R.string.kilometer),
                ((TextView) dialog.findViewById(R.id.orderDistance)).getText().toString().replace('.', ','));
        assertEquals(View.GONE, dialog.findViewById(R.id.offerPriceFromMapButton).getVisibility());
        waitFor("my price by my tariff", new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) dialog.findViewById(R.id.orderPrice)).getText().toString()
                        .equals("900 (" + app.getString(R.string.my_price) + ": 500KZT)");
            }
        });

        dialog.findViewById(R.id.takeOrderFromMapButton).performClick();
        assertEquals(DriverOrdersActivity2.class.getName(), nextStarted(activity).getComponent().getClassName());
        waitFor("the order taken", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                TaxiOrder saved = restRows("taxiorder", "where o.id = " + order.getId(), TaxiOrder[].class).get(0);
                return "ORDER_IN_WORK".equals(saved.getStatus()) && saved.getPerformerId() == driver;
            }
        });
    }

    @Test
    public void anOrderTakenMeanwhileIsNotActive() throws Exception {
        double lat = LAT + place(), lng = LNG + place();
        TaxiOrder order = activeOrderFrom(newUserId(), lat, lng, 900);
        NearbyOrdersActivity activity = startMap(newUserId());
        Marker marker = markerAt(map(activity), lat, lng, R.drawable.passenger_pin_small);
        order.setStatus("ORDER_IN_WORK");
        order.setPerformerId(7);
        savedRestObject(order);

        activity.onMarkerClick(marker);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.takeOrderFromMapButton).performClick();
        waitForToast(R.string.order_not_active);
        assertEquals(Integer.valueOf(7), restRows("taxiorder", "where o.id = " + order.getId(), TaxiOrder[].class).get(0).getPerformerId());
    }

    @Test
    public void aPriceOfferIsSavedForTheOrderAndMovesInBidSteps() throws Exception {
        final int driver = newUserId();
        prefs().edit().putInt("BID_STEP", 100).commit();
        double lat = LAT + place(), lng = LNG + place();
        final TaxiOrder order = activeOrderFrom(newUserId(), lat, lng, 100);
        order.setPointsPay(true);
        savedRestObject(order);
        NearbyOrdersActivity activity = startMap(driver);
        Marker marker = markerAt(map(activity), lat, lng, R.drawable.passenger_pin_small);

        for (int round = 0; round < 2; round++) {
            activity.onMarkerClick(marker);
            AlertDialog orderDialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(View.GONE, orderDialog.findViewById(R.id.takeOrderFromMapButton).getVisibility());
            orderDialog.findViewById(R.id.offerPriceFromMapButton).performClick();
            Dialog priceDialog = ShadowDialog.getLatestDialog();
            final TextView price = (TextView) priceDialog.findViewById(R.id.priceOfferTextView);
            pauseFor(1500);
            assertEquals(round == 0 ? "100" : "300", price.getText().toString());
            priceDialog.findViewById(R.id.priceDownButton).performClick();
            assertEquals(round == 0 ? "100" : "200", price.getText().toString());
            priceDialog.findViewById(R.id.priceUpButton).performClick();
            priceDialog.findViewById(R.id.priceUpButton).performClick();
            priceDialog.findViewById(R.id.okButton).performClick();
            final String offered = round == 0 ? "300" : "400";
            waitFor("the bid " + offered, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    List<OrderBid> bids = restRows("orderbid", "where o.orderId = " + order.getId(), OrderBid[].class);
                    return bids.size() == 1 && bids.get(0).getUserId() == driver && String.valueOf(bids.get(0).getPrice()).equals(offered);
                }
            });
        }
    }

    @Test
    public void theFilterSavesRatingAndCancelsAndResetsThem() throws Exception {
        final int driver = newUserId();
        NearbyOrdersActivity activity = startMap(driver);
        ((Switch) activity.findViewById(R.id.filterSwitch)).performClick();
        assertTrue(prefs().getBoolean("considerPrice", false));

        activity.findViewById(R.id.filterUserButton).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        pauseFor(1000);
        assertEquals("", ((EditText) filter.findViewById(R.id.userFilterRatingEditText)).getText().toString());
        assertTrue(((Switch) filter.findViewById(R.id.filterSwitch)).isChecked());
        ((EditText) filter.findViewById(R.id.userFilterRatingEditText)).setText("4.5");
        ((EditText) filter.findViewById(R.id.userFilterCancelsEditText)).setText("2");
        filter.findViewById(R.id.filterSwitch).performClick();
        filter.findViewById(R.id.filterSaveButton).performClick();
        assertFalse(prefs().getBoolean("considerPrice", true));
        waitFor("the saved filter", new Callable<Boolean>() {
            public Boolean call() {
                return "4.5".equals(prefs().getString("userFilterRating", null)) && "2".equals(prefs().getString("userFilterCancels", null));
            }
        });
        List<DriverFilter> saved = DriverFilter.getQuery().whereEqualTo("userId", driver).find();
        assertEquals(1, saved.size());
        assertEquals(4.5, saved.get(0).getMinRating(), 0);
        assertEquals(2, saved.get(0).getMaxCancel());

        activity.findViewById(R.id.filterUserButton).performClick();
        filter = ShadowDialog.getLatestDialog();
        assertEquals("4.5", ((EditText) filter.findViewById(R.id.userFilterRatingEditText)).getText().toString());
        filter.findViewById(R.id.filterResetButton).performClick();
        waitFor("the reset filter", new Callable<Boolean>() {
            public Boolean call() {
                return "0".equals(prefs().getString("userFilterRating", null)) && "0".equals(prefs().getString("userFilterCancels", null));
            }
        });
        saved = DriverFilter.getQuery().whereEqualTo("userId", driver).find();
        assertEquals(1, saved.size());
        assertEquals(0, saved.get(0).getMinRating(), 0);
        assertEquals(0, saved.get(0).getMaxCancel());
    }

    @Test
    public void aCameraReportedNearAnOldOneReStampsItElseANewOneIsSaved() throws Exception {
        final int driver = newUserId();
        final double lat = LAT + place(), lng = LNG + place();
        List<ParseObject> made = new java.util.ArrayList<ParseObject>(Arrays.asList(
                appSettingForTest("CAMERA_LIFETIME", "60"), appSettingForTest("SAME_CAMERA_RADIUS", "0.1")));
        try {
            CameraLocation old = new CameraLocation();
            old.setUserId(driver);
            old.setLatitude(lat + 0.0003);
            old.setLongitude(lng);
            old.setDetectedTime(new Date(System.currentTimeMillis() - 40 * 60 * 1000));
            old.save();
            made.add(old);
            NearbyOrdersActivity activity = startMap(driver);
            GoogleMap map = map(activity);
            markerAt(map, lat + 0.0003, lng, R.drawable.ic_camera_old);

            moveTo(lat, lng);
            idle();
            activity.findViewById(R.id.cameraDetectedButton).performClick();
            waitForToast(R.string.camera_already_exists);
            markerAt(map, lat + 0.0003, lng, R.drawable.ic_camera);

            moveTo(lat + 0.01, lng);
            idle();
            activity.findViewById(R.id.cameraDetectedButton).performClick();
            waitForToast(R.string.camera_installed);
            markerAt(map, lat + 0.01, lng, R.drawable.ic_camera);

            prefs().edit().putString("USER_ROLE", "ROLE_ADMIN").commit();
            View surface = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
            long t = SystemClock.uptimeMillis();
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
            surface.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
            markerAt(map, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, R.drawable.ic_camera);
            List<CameraLocation> cameras = CameraLocation.getQuery().whereEqualTo("userId", driver).find();
            made.addAll(cameras);
            assertEquals(3, cameras.size());

            activity.findViewById(R.id.cameraFilterButton).performClick();
            assertEquals(app.getString(R.string.cameras_off), ShadowToast.getTextOfLatestToast());
            for (Marker m : map.getMarkers()) {
                assertFalse(m.getIcon().equals(BitmapDescriptorFactory.fromResource(R.drawable.ic_camera)));
            }
        } finally {
            ParseObject.deleteAll(made);
        }
    }
}
