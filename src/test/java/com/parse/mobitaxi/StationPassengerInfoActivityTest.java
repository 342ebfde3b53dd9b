/*
 * Opens the station passenger screen with an order id, a phone, a contact name and a visibility
 * flag, and checks that the name is shown. It checks that tapping the phone dials only when the
 * flag is SHOW_PHONE_NUMBER, and that OK finishes the activity.
 */
package com.parse.mobitaxi;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StationPassengerInfoActivityTest extends AppTestCase {

    /** Opened for a station order's passenger as DriverOrdersFragment (shown) or OrdersActivity (hidden) opens it. */
    private StationPassengerInfoActivity startInfo(String visibility) {
        // Each call signs in a new id from newUserId in TAXI_MODE, so the shown run and the hidden
        // run do not share a user.
        signedIn(newUserId(), "+77020000000", "TAXI_MODE");
        return start(new Intent(app, StationPassengerInfoActivity.class).putExtra("orderId", 12).putExtra("phone", "+77015550000")
                .putExtra("contactName", "Aigul").putExtra("phoneNumberVisibility", visibility), StationPassengerInfoActivity.class);
    }

    @Test
    public void showsTheStationPassengerAndCallsOnlyWhenThePhoneIsShown() {
        StationPassengerInfoActivity shown = startInfo("SHOW_PHONE_NUMBER");
        assertEquals("Aigul", text(shown.findViewById(R.id.userNameTextView)));
        shown.findViewById(R.id.userPhoneTextView).performClick();
        // The started activity's data is the tel: URI built from the phone extra.
        assertEquals("tel:+77015550000", shadowOf(shown).getNextStartedActivity().getDataString());
        shown.findViewById(R.id.okButton).performClick();
        assertTrue(shown.isFinishing());

        StationPassengerInfoActivity hidden = startInfo("HIDE_PHONE_NUMBER");
        assertEquals("***********", text(hidden.findViewById(R.id.userPhoneTextView)));
        hidden.findViewById(R.id.userPhoneTextView).performClick();
        // With HIDE_PHONE_NUMBER the number is masked and the tap starts nothing, so no next
        // activity is queued.
        assertNull(shadowOf(hidden).getNextStartedActivity());
    }
}
