/*
 * One Robolectric case for the driver profile a passenger sees. It stores the driver's profile
 * over REST and a Parse user holding the phone, signs the passenger in, and starts
 * DriverProfileActivity with the driver's id in the performerId extra. Once the phone appears, the
 * profile fields are read directly. A tap on the phone must then start a dial intent, and the
 * cancel button must finish the screen.
 */
package com.parse.mobitaxi;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DriverProfileActivityTest extends AppTestCase {

    @Test
    public void showsTheDriverAndHisCarAndDialsHisPhone() throws Exception {
        int passengerId = newUserId();
        int driverId = passengerId + 1;
        // The surname is a single space; the screen is expected to show " --- " for it, as
        // asserted below.
        restCall("user", "{\"userId\":" + driverId + ",\"name\":\"Aidar\",\"surname\":\" \",\"yearOfBirth\":\"1985\","
                + "\"carModel\":\"Camry\",\"carBrand\":\"Toyota\",\"carColor\":\"white\",\"carNumber\":\"777ABC02\",\"carYear\":\"2012\"}");
        parseUserWithPhone(driverId, "+7702" + driverId);
        signedIn(passengerId, "+7701" + passengerId, "PASSENGER_MODE");

        Intent intent = new Intent(app, DriverProfileActivity.class);
        intent.putExtra("performerId", driverId);
        final DriverProfileActivity activity = start(intent, DriverProfileActivity.class);
        final String phone = "+7702" + driverId;
        // Only the phone is awaited; the other fields are asserted straight after it, so they must
        // already be filled by the time the phone shows.
        waitFor("the driver's phone", new Callable<Boolean>() {
            public Boolean call() {
                return text(activity, R.id.userPhoneTextView).equals(phone);
            }
        });
        assertEquals("Aidar", text(activity, R.id.userNameTextView));
        assertEquals(" --- ", text(activity, R.id.userSurnameTextView));
        assertEquals("1985", text(activity, R.id.userBirthYearTextView));
        // Car model and brand are shown in that order, joined by one space.
        assertEquals("Camry Toyota", text(activity, R.id.userCarModelTextView));
        assertEquals("2012", text(activity, R.id.userCarYearTextView));
        assertEquals("white", text(activity, R.id.userCarColorTextView));
        assertEquals("777ABC02", text(activity, R.id.userCarNumberTextView));

        activity.findViewById(R.id.userPhoneTextView).performClick();
        Intent call = nextStarted(activity);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial intent carries the same phone as a tel: URI, the prefix +7702 followed by the
        // driver's id.
        assertEquals("tel:" + phone, call.getData().toString());
        activity.findViewById(R.id.cancelDriverProfileButton).performClick();
        assertTrue(activity.isFinishing());
    }

    private static String text(DriverProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
