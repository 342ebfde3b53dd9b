/*
 * Seeds two SafetyController2 rows in which other users chose the signed-in user as their guard,
 * one by user id and one only by phone number, plus a phone contact for one of them. The test then
 * checks the controlled users list. It holds two rows, shows the contact name where one matches
 * and the phone number otherwise, and shows the control type from string resources. A tap opens
 * MapsActivity only for the CONTROL_ALWAYS user.
 */
package com.parse.mobitaxi;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.mobitaxi.entity.SafetyController2;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ControlledUsersActivityTest extends AppTestCase {

    @Test
    public void listsTheUsersWhoChoseMeNamedFromMyContactsAndOpensTheMapOfOneFollowedAlways() throws Exception {
        // son and aunt are the two ids after the one newUserId returns.
        int me = newUserId(), son = me + 1, aunt = me + 2;
        chose(son, me, null, "CONTROL_ALWAYS");
        // The guard user id is left null, so this row can match the signed-in user only by phone
        // number.
        chose(aunt, null, phoneOfUser(me), "CONTROL_ORDERS");
        // The contact's number is written in a different form from the stored one ("+7 " plus the
        // phone without its first character), yet the row below still shows "Son".
        phoneContactsForSafety("Son", "+7 " + phoneOfUser(son).substring(1));
        signedIn(me, phoneOfUser(me), "PASSENGER_MODE");
        ControlledUsersActivity screen = start(ControlledUsersActivity.class);
        final ListView list = (ListView) screen.findViewById(R.id.controlledUsersListView);
        waitFor("the users I guard", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });

        // The aunt's row is expected first. With no matching contact, her phone number stands in
        // as the name.
        View auntRow = list.getAdapter().getView(0, null, list);
        assertEquals(phoneOfUser(aunt), text(auntRow, R.id.controlledUserNameTextView));
        assertEquals(screen.getString(R.string.CONTROL_ORDERS), text(auntRow, R.id.controlTypeTextView));
        View sonRow = list.getAdapter().getView(1, null, list);
        assertEquals("Son", text(sonRow, R.id.controlledUserNameTextView));
        assertEquals(phoneOfUser(son), text(sonRow, R.id.controlledUserPhoneTextView));
        assertEquals(screen.getString(R.string.CONTROL_ALWAYS), text(sonRow, R.id.controlTypeTextView));

        // A CONTROL_ORDERS row starts nothing. Only the CONTROL_ALWAYS row opens the map, passing
        // that user's id and phone.
        list.performItemClick(auntRow, 0, 0);
        assertNull(shadowOf(screen).getNextStartedActivity());
        list.performItemClick(sonRow, 1, 1);
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(son, map.getIntExtra("controlledUserId", -1));
        assertEquals(phoneOfUser(son), map.getStringExtra("controlledUserPhone"));
    }

    /** The user who chose a guard, by the guard's user id or by the guard's number. */
    private void chose(int user, Integer guardUserId, String guardPhone, String controlType) {
        // userId and phoneNumber are the controlled user, while the sc fields name the guard. The
        // row is saved unarchived.
        SafetyController2 guard = new SafetyController2();
        guard.setUserId(user);
        guard.setPhoneNumber(phoneOfUser(user));
        guard.setScUserId(guardUserId);
        guard.setScPhoneNumber(guardPhone);
        guard.setControlType(controlType);
        guard.setArchived(false);
        savedRestObject(guard);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
