/*
 * Tests of the referral screen, which WelcomeActivity opens after a passenger-mode sign-in.
 * referralScreen checks that the welcome screen routes there and then starts it, and send types an
 * entry and presses send. The first test enters the referrer's phone in +7 form. It expects a
 * Referral record, a UserPoint for the referrer worth the REFERRAL_POINTS setting with the user as
 * donor, the WITH_REFERRAL preference set, and a later start that skips the screen. The second
 * test checks that an unknown id and one's own id are refused with toasts, and that cancel marks
 * the screen as seen.
 */
package com.parse.mobitaxi;

import android.content.Intent;
import android.widget.EditText;

import com.parse.ParseUser;
import com.parse.mobitaxi.entity.AppSettings;
import com.parse.mobitaxi.entity.Referral;
import com.parse.mobitaxi.entity.UserPoint;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The referral screen, shown once to an authorized user from the start. */
public class ReferralActivityTest extends AppTestCase {

    /**
     * Builds "87" plus the id modulo one billion, zero-padded to nine digits; id 42 gives
     * "87000000042", so distinct ids below a billion get distinct phones.
     */
    private static String phoneOf(int userId) {
        return "87" + String.format("%09d", userId % 1000000000);
    }

    private ReferralActivity referralScreen(int userId) {
        signedIn(userId, phoneOf(userId), "PASSENGER_MODE");
        Intent next = nextStarted(start(WelcomeActivity.class));
        assertEquals(ReferralActivity.class.getName(), next.getComponent().getClassName());
        return start(next, ReferralActivity.class);
    }

    private void send(ReferralActivity screen, String typed) {
        ((EditText) screen.findViewById(R.id.referralUserIdEditText)).setText(typed);
        screen.findViewById(R.id.referralUserIdSendButton).performClick();
    }

    @Test
    public void theReferrersPhoneSavesAReferralAndPointsAndTheScreenIsShownOnce() throws Exception {
        final int referrerId = newUserId();
        signedUpParseUser(referrerId, phoneOf(referrerId));
        // The referrer is logged out so that the user's sign-up does not run while the referrer is
        // the current Parse user.
        ParseUser.logOut();
        final int userId = referrerId + 1;
        signedUpParseUser(userId, phoneOf(userId));
        // The value "50" is what the referrer is expected to receive. The setting is deleted in
        // the finally block, so a failed assertion still removes it.
        AppSettings points = new AppSettings();
        points.setName("REFERRAL_POINTS");
        points.setValue("50");
        points.save();
        try {
            ReferralActivity screen = referralScreen(userId);
            // The leading "8" is swapped for "+7 ", so id 42 gives "+7 7000000042". The referrer
            // must still be matched, because refId is checked against the referrer's id.
            String typed = "+7 " + phoneOf(referrerId).substring(1);
            send(screen, typed);
            assertEquals(WelcomeActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
            assertTrue(prefs().getBoolean("WITH_REFERRAL", false));
            // The points and the referral are polled through waitFor instead of asserted at once,
            // since the screen has already moved on to WelcomeActivity by this point.
            waitFor("the referrer's points and the referral", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    List<UserPoint> given = UserPoint.getQuery().whereEqualTo("donorUserId", userId).find();
                    return given.size() == 1 && given.get(0).getUserId() == referrerId && given.get(0).getPoints() == 50
                            && Referral.getQuery().whereEqualTo("userId", String.valueOf(userId)).count() == 1;
                }
            });
            Referral referral = Referral.getQuery().whereEqualTo("userId", String.valueOf(userId)).getFirst();
            // The Referral keeps the text exactly as typed in refUserId, and the resolved referrer
            // id in refId.
            assertEquals(typed, referral.getRefUserId());
            assertEquals(String.valueOf(referrerId), referral.getRefId());
        } finally {
            points.delete();
        }
        // With WITH_REFERRAL now set, a fresh start goes straight to TaxiOrderActivity2, which is
        // what makes the screen a one-time screen.
        assertEquals(TaxiOrderActivity2.class.getName(), nextStarted(start(WelcomeActivity.class)).getComponent().getClassName());
    }

    @Test
    public void anUnknownIdAndOnesOwnIdEachShowTheirToastAndSkipAnswersTheScreen() throws Exception {
        int userId = newUserId();
        signedUpParseUser(userId, phoneOf(userId));
        ReferralActivity screen = referralScreen(userId);
        // A leading minus matches no user; the toast is the resource text, a space, and then the
        // entry as typed.
        send(screen, "-" + userId);
        assertEquals(app.getString(R.string.no_user_found_with_id) + " -" + userId, ShadowToast.getTextOfLatestToast());
        send(screen, String.valueOf(userId));
        assertEquals(app.getString(R.string.dont_use_your_id_as_referral) + " " + userId, ShadowToast.getTextOfLatestToast());
        // Neither refused entry navigates, sets the flag or saves a Referral.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(prefs().getBoolean("WITH_REFERRAL", false));
        assertEquals(0, Referral.getQuery().whereEqualTo("userId", String.valueOf(userId)).count());

        // Cancelling also sets WITH_REFERRAL, so skipping counts as having seen the screen.
        screen.findViewById(R.id.referralUserIdCancelButton).performClick();
        assertTrue(prefs().getBoolean("WITH_REFERRAL", false));
        assertEquals(WelcomeActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }
}
