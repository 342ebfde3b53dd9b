/*
 * Drives the passenger home screen TaxiOrderActivity2 through the pickup (from a location fix or a
 * chooser result), the destination (from the map), the options panel and safe trip. It also covers
 * the checks that run before an order is made, saving the order, and the driver rating dialog
 * opened from an intent. Results are checked on views, toasts, dialogs, started activities and
 * services, and on rows read back through the app's own finders. Background work is awaited with
 * waitFor conditions, except where idleFor gives a negative result time to show. Server
 * AppSettings changed by useSetting are queued in restore and undone by restoreSettings after each
 * test.
 */
package com.parse.mobitaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.SaveMTCallback;
import com.parse.mobitaxi.entity.AppSettings;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.UserProfile;
import com.parse.mobitaxi.entity.UserCarRating;
import com.parse.mobitaxi.entity.UserRating;
import com.parse.mobitaxi.service.ControlGpsService;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TaxiOrderActivity2Test extends AppTestCase {

    /** Dostyk avenue 85, some 5 km from the phone. */
    private static final double DEST_LAT = 43.2330;
    private static final double DEST_LNG = 76.9560;

    /**
     * Holds the undo steps for useSetting. Each step is inserted at the front, so restoreSettings
     * runs them newest first. When one name is set twice, as the only-stations test does with 0
     * and then 2, the first undo puts back 0. The second then puts back the value from before the
     * test, or deletes the row the test created.
     */
    private final List<Runnable> restore = new ArrayList<Runnable>();

    @After
    public void restoreSettings() {
        for (Runnable r : restore) {
            r.run();
        }
    }

    @Test
    public void thePickupAddressComesFromTheCurrentLocation() {
        TaxiOrderActivity2 home = startPassengerHome(newUserId());
        // The pickup text fills in asynchronously from the location, so it is awaited before the
        // COUNTRY_CODE preference is checked.
        waitForText(home, R.id.fromTextView, "проспект Абая, 52");
        assertEquals("KZ", prefs().getString("COUNTRY_CODE", null));
    }

    @Test
    public void theOptionsPanelCommentCounterAndHelpTexts() throws ParseException {
        // Each help text gets a value unique to this run through newUserId, so a text left by an
        // earlier run cannot satisfy the wait below.
        String[] names = {"FINAL_PRICE_HELP_EN", "SAFE_TRIP_HELP_EN", "ONLY_TAXI_STATIONS_HELP_EN"};
        for (String name : names) {
            useSetting(name, name + " text " + newUserId());
        }
        TaxiOrderActivity2 home = startPassengerHome(newUserId());
        View panel = home.findViewById(R.id.optionsRelativeLayout);
        assertEquals(View.GONE, panel.getVisibility());
        // The text and the arrow image toggle the same panel: the first tap opens it and the
        // second closes it.
        home.findViewById(R.id.showHideOptionsTextView).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        home.findViewById(R.id.showHideOptionsImageView).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        TextView counter = (TextView) home.findViewById(R.id.commentCharCountTextView);
        // The counter shows the characters left out of 150: an empty comment gives 150, and the
        // eight characters of Two bags leave 142.
        assertEquals("150", counter.getText().toString());
        ((EditText) home.findViewById(R.id.orderCommentEditText)).setText("Two bags");
        assertEquals("142", counter.getText().toString());

        int[] icons = {R.id.finalPriceHelpImageView, R.id.safeTripHelpImageView, R.id.onlyTaxiStationsHelpImageView};
        for (int i = 0; i < icons.length; i++) {
            home.findViewById(icons[i]).performClick();
            final TextView help = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.contextHelpTextView);
            // The expected text comes from the app's own settings lookup, and the dialog's text
            // may arrive later, so it is awaited for each icon. The icons and the names are
            // matched by index.
            final String expected = MobiTaxiUtil.getAppSettings(names[i]);
            waitFor(names[i], new Callable<Boolean>() {
                public Boolean call() {
                    return help.getText().toString().equals(expected);
                }
            });
        }
    }

    @Test
    public void safeTripWithoutASafetyListOffersTheSafetySettings() {
        TaxiOrderActivity2 home = startPassengerHome(newUserId());
        android.widget.CheckBox safeTrip = (android.widget.CheckBox) home.findViewById(R.id.safeTripSwitch);
        safeTrip.performClick();
        // Here SAFETY_LIST_EXISTS is not set, unlike in the safe-trip order test, so the tap is
        // refused. The switch stays unchecked and an alert offers the safety settings instead.
        assertFalse(safeTrip.isChecked());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.edit_safety_settings), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SafetySettingsActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void theOnlyStationsOptionShowsWhenThereAreTaxiStations() throws ParseException {
        useSetting("NUMBER_OF_TAXI_STATIONS", "0");
        TaxiOrderActivity2 home = startPassengerHome(newUserId());
        // A hidden row would pass the check at once, so the test idles about 1.5 seconds to give
        // the screen's background work time before asserting that the row stayed GONE.
        idleFor(1500);
        assertEquals(View.GONE, home.findViewById(R.id.onlyStationsRelativeLayout).getVisibility());

        useSetting("NUMBER_OF_TAXI_STATIONS", "2");
        // A second home screen is started after the setting changes to 2, and its option row must
        // turn VISIBLE.
        final View stations = start(TaxiOrderActivity2.class).findViewById(R.id.onlyStationsRelativeLayout);
        waitFor("the only-stations option", new Callable<Boolean>() {
            public Boolean call() {
                return stations.getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void aDriverIdInTheIntentOpensTheRatingDialog() {
        signedIn(newUserId(), "+77010000001", "PASSENGER_MODE");
        // As the "order done" push notification opens the home screen.
        Intent intent = new Intent(app, TaxiOrderActivity2.class);
        intent.putExtra("performerId", newUserId());
        start(intent, TaxiOrderActivity2.class);
        // The performerId extra alone makes the screen open the rating dialog at start, with five
        // stars preset.
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        assertEquals(5f, ((RatingBar) rating.findViewById(R.id.driverRatingBar)).getRating(), 0f);
    }

    @Test
    public void ratingTheSameDriverAgainReplacesTheEarlierRatingInHisAverage() throws Exception {
        int passenger = newUserId();
        final int driver = passenger + 1;
        UserProfile profile = new UserProfile();
        profile.setUserId(driver);
        // The driver needs a profile row, because driverRatingOtherThan reads the rating back from
        // it.
        savedRestObject(profile);
        signedIn(passenger, "+7701" + passenger, "PASSENGER_MODE");
        // In the first rating the dialog shows 5 and the passenger gives 4, so the average of that
        // single rating is 4.0.
        rateDriver(driver, 5, 4);
        assertEquals(4.0, driverRatingOtherThan(driver, null), 0);
        // The second rating starts only after the first is stored as one UserRating row and one
        // UserCarRating row for the driver.
        waitFor("the saved ratings", new Callable<Boolean>() {
            public Boolean call() throws ParseException {
                return ParseQuery.getQuery(UserRating.class).whereEqualTo("userId", driver).count() == 1
                        && ParseQuery.getQuery(UserCarRating.class).whereEqualTo("userId", driver).count() == 1;
            }
        });
        // In the second rating the dialog shows 4 and the passenger gives 2. The average becomes
        // 2.0, not (4 + 2) / 2 = 3.0, because the passenger's earlier rating is replaced.
        rateDriver(driver, 4, 2);
        assertEquals(2.0, driverRatingOtherThan(driver, 4.0), 0);
    }

    /** Opens the driver's rating dialog as the "order done" push does, waits for the rating it shows first, gives the stars. */
    private void rateDriver(int driver, final float shown, float stars) {
        start(new Intent(app, TaxiOrderActivity2.class).putExtra("performerId", driver), TaxiOrderActivity2.class);
        Dialog rating = ShadowDialog.getLatestDialog();
        final RatingBar bar = (RatingBar) rating.findViewById(R.id.driverRatingBar);
        // The stars are set only after the bar shows the expected starting value, so a value that
        // loads later cannot overwrite the new stars.
        waitFor("the rating shown", new Callable<Boolean>() {
            public Boolean call() {
                return bar.getRating() == shown;
            }
        });
        bar.setRating(stars);
        rating.findViewById(R.id.userRatingOkButton).performClick();
    }

    /** The rating on the driver's profile, once it is set and differs from the given one. */
    private double driverRatingOtherThan(final int driver, final Double old) {
        // A one-slot array carries the value out of the anonymous Callable, whose captured locals
        // must be final.
        final Double[] rating = new Double[1];
        waitFor("the driver's new rating", new Callable<Boolean>() {
            public Boolean call() throws java.io.IOException {
                rating[0] = restRows("user", "where o.userId = " + driver, UserProfile[].class).get(0).getRating();
                // Passing null accepts the first non-null rating. Passing the previous value waits
                // until a new average replaces it, for example 4.0 and then 2.0. The get(0) call
                // needs the profile row to exist.
                return rating[0] != null && !rating[0].equals(old);
            }
        });
        return rating[0];
    }

    @Test
    public void doubleBackOffersTheRateDialog() {
        // Clears RATE so the outcome does not depend on a value stored by an earlier run.
        prefs().edit().remove("RATE").commit();
        TaxiOrderActivity2 home = startPassengerHome(newUserId());
        home.onBackPressed();
        assertEquals(home.getString(R.string.click_back_again), ShadowToast.getTextOfLatestToast());
        // The first back press only warns with a toast and creates no dialog, so the latest alert
        // is still null.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        home.onBackPressed();
        assertEquals(home.getString(R.string.rate_application),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aSafeTripOrderIsSavedAsFilledStartsControlAndOpensMyOrders() {
        final int userId = newUserId();
        // With SAFETY_LIST_EXISTS set, the safe trip switch can be turned on, unlike in the test
        // without a safety list.
        prefs().edit().putBoolean("SAFETY_LIST_EXISTS", true).commit();
        TaxiOrderActivity2 home = startPassengerHome(userId);
        moveTo(LAT, LNG);
        waitForText(home, R.id.fromTextView, "проспект Абая, 52");
        chooseDestinationOnMap(home, DEST_LAT, DEST_LNG, "проспект Достык, 85");
        assertEquals("проспект Достык, 85", ((TextView) home.findViewById(R.id.destTextView)).getText().toString());
        ((EditText) home.findViewById(R.id.orderPriceEditText)).setText("700");
        ((EditText) home.findViewById(R.id.orderCommentEditText)).setText("Two bags");
        home.findViewById(R.id.showHideOptionsTextView).performClick();
        home.findViewById(R.id.safeTripSwitch).performClick();
        home.findViewById(R.id.makeOrderButton).performClick();

        assertEquals(PassengerOrdersActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        assertEquals(home.getString(R.string.order_accepted_for_processing), ShadowToast.getTextOfLatestToast());
        Intent control = null;
        // Every started service is drained from the queue and the last ControlGpsService intent is
        // kept, so other services started alongside it do not hide it.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (ControlGpsService.class.getName().equals(service.getComponent().getClassName())) {
                control = service;
            }
        }
        assertNotNull(control);
        assertEquals("START_SERVICE", control.getAction());

        List<TaxiOrder> orders = ordersOf(userId);
        assertEquals(1, orders.size());
        TaxiOrder order = orders.get(0);
        assertEquals("ORDER_ACTIVE", order.getStatus());
        assertEquals("проспект Абая, 52", order.getFromAddress());
        assertEquals("проспект Достык, 85", order.getDestAddress());
        assertEquals(LAT, order.getFromLatitude(), 1e-9);
        assertEquals(DEST_LAT, order.getDestLatitude(), 1e-9);
        assertEquals("Алматы, Казахстан", order.getCity());
        assertEquals(Integer.valueOf(700), order.getPrice());
        assertEquals(Integer.valueOf(700), order.getPriceInCash());
        assertEquals("Two bags", order.getComment());
        // Safe trip marks the order as controlled. The whole price of 700 is also recorded as
        // cash, and points pay is off.
        assertTrue(order.isControlled());
        assertFalse(order.getPointsPay());
        assertEquals(null, order.getTaxiStationId());
        String shown = ((TextView) home.findViewById(R.id.timeTextView)).getText().toString();
        // The time view shows a prefix, then a space and the order's time string.
        assertTrue(shown, shown.endsWith(" " + order.getTime()));
    }

    @Test
    public void anOrderNeedsBothPointsADistanceAPriceAndNoActiveOrderThere() {
        final int userId = newUserId();
        final TaxiOrderActivity2 home = startPassengerHome(userId);
        View make = home.findViewById(R.id.makeOrderButton);
        make.performClick();
        // With no destination set, the first refusal asks the user to show the points on the map.
        assertEquals(home.getString(R.string.show_on_map), ShadowToast.getTextOfLatestToast());

        moveTo(LAT, LNG);
        // A destination 0.001 degrees north and east of the pickup is about 137 m away at this
        // latitude (111 m by 81 m), and it is refused as too short.
        chooseDestinationOnMap(home, LAT + 0.001, LNG + 0.001, "проспект Абая, 52");
        make.performClick();
        assertEquals(home.getString(R.string.small_order_distance), ShadowToast.getTextOfLatestToast());

        chooseDestinationOnMap(home, DEST_LAT, DEST_LNG, "проспект Достык, 85");
        make.performClick();
        // A valid destination without a price is refused next, so the checks run in the order
        // points, distance, price.
        assertEquals(home.getString(R.string.price_greater_zero), ShadowToast.getTextOfLatestToast());

        TaxiOrder active = new TaxiOrder();
        active.setUserId(userId);
        active.setStatus("ORDER_ACTIVE");
        // The seeded active order's pickup is 0.0005 degrees north, about 55 m away, and the test
        // expects it to count as an active order at the same place.
        active.setFromLatitude(LAT + 0.0005);
        active.setFromLongitude(LNG);
        final boolean[] saved = new boolean[1];
        active.saveInBackground(new SaveMTCallback<TaxiOrder>() {
            public void done(TaxiOrder order, Exception e) {
                saved[0] = e == null;
            }
        });
        waitFor("the active order", new Callable<Boolean>() {
            public Boolean call() {
                return saved[0];
            }
        });
        ((EditText) home.findViewById(R.id.orderPriceEditText)).setText("700");
        make.performClick();
        // The active-order check is asynchronous, so the refusal toast is awaited.
        waitFor("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return home.getString(R.string.exists_active_order).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Only the seeded order exists afterwards, so the refused attempt saved nothing.
        assertEquals(1, ordersOf(userId).size());
    }

    @Test
    public void aPickupChosenOnTheMapOutlastsALateLocationFix() {
        final int userId = newUserId();
        TaxiOrderActivity2 home = startPassengerHome(userId);
        home.findViewById(R.id.fromTextView).performClick();
        // the chooser's answer for Tole bi 59, before the phone's first fix
        shadowOf(home).receiveResult(nextStarted(home), 1, new Intent().putExtra("address", "улица Толе би, 59")
                .putExtra("latitude", 43.2533).putExtra("longitude", 76.9296));
        // The chooser result is given with request code 1 before any fix arrives. The later fix at
        // the home location must not replace it, so the order keeps the chosen address and
        // latitude.
        moveTo(LAT, LNG);
        chooseDestinationOnMap(home, DEST_LAT, DEST_LNG, "проспект Достык, 85");
        TaxiOrder order = orderMade(home, userId);
        assertEquals("улица Толе би, 59", order.getFromAddress());
        assertEquals(43.2533, order.getFromLatitude(), 1e-9);
    }

    @Test
    public void theOrderTakesTheCountryOfThePickupPlace() {
        final int userId = newUserId();
        TaxiOrderActivity2 home = startPassengerHome(userId);
        chooseDestinationOnMap(home, DEST_LAT, DEST_LNG, "проспект Достык, 85");
        // the phone's first fix comes after the destination
        moveTo(43.2533, 76.9296);
        // The first fix arrives after the destination was chosen. Waiting for its address before
        // ordering lets the test assert that the order's country is the pickup's, Kazakhstan.
        waitForText(home, R.id.fromTextView, "улица Толе би, 59");
        assertEquals("Казахстан", orderMade(home, userId).getCountry());
    }

    @Test
    public void anOrderWhoseSaveFailedCanBeSentAgain() throws Exception {
        final int userId = newUserId();
        TaxiOrderActivity2 home = startPassengerHome(userId);
        moveTo(LAT, LNG);
        waitForText(home, R.id.fromTextView, "проспект Абая, 52");
        chooseDestinationOnMap(home, DEST_LAT, DEST_LNG, "проспект Достык, 85");
        ((EditText) home.findViewById(R.id.orderPriceEditText)).setText("700");
        View make = home.findViewById(R.id.makeOrderButton);
        // orderSavesFail is paired with networkBack in finally, so a wait that fails still
        // restores the network for the rest of this test and for later tests.
        orderSavesFail();
        try {
            make.performClick();
            final Dialog progress = ShadowDialog.getLatestDialog();
            waitFor("the failed save", new Callable<Boolean>() {
                public Boolean call() {
                    // The progress dialog closing marks the end of the failed save.
                    return !progress.isShowing();
                }
            });
        } finally {
            networkBack();
        }
        // After the failure the button is enabled again and nothing is stored, so the retry
        // through orderMade must save exactly one order, priced 700.
        assertTrue(make.isEnabled());
        assertEquals(0, ordersOf(userId).size());
        assertEquals(700, orderMade(home, userId).getPrice().intValue());
    }

    /** Sets the price 700, taps the order button and answers the one order saved once My orders opens. */
    private TaxiOrder orderMade(TaxiOrderActivity2 home, int userId) {
        ((EditText) home.findViewById(R.id.orderPriceEditText)).setText("700");
        home.findViewById(R.id.makeOrderButton).performClick();
        // The order is read only after My orders has started, and the one-order assertion fails if
        // an earlier attempt left a second row.
        assertEquals(PassengerOrdersActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        List<TaxiOrder> orders = ordersOf(userId);
        assertEquals(1, orders.size());
        return orders.get(0);
    }

    private void waitForText(TaxiOrderActivity2 home, int id, final String text) {
        final TextView view = (TextView) home.findViewById(id);
        waitFor(text, new Callable<Boolean>() {
            public Boolean call() {
                // The whole text must match exactly, so a partial or different address keeps the
                // wait going.
                return view.getText().toString().equals(text);
            }
        });
    }

    private void idleFor(long millis) {
        // Calls idle and then sleeps 50 ms until the wall-clock deadline passes, so 1500 ms gives
        // about 30 rounds. An interrupt is turned into an AssertionError so the test fails.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private List<TaxiOrder> ordersOf(int userId) {
        // The list is a holder that the callback fills once. A null decode is stored as an empty
        // list, so the wait below still ends.
        final List<List<TaxiOrder>> found = new ArrayList<List<TaxiOrder>>();
        TaxiOrder.findByQueryInBackground("where o.userId = " + userId, new FindMTCallback<TaxiOrder>() {
            public void done(String json, Exception e) {
                List<TaxiOrder> orders = MobiTaxiUtil.stringToArray(json, TaxiOrder[].class);
                found.add(orders == null ? new ArrayList<TaxiOrder>() : orders);
            }
        });
        waitFor("the user's orders", new Callable<Boolean>() {
            public Boolean call() {
                return !found.isEmpty();
            }
        });
        return found.get(0);
    }

    /** Gives every AppSettings row of the name the value (a new row when there is none), restored after the test. */
    private void useSetting(final String name, String value) throws ParseException {
        // Reads every row with the name synchronously. When there is none, a row is created and
        // its undo step deletes it, and the loop below then has nothing to do.
        List<AppSettings> rows = AppSettings.getQuery().whereEqualTo("name", name).find();
        if (rows.isEmpty()) {
            final AppSettings row = new AppSettings();
            row.setName(name);
            row.setValue(value);
            row.save();
            restore.add(0, new Runnable() {
                public void run() {
                    try {
                        row.delete();
                    } catch (ParseException e) {
                        throw new AssertionError(e);
                    }
                }
            });
        }
        for (final AppSettings row : rows) {
            // Each row's old value is captured before it is overwritten, and the row's undo step
            // saves that value back.
            final String old = row.getValue();
            row.setValue(value);
            row.save();
            restore.add(0, new Runnable() {
                public void run() {
                    try {
                        row.setValue(old);
                        row.save();
                    } catch (ParseException e) {
                        throw new AssertionError(e);
                    }
                }
            });
        }
    }
}
