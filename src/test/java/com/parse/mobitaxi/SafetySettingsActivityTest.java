/*
 * Tests the screen where a user picks guards from phone contacts and sets how each guard follows
 * them. pick drives the contact picker by feeding back a contacts data URI, and guard writes a
 * guard link straight to the REST store. guardsOf reads back the non-archived links in id order,
 * so index 0 is the first guard made. Each test signs in through openSettings and waits for the
 * list to reach a known size. It then checks rows, dialogs, shared preferences, toasts or the
 * intents started for ControlGpsService.
 */
package com.parse.mobitaxi;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.parse.mobitaxi.entity.AppSettings;
import com.parse.mobitaxi.entity.SafetyController2;
import com.parse.mobitaxi.service.ControlGpsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SafetySettingsActivityTest extends AppTestCase {

    @Test
    public void aPickedContactWhoHasTheAppBecomesALinkedGuardAfterTheMakeSureDialog() throws Exception {
        int me = newUserId(), guard = me + 1;
        parseUserWithPhone(guard, phoneOfUser(guard));
        // The contact's number is written with "+7 " in place of the first character of the
        // guard's plain number. Even so, the saved scPhoneNumber must equal the plain form.
        phoneContactsForSafety("Brother", "+7 " + phoneOfUser(guard).substring(1));
        SafetySettingsActivity screen = openSettings(me, 0);

        // Contact 1 is the only phone row given to phoneContactsForSafety.
        pick(screen, 1);
        // MAKE_SURE_MESSAGE_READ is unset, so linking this app user first shows a dialog; the test
        // ticks its read box and presses OK.
        Dialog makeSure = waitForDialogWith(R.id.okDialogButton);
        makeSure.findViewById(R.id.messageReadCheckBox).performClick();
        makeSure.findViewById(R.id.okDialogButton).performClick();
        waitForRows(screen, 1);

        SafetyController2 saved = guardsOf(me).get(0);
        assertEquals(Integer.valueOf(guard), saved.getScUserId());
        assertEquals(phoneOfUser(guard), saved.getScPhoneNumber());
        assertEquals(phoneOfUser(me), saved.getPhoneNumber());
        assertEquals("CONTROL_ORDERS", saved.getControlType());
        assertEquals("Brother", ((TextView) row(screen, 0).findViewById(R.id.userNameTextView)).getText().toString());
        // Both flags are read with a default of false, so these checks pass only if the screen
        // wrote true.
        assertTrue(prefs().getBoolean("SAFETY_LIST_EXISTS", false));
        assertTrue(prefs().getBoolean("MAKE_SURE_MESSAGE_READ", false));
    }

    @Test
    public void aGuardIsLinkedOnlyByANumberThatBelongsToAUserAndTheMakeSureDialogStaysAwayOnceRead() throws Exception {
        int me = newUserId(), user = me + 1, stranger = me + 2;
        parseUserWithPhone(user, phoneOfUser(user));
        // Contacts are numbered from 1 in the order given, so data/1 is the neighbour, who has no
        // user, and data/2 is the sister.
        phoneContactsForSafety("Neighbour", phoneOfUser(stranger), "Sister", phoneOfUser(user));
        // Marking the message read up front means no make-sure dialog should appear at all, which
        // the loop at the end checks.
        prefs().edit().putBoolean("MAKE_SURE_MESSAGE_READ", true).commit();
        SafetySettingsActivity screen = openSettings(me, 0);

        pick(screen, 1);
        waitForRows(screen, 1);
        // A number with no user behind it is still added, but with a null scUserId.
        assertNull(guardsOf(me).get(0).getScUserId());
        // The default here is true, so the check proves false was stored while no guard is an app
        // user.
        assertFalse(prefs().getBoolean("SAFETY_LIST_EXISTS", true));

        pick(screen, 2);
        waitForRows(screen, 2);
        // The index is 1 because guardsOf orders by id and the sister was added second.
        assertEquals(Integer.valueOf(user), guardsOf(me).get(1).getScUserId());
        assertTrue(prefs().getBoolean("SAFETY_LIST_EXISTS", false));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertNull(dialog.findViewById(R.id.okDialogButton));
        }
    }

    @Test
    public void aContactPickedBeforeTheListHasLoadedIsAdded() throws Exception {
        int me = newUserId();
        phoneContactsForSafety("Friend", phoneOfUser(me + 1));
        signedIn(me, phoneOfUser(me), "PASSENGER_MODE");
        // as when the screen is made again under the picker: the pick comes before the first load answers
        ActivityController<SafetySettingsActivity> screen = Robolectric.buildActivity(SafetySettingsActivity.class).create().start();
        // The result goes straight into onActivityResult with request code 0 and contact 1.
        screen.get().onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        screen.resume().visible();
        waitForRows(screen.get(), 1);
        assertEquals(phoneOfUser(me + 1), guardsOf(me).get(0).getScPhoneNumber());
    }

    @Test
    public void aNumberAlreadyInTheListShowsContactAlreadyAdded() throws Exception {
        int me = newUserId();
        guard(me, null, phoneOfUser(me + 1), "CONTROL_ORDERS");
        // The stored number is plain, while the contact shows it as "+7 (xxx) rest", built from
        // its second to fourth characters and the remainder. The screen must still treat them as
        // one number.
        phoneContactsForSafety("Friend", "+7 (" + phoneOfUser(me + 1).substring(1, 4) + ") " + phoneOfUser(me + 1).substring(4));
        SafetySettingsActivity screen = openSettings(me, 1);

        pick(screen, 1);
        assertEquals(screen.getString(R.string.contact_already_added), ShadowToast.getTextOfLatestToast());
        // The duplicate is refused with a toast, and no second link is stored.
        assertEquals(1, guardsOf(me).size());
    }

    @Test
    public void followAlwaysStartsControlGpsService() throws Exception {
        int me = newUserId();
        guard(me, me + 1, phoneOfUser(me + 1), "CONTROL_ORDERS");
        SafetySettingsActivity screen = openSettings(me, 1);

        menu(screen, 0).findViewById(R.id.followAlwaysButton).performClick();
        // controlGpsServiceActions drains the started-service queue, so this click sent exactly
        // one START_SERVICE intent.
        assertEquals(Collections.singletonList("START_SERVICE"), controlGpsServiceActions());
        waitForControlType(me, 0, "CONTROL_ALWAYS");
    }

    @Test
    public void followOrdersOnlyStopsControlGpsServiceWhenNoGuardFollowsAlways() throws Exception {
        int me = newUserId();
        guard(me, me + 1, phoneOfUser(me + 1), "CONTROL_ALWAYS");
        guard(me, me + 2, phoneOfUser(me + 2), "CONTROL_ALWAYS");
        // A running-service entry for ControlGpsService is placed in the ActivityManager shadow,
        // so the screen sees the service as running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ControlGpsService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        SafetySettingsActivity screen = openSettings(me, 2);

        menu(screen, 0).findViewById(R.id.followOrdersButton).performClick();
        waitForControlType(me, 0, "CONTROL_ORDERS");
        // The absence of a stop cannot be waited for directly. So the test waits 1.5 seconds for
        // the query about guards who still follow always, then checks that no service intent was
        // started while the second guard still follows always.
        final long queried = System.currentTimeMillis() + 1500;
        waitFor("the query for guards who follow always", new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > queried;
            }
        });
        assertNull(shadowOf(app).peekNextStartedService());
        // Switching the last always-following guard to orders must stop the service.
        menu(screen, 1).findViewById(R.id.followOrdersButton).performClick();
        waitForControlType(me, 1, "CONTROL_ORDERS");
        waitFor("the service stop", new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent queued, so controlGpsServiceActions still sees it
                // afterwards.
                return shadowOf(app).peekNextStartedService() != null;
            }
        });
        assertEquals(Collections.singletonList("STOP_SERVICE"), controlGpsServiceActions());
    }

    @Test
    public void theRowSwitchMakesAGuardFollowAlways() throws Exception {
        int me = newUserId();
        guard(me, me + 1, phoneOfUser(me + 1), "CONTROL_ORDERS");
        SafetySettingsActivity screen = openSettings(me, 1);

        Switch always = (Switch) row(screen, 0).findViewById(R.id.safetyModeSwitch);
        // A CONTROL_ORDERS guard shows the switch off, and clicking it turns on following always.
        assertFalse(always.isChecked());
        always.performClick();
        assertEquals(Collections.singletonList("START_SERVICE"), controlGpsServiceActions());
        waitForControlType(me, 0, "CONTROL_ALWAYS");
    }

    @Test
    public void deletingAGuardArchivesItAndTakesItOffTheList() throws Exception {
        final int me = newUserId();
        guard(me, me + 1, phoneOfUser(me + 1), "CONTROL_ORDERS");
        SafetySettingsActivity screen = openSettings(me, 1);

        menu(screen, 0).findViewById(R.id.deleteGuardButton).performClick();
        AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.want_to_remove_contact), shadowOf(sure).getMessage().toString());
        // Confirming archives the link rather than removing the row: the non-archived query comes
        // back empty, while one archived row for me remains.
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(screen, 0);
        assertTrue(guardsOf(me).isEmpty());
        assertEquals(1, restRows("safety-control", "where o.userId = " + me + " and o.archived = 1", SafetyController2[].class).size());
    }

    @Test
    public void aGuardWithoutTheAppIsInvited() throws Exception {
        int me = newUserId();
        // A null scUserId marks a guard without the app, whose menu offers the invite.
        guard(me, null, phoneOfUser(me + 1), "CONTROL_ORDERS");
        AppSettings inviteText = appSettingForTest("INVITE_USER_TEXT_EN", "Get MobiTaxi to guard my trips");
        try {
            SafetySettingsActivity screen = openSettings(me, 1);
            menu(screen, 0).findViewById(R.id.inviteGuardButton).performClick();
            Intent chooser = nextStarted(screen);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The share chooser wraps the ACTION_SEND intent that carries the text of the
            // INVITE_USER_TEXT_EN setting.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("Get MobiTaxi to guard my trips", send.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            inviteText.delete();
        }
    }

    @Test
    public void saveStoresTheListAndCloses() throws Exception {
        int me = newUserId();
        guard(me, me + 1, phoneOfUser(me + 1), "CONTROL_ORDERS");
        SafetySettingsActivity screen = openSettings(me, 1);

        screen.findViewById(R.id.saveButton).performClick();
        assertEquals(screen.getString(R.string.changes_saved), ShadowToast.getTextOfLatestToast());
        // isFinishing shows that the screen called finish after saving.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theHelpTextShowsWhileTheListIsEmpty() throws Exception {
        AppSettings help = appSettingForTest("SAFETY_SETTINGS_HELP_EN", "Add the people who may follow your trips");
        try {
            SafetySettingsActivity screen = openSettings(newUserId(), 0);
            final TextView helpText = (TextView) screen.findViewById(R.id.helpTextView);
            waitFor("the help text", new Callable<Boolean>() {
                public Boolean call() {
                    return helpText.getVisibility() == View.VISIBLE;
                }
            });
            assertEquals("Add the people who may follow your trips", helpText.getText().toString());
            assertEquals(screen.getString(R.string.select_contacts), ((TextView) screen.findViewById(R.id.selectContactsButton)).getText().toString());
            // The default is true, so this passes only if false was written for the empty list.
            assertFalse(prefs().getBoolean("SAFETY_LIST_EXISTS", true));
        } finally {
            help.delete();
        }
    }

    private SafetySettingsActivity openSettings(int me, int rows) {
        // Sign-in must come before the screen starts, because the screen then loads the list for
        // me.
        signedIn(me, phoneOfUser(me), "PASSENGER_MODE");
        SafetySettingsActivity screen = start(SafetySettingsActivity.class);
        waitForRows(screen, rows);
        return screen;
    }

    /**
     * guardUserId may be null for a guard with no user, and scName is built from the phone.
     */
    private void guard(int me, Integer guardUserId, String guardPhone, String controlType) {
        SafetyController2 guard = new SafetyController2();
        guard.setUserId(me);
        guard.setPhoneNumber(phoneOfUser(me));
        guard.setScUserId(guardUserId);
        guard.setScPhoneNumber(guardPhone);
        guard.setScName("Guard " + guardPhone);
        guard.setControlType(controlType);
        guard.setArchived(false);
        savedRestObject(guard);
    }

    private List<SafetyController2> guardsOf(int me) throws Exception {
        // Archived links are left out and rows come back in id order, so a list index matches
        // creation order.
        return restRows("safety-control", "where o.userId = " + me + " and o.archived = 0 order by o.id", SafetyController2[].class);
    }

    /** Picks the phone row of contact i as the contact picker hands it back. */
    private void pick(SafetySettingsActivity screen, int contact) {
        // Clicking select contacts must start an ACTION_PICK for result. Its answer is a contacts
        // data URI whose last segment is the 1-based contact number.
        screen.findViewById(R.id.selectContactsButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/" + contact)));
    }

    private void waitForRows(SafetySettingsActivity screen, final int rows) {
        final ListView list = (ListView) screen.findViewById(R.id.contactsListView);
        waitFor(rows + " guards on the list", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
    }

    private View row(SafetySettingsActivity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.contactsListView);
        // A fresh row view is built from the adapter rather than read off the screen.
        return list.getAdapter().getView(position, null, list);
    }

    private Dialog menu(SafetySettingsActivity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.contactsListView);
        // The item click opens the row's menu dialog, which is returned as the latest shown
        // dialog.
        list.performItemClick(row(screen, position), position, position);
        return ShadowDialog.getLatestDialog();
    }

    private Dialog waitForDialogWith(final int viewId) {
        // A one-slot array carries the match out of the anonymous Callable, whose captured locals
        // must be final.
        final Dialog[] found = new Dialog[1];
        waitFor("a dialog", new Callable<Boolean>() {
            public Boolean call() {
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    // Every shown dialog is scanned, so when several hold the view, the last one
                    // wins.
                    if (dialog.findViewById(viewId) != null) {
                        found[0] = dialog;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private void waitForControlType(final int me, final int position, final String controlType) {
        waitFor(controlType + " saved", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The stored link is reread on every poll until its control type matches; position
                // follows the id order of guardsOf.
                return controlType.equals(guardsOf(me).get(position).getControlType());
            }
        });
    }

    /** The actions of the ControlGpsService intents started so far. */
    private List<String> controlGpsServiceActions() {
        List<String> actions = new java.util.ArrayList<String>();
        Intent started;
        // getNextStartedService removes each intent it returns, so a call reports only services
        // started since the previous call. Every one of them must target ControlGpsService.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(ControlGpsService.class.getName(), started.getComponent().getClassName());
            actions.add(started.getAction());
        }
        return actions;
    }
}
