package com.parse.mobitaxi;

import android.content.Intent;
import android.widget.TextView;

import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.UserProfile;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PassengerProfileActivityTest extends AppTestCase {

    private int passengerWithOrders() {
        int passenger = newUserId();
        UserProfile profile = new UserProfile();
        profile.setUserId(passenger);
        profile.setName("Aigul");
        profile.setYearOfBirth("1990");
        savedRestObject(profile);
        for (String status : new String[]{"ORDER_DONE", "ORDER_DONE", "ORDER_CANCELLED", "ORDER_IN_WORK"}) {
            TaxiOrder order = activeOrderFrom(passenger, LAT, LNG, 900);
            order.setStatus(status);
            savedRestObject(order);
        }
        return passenger;
    }

    /** The intent OrdersActivity (hidden phone) or DriverOrdersFragment (shown phone) builds. */
    private PassengerProfileActivity startProfile(int passenger, String visibility) {
        signedIn(newUserId(), "+77020000000", "TAXI_MODE");
        return start(new Intent(app, PassengerProfileActivity.class).putExtra("userId", passenger)
                .putExtra("phoneNumberVisibility", visibility), PassengerProfileActivity.class);
    }

    private String text(PassengerProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsNameBirthYearAndOrderCountsWithThePhoneHidden() {
        final PassengerProfileActivity activity = startProfile(passengerWithOrders(), "HIDE_PHONE_NUMBER");
        waitFor("the profile and the counts", new Callable<Boolean>() {
            public Boolean call() {
                return text(activity, R.id.userNameTextView).equals("Aigul") && text(activity, R.id.ordersDoneTextView).equals("2");
            }
        });
        assertEquals(" --- ", text(activity, R.id.userSurnameTextView));
        assertEquals("1990", text(activity, R.id.userBirthYearTextView));
        assertEquals("1", text(activity, R.id.ordersCancelledTextView));
        assertEquals("1", text(activity, R.id.ordersInWorkTextView));
        assertEquals("0", text(activity, R.id.ordersActiveTextView));
        assertEquals("***********", text(activity, R.id.userPhoneTextView));
        activity.findViewById(R.id.userPhoneTextView).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void showsThePhoneWhenAllowedAndCallsIt() throws Exception {
        int passenger = passengerWithOrders();
        parseUserWithPhone(passenger, "+7701" + passenger);
        final PassengerProfileActivity activity = startProfile(passenger, "SHOW_PHONE_NUMBER");
        final String phone = "+7701" + passenger;
        waitFor("the phone", new Callable<Boolean>() {
            public Boolean call() {
                return text(activity, R.id.userPhoneTextView).equals(phone);
            }
        });
        activity.findViewById(R.id.userPhoneTextView).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:" + phone, call.getData().toString());
    }
}
