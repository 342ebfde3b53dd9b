/*
 * Robolectric cases for the driver's tariff screen opened with no extras, for how a saved tariff
 * filters the order list, and for the commission link. saveTariff is the shared path. It waits
 * until the loaded tariff has reached the preferences, types the per-km and take amounts and taps
 * save. It then waits until the preferences hold the new per-km amount, because the screen
 * finishes before the save lands. App settings made for a case are deleted in a finally block so
 * other cases do not read them.
 */
package com.parse.mobitaxi;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.mobitaxi.entity.DriverTariff2;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DriverTariffActivityTest extends AppTestCase {

    /** Opened from the drawer, with no extras. */
    private DriverTariffActivity startTariff(int driver) {
        signedIn(driver, "+7702" + driver, "TAXI_MODE");
        return start(DriverTariffActivity.class);
    }

    private static EditText field(DriverTariffActivity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    /**
     * km is compared as text with the stored int, so it must be written as the int prints, e.g.
     * "120" matches 120.
     */
    private void saveTariff(final DriverTariffActivity activity, final String km, String take) {
        waitFor("the tariff loaded", new Callable<Boolean>() {
            public Boolean call() {
                // -1 is the default when KM_AMOUNT is missing, so this waits for the loaded tariff
                // to be written; for a driver with no stored tariff the screen must still write a
                // value here or the wait fails.
                return prefs().getInt("KM_AMOUNT", -1) != -1;
            }
        });
        field(activity, R.id.driverKmAmountEditText).setText(km);
        field(activity, R.id.driverForTakeAmountEditText).setText(take);
        activity.findViewById(R.id.saveDriverTariffButton).performClick();
        // The screen finishes on the tap itself, before the save has come back.
        assertTrue(activity.isFinishing());
        waitFor("the tariff saved", new Callable<Boolean>() {
            public Boolean call() {
                return String.valueOf(prefs().getInt("KM_AMOUNT", -1)).equals(km);
            }
        });
    }

    @Test
    public void loadsTheTariffSavesChangesToTheServerAndThePreferencesAndShowsTheCommissionFromAppSettings() throws Exception {
        int driver = newUserId();
        DriverTariff2 tariff = new DriverTariff2();
        tariff.setUserId(driver);
        tariff.setMinAmount(500);
        tariff.setKmAmount(100);
        // The stored tariff sets no bid step; the screen is expected to show 50 for it.
        savedRestObject(tariff);
        List<ParseObject> settings = Arrays.<ParseObject>asList(appSettingForTest("TEXT_PART_1_EN", "Pay"),
                appSettingForTest("COMMISSION", "10"), appSettingForTest("TEXT_PART_2_EN", "at terminals"),
                appSettingForTest("TERMINAL_MAP_LINK", "http://127.0.0.1:8090/terminals"));
        try {
            DriverTariffActivity activity = startTariff(driver);
            waitForText(field(activity, R.id.driverKmAmountEditText), "100");
            // The commission line joins TEXT_PART_1_EN, COMMISSION with a percent sign,
            // TEXT_PART_2_EN and the terminals_map string, separated by spaces.
            waitForText(activity.findViewById(R.id.commissionTextView), "Pay 10% at terminals " + app.getString(R.string.terminals_map));
            assertEquals("500", text(field(activity, R.id.driverMinAmountEditText)));
            assertEquals("50", text(field(activity, R.id.driverBidStepEditText)));
            activity.findViewById(R.id.commissionTextView).performClick();
            // Tapping the commission line opens the TERMINAL_MAP_LINK setting as the intent's
            // data.
            assertEquals("http://127.0.0.1:8090/terminals", shadowOf(activity).getNextStartedActivity().getDataString());

            field(activity, R.id.driverBidStepEditText).setText("70");
            // The take amount is left empty; the preferences then hold 0 for it, as asserted
            // below.
            saveTariff(activity, "120", "");
            assertEquals(70, prefs().getInt("BID_STEP", 0));
            assertEquals(0, prefs().getInt("TAKE_AMOUNT", -1));
            List<DriverTariff2> saved = restRows("drivertariff", "where o.userId = " + driver, DriverTariff2[].class);
            // One row for the driver: the save updates the stored tariff rather than adding one,
            // and keeps its minimum of 500.
            assertEquals(1, saved.size());
            assertEquals(120, saved.get(0).getKmAmount());
            assertEquals(500, saved.get(0).getMinAmount());
        } finally {
            ParseObject.deleteAll(settings);
        }
    }

    @Test
    public void withThePriceSwitchOnASavedTariffHidesTheOrdersBelowMyPrice() {
        int driver = newUserId();
        // Random coordinates between 10 and 50 degrees keep this pickup apart from other runs'
        // orders.
        double lat = 10 + Math.random() * 40, lng = 10 + Math.random() * 40;
        activeOrderFrom(newUserId(), lat, lng, 400);
        activeOrderFrom(newUserId(), lat, lng, 600);
        saveTariff(startTariff(driver), "100", "200");

        // The price switch and the driver's position go into the preferences, the position as
        // strings.
        prefs().edit().putBoolean("considerPrice", true).putString("userLatitude", String.valueOf(lat))
                .putString("userLongitude", String.valueOf(lng)).commit();
        OrdersActivity list = start(driverHomeIntent(driver, "LIST_MODE"), OrdersActivity.class);
        // Of the orders priced 400 and 600, only one is counted, and its row shows 600.
        waitForText(list.findViewById(R.id.ordersCountTextView), "(1)");
        ListView rows = (ListView) list.findViewById(R.id.ordersListView);
        assertEquals("600", text(rows.getAdapter().getView(0, null, rows).findViewById(R.id.orderPrice)));
    }

    @Test
    public void theCommissionTextOpensNoEmptyLinkWithoutATerminalMapLink() {
        DriverTariffActivity activity = startTariff(newUserId());
        // tapped as the screen opens, and once its settings are loaded with no TERMINAL_MAP_LINK
        activity.findViewById(R.id.commissionTextView).performClick();
        pauseFor(1000);
        activity.findViewById(R.id.commissionTextView).performClick();
        // Every intent started by either tap is drained and must carry a non-empty data string; if
        // none was started, the case also passes.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertTrue(next.getDataString().length() > 0);
        }
    }
}
