/*
 * Exercises the car options screen against a CarOption row saved for a driver. The seeded row is
 * loaded into the check boxes and sets the carOptionValuesSet preference. Toggling two boxes and
 * saving finishes the screen and writes both the preferences and the server row. A fresh screen
 * then shows the changed values.
 */
package com.parse.mobitaxi;

import android.widget.CheckBox;

import com.parse.mobitaxi.entity.CarOption;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CarOptionsActivityTest extends AppTestCase {

    private static CheckBox box(CarOptionsActivity activity, int id) {
        return (CheckBox) activity.findViewById(id);
    }

    @Test
    public void loadsTheSavedOptionsThenSavesChangesToTheServerAndThePreferences() throws Exception {
        final int driver = newUserId();
        CarOption option = new CarOption();
        option.setUserId(driver);
        option.setChildrenSeat(true);
        option.setAirConditioner(false);
        option.setAllBeltsWork(true);
        option.setFreeWifi(false);
        option.setNonSmoking(false);
        // The row is saved before sign-in and start so there is something for the screen to load;
        // the load finishes later, hence the wait below.
        savedRestObject(option);
        signedIn(driver, "+7702" + driver, "TAXI_MODE");
        final CarOptionsActivity activity = start(CarOptionsActivity.class);
        // Children seat was saved true, so its box turning checked marks the load as done and the
        // other boxes can be asserted.
        waitFor("the loaded options", new Callable<Boolean>() {
            public Boolean call() {
                return box(activity, R.id.carHasChildrenSeatCheckBox).isChecked();
            }
        });
        assertTrue(box(activity, R.id.carAllBeltsWorkCheckBox).isChecked());
        assertFalse(box(activity, R.id.carFreeWifiCheckBox).isChecked());
        assertTrue(prefs().getBoolean("carOptionValuesSet", false));

        // Each click flips a box: free wifi goes from false to true and children seat from true to
        // false, the pair the preference and row checks expect.
        box(activity, R.id.carFreeWifiCheckBox).performClick();
        box(activity, R.id.carHasChildrenSeatCheckBox).performClick();
        activity.findViewById(R.id.saveCarOptionsButton).performClick();
        assertTrue(activity.isFinishing());
        waitFor("the saved options", new Callable<Boolean>() {
            public Boolean call() {
                return prefs().getBoolean("freeWifi", false) && !prefs().getBoolean("childrenSeat", true);
            }
        });
        List<CarOption> saved = restRows("caroption", "where o.userId = " + driver, CarOption[].class);
        // Exactly one row for this driver shows the save replaced the seeded row instead of adding
        // a second.
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).isFreeWifi());
        assertFalse(saved.get(0).isChildrenSeat());

        // The second screen is asserted with no wait, so these values must already be in place
        // when start returns.
        CarOptionsActivity again = start(CarOptionsActivity.class);
        assertTrue(box(again, R.id.carFreeWifiCheckBox).isChecked());
        assertTrue(box(again, R.id.carAllBeltsWorkCheckBox).isChecked());
    }
}
