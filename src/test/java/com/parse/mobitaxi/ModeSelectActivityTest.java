/*
 * Checks that each mode button on the mode screen stores its MODE preference, starts that mode's
 * main screen, and finishes.
 */
package com.parse.mobitaxi;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mode screen, as the start routes an authorized user without a mode to it. */
public class ModeSelectActivityTest extends AppTestCase {

    private ModeSelectActivity modeScreen() {
        signedIn(newUserId(), "87015550002", null);
        // WITH_REFERRAL is set to true alongside a null mode. The assertion below checks that
        // WelcomeActivity then routes to the mode screen.
        prefs().edit().putBoolean("WITH_REFERRAL", true).commit();
        Intent next = nextStarted(start(WelcomeActivity.class));
        assertEquals(ModeSelectActivity.class.getName(), next.getComponent().getClassName());
        return start(next, ModeSelectActivity.class);
    }

    @Test
    public void eachModeIsStoredAndOpensItsMainScreen() {
        ModeSelectActivity screen = modeScreen();
        screen.findViewById(R.id.passengerModeSelectButton).performClick();
        assertEquals("PASSENGER_MODE", prefs().getString("MODE", null));
        assertEquals(TaxiOrderActivity2.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // A second fresh user and screen, reached the same way, test the taxi button independently
        // of the first click.
        screen = modeScreen();
        screen.findViewById(R.id.taxiModeSelectButton).performClick();
        assertEquals("TAXI_MODE", prefs().getString("MODE", null));
        assertEquals(NearbyOrdersActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
