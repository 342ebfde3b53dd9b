/*
 * Robolectric tests of the passenger profile screen as seen by another signed-in user. Each test
 * stores a passenger with a phone and a UserProfile. It then signs in a different user in taxi
 * mode and opens the screen with an intent that carries the passenger id and a phone visibility
 * flag. The first test checks the profile fields, the order counts per status, phone masking and
 * the dial intent. The second test passes the same kind of intent to a shared base-class helper.
 */
package com.parse.mobitaxi;

import android.content.Intent;

import com.parse.mobitaxi.entity.UserProfile;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PassengerProfileActivityTest extends AppTestCase {

    /** Opened as OrdersActivity (phone hidden) or DriverOrdersFragment (phone shown) opens it. */
    private PassengerProfileActivity startProfile(int passenger, String visibility) {
        // The viewer gets a fresh id, so the profile shown always belongs to someone other than
        // the signed-in user.
        signedIn(newUserId(), "+77020000000", "TAXI_MODE");
        return start(new Intent(app, PassengerProfileActivity.class).putExtra("userId", passenger)
                .putExtra("phoneNumberVisibility", visibility), PassengerProfileActivity.class);
    }

    @Test
    public void showsNameBirthYearAndOrderCountsAndThePhoneOnlyWhenAllowed() throws Exception {
        int passenger = newUserId();
        String phone = "+7701" + passenger;
        parseUserWithPhone(passenger, phone);
        UserProfile profile = new UserProfile();
        profile.setUserId(passenger);
        profile.setName("Aigul");
        profile.setYearOfBirth("1990");
        savedRestObject(profile);
        // Two orders are done, one is cancelled and one is in work, which gives the expected
        // counts of 2, 1 and 1; no order has an active status, so the active count is 0.
        for (String status : new String[]{"ORDER_DONE", "ORDER_DONE", "ORDER_CANCELLED", "ORDER_IN_WORK"}) {
            orderWithStatus(passenger, null, status);
        }
        PassengerProfileActivity hidden = startProfile(passenger, "HIDE_PHONE_NUMBER");
        // The name and the done count are awaited first, and the remaining fields are then read
        // directly with plain asserts.
        waitForText(hidden.findViewById(R.id.userNameTextView), "Aigul");
        waitForText(hidden.findViewById(R.id.ordersDoneTextView), "2");
        // No surname was set on the profile, so the screen shows its placeholder.
        assertEquals(" --- ", text(hidden.findViewById(R.id.userSurnameTextView)));
        assertEquals("1990", text(hidden.findViewById(R.id.userBirthYearTextView)));
        assertEquals("1", text(hidden.findViewById(R.id.ordersCancelledTextView)));
        assertEquals("1", text(hidden.findViewById(R.id.ordersInWorkTextView)));
        assertEquals("0", text(hidden.findViewById(R.id.ordersActiveTextView)));
        // With HIDE_PHONE_NUMBER the number is masked, and clicking it must start no activity.
        assertEquals("***********", text(hidden.findViewById(R.id.userPhoneTextView)));
        hidden.findViewById(R.id.userPhoneTextView).performClick();
        assertNull(shadowOf(hidden).getNextStartedActivity());

        PassengerProfileActivity shown = startProfile(passenger, "SHOW_PHONE_NUMBER");
        waitForText(shown.findViewById(R.id.userPhoneTextView), phone);
        shown.findViewById(R.id.userPhoneTextView).performClick();
        // With SHOW_PHONE_NUMBER a click opens the dialer on a tel: URI built from the stored
        // number.
        Intent call = shadowOf(shown).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:" + phone, call.getDataString());
    }

    @Test
    public void aShownPhoneIsLookedUpWithoutHoldingTheMainThread() throws Exception {
        int passenger = newUserId();
        final String phone = "+7701" + passenger;
        parseUserWithPhone(passenger, phone);
        UserProfile profile = new UserProfile();
        profile.setUserId(passenger);
        profile.setName("Dina");
        savedRestObject(profile);

        signedIn(newUserId(), "+77020000000", "TAXI_MODE");
        // The viewer is signed in here directly rather than through startProfile, and the helper
        // receives both the intent and the expected number; this test requires an empty string
        // back.
        assertEquals("", phoneWhenNameShown(PassengerProfileActivity.class, new Intent(app, PassengerProfileActivity.class)
                .putExtra("userId", passenger).putExtra("phoneNumberVisibility", "SHOW_PHONE_NUMBER"), phone));
    }
}
