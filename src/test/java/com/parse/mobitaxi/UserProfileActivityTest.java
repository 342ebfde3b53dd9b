/*
 * Checks the profile screen that a signed-in passenger opens for another user, with that user's
 * profile and phone saved in the backend beforehand. The screen fills its text views from the
 * saved profile and the phone looked up for the user id, and a tap on the phone starts a dial
 * intent. The second test checks that the name can appear before the phone does.
 */
package com.parse.mobitaxi;

import android.content.Intent;
import android.widget.TextView;

import com.parse.mobitaxi.entity.UserProfile;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class UserProfileActivityTest extends AppTestCase {

    @Test
    public void opensWithTheUsersProfileAndDialsTheirPhone() throws Exception {
        signedIn(newUserId(), "+77010000041", "PASSENGER_MODE");
        int userId = newUserId();
        // The phone is built from the fresh user id so that each run gets its own number; for
        // example, id 57 gives "+770357".
        final String phone = "+7703" + userId;
        parseUserWithPhone(userId, phone);
        UserProfile profile = new UserProfile();
        profile.setUserId(userId);
        profile.setName("Erlan");
        // A surname that is only a space is expected to show as " --- " in the assertions below.
        profile.setSurname(" ");
        profile.setYearOfBirth("1985");
        savedRestObject(profile);

        UserProfileActivity activity = start(new Intent(app, UserProfileActivity.class).putExtra("userId", userId),
                UserProfileActivity.class);
        final TextView phoneView = (TextView) activity.findViewById(R.id.userPhoneTextView);
        // The phone arrives after the activity has started, so the test waits for it before it
        // reads the other fields.
        waitFor("the profile", new Callable<Boolean>() {
            public Boolean call() {
                return phoneView.getText().toString().equals(phone);
            }
        });
        assertEquals("Erlan", ((TextView) activity.findViewById(R.id.userNameTextView)).getText().toString());
        assertEquals(" --- ", ((TextView) activity.findViewById(R.id.userSurnameTextView)).getText().toString());
        assertEquals("1985", ((TextView) activity.findViewById(R.id.userBirthYearTextView)).getText().toString());

        phoneView.performClick();
        // nextStarted gives the intent that the activity launched after the click.
        Intent dial = nextStarted(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + phone, dial.getData().toString());
    }

    @Test
    public void thePhoneIsLookedUpWithoutHoldingTheMainThread() throws Exception {
        signedIn(newUserId(), "+77010000042", "PASSENGER_MODE");
        int userId = newUserId();
        final String phone = "+7703" + userId;
        parseUserWithPhone(userId, phone);
        UserProfile profile = new UserProfile();
        profile.setUserId(userId);
        profile.setName("Asel");
        savedRestObject(profile);

        // The profile has only a name, and the expected value is an empty phone text, so the name
        // must be on screen while the phone lookup has not yet filled its view.
        assertEquals("", phoneWhenNameShown(UserProfileActivity.class, new Intent(app, UserProfileActivity.class).putExtra("userId", userId), phone));
    }
}
