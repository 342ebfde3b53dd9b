/*
 * Robolectric cases for the list of users a passenger invited. Referrals are saved as Parse
 * objects naming the user by id or by phone, InvitedUsersActivity is started, and rows are read
 * from its adapter once one is set. The referrals are deleted in a finally block. A second case
 * destroys the screen while it is still loading and checks that its progress dialog goes with it.
 */
package com.parse.mobitaxi;

import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.mobitaxi.entity.Referral;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InvitedUsersActivityTest extends AppTestCase {

    @Test
    public void listsTheReferralsNamingMyIdOrMyPhoneNewestFirstWithDateAndId() throws ParseException {
        int userId = newUserId();
        String phone = "+7701" + userId;
        signedIn(userId, phone, "PASSENGER_MODE");
        // an id kept with a leading zero still finds referrals saved with the plain number
        prefs().edit().putString("userId", "0" + userId).commit();
        List<Referral> referrals = new ArrayList<Referral>();
        try {
            referrals.add(referral("42", String.valueOf(userId), null));
            referrals.add(referral("123456", null, phone));
            // This referral names another id and phone, so it must not be listed.
            referrals.add(referral("77", String.valueOf(userId + 1), "+77019999999"));

            InvitedUsersActivity activity = start(InvitedUsersActivity.class);
            final ListView list = (ListView) activity.findViewById(R.id.invitedUsersListView);
            waitFor("the invited users", new Callable<Boolean>() {
                public Boolean call() {
                    return list.getAdapter() != null;
                }
            });
            ListAdapter adapter = list.getAdapter();
            // Two rows: the referral by id and the referral by phone.
            assertEquals(2, adapter.getCount());
            String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
            // Newest first, so the phone referral, saved second, comes first; invited id 42 shows
            // padded to five digits as 00042, while 123456 stays as it is.
            String[] ids = {"123456", "00042"};
            for (int i = 0; i < ids.length; i++) {
                View row = adapter.getView(i, null, list);
                assertEquals(ids[i], ((TextView) row.findViewById(R.id.invitedUserIdTextView)).getText().toString());
                // Each row shows the day its referral was saved, as dd.MM.yyyy; both were saved
                // today.
                assertEquals(today, ((TextView) row.findViewById(R.id.invitedUserDateTextView)).getText().toString());
            }
        } finally {
            ParseObject.deleteAll(referrals);
        }
    }

    @Test
    public void leavingBeforeTheListLoadsTakesItsProgressDialogAlong() {
        signedIn(newUserId(), "+77010000032", "PASSENGER_MODE");
        // Driven by hand with no idling, so the lookup is still running when the dialog is
        // checked.
        ActivityController<InvitedUsersActivity> controller = Robolectric.buildActivity(InvitedUsersActivity.class).create().start().resume();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        controller.pause().stop().destroy();
        // Destroying the screen dismisses the dialog it showed.
        assertFalse(progress.isShowing());
    }

    /**
     * A null refId or refUserId leaves that field unset; save blocks, so the referral is stored
     * when this returns.
     */
    private static Referral referral(String invitedUserId, String refId, String refUserId) throws ParseException {
        Referral referral = new Referral();
        referral.setUserId(invitedUserId);
        if (refId != null) {
            referral.setRefId(refId);
        }
        if (refUserId != null) {
            referral.setRefUserId(refUserId);
        }
        referral.save();
        return referral;
    }
}
