/*
 * Drives WelcomeActivity through its start-up paths against shared preferences and backend data,
 * and checks which screen it opens next. route() starts a fresh welcome screen each time, so one
 * test can add preference flags step by step and check the route after each step, with every later
 * step relying on the earlier flags. The other tests cover the push token: its upload, its access
 * rules and the service that obtains it. They also cover the dialogs asking to turn on internet
 * and then GPS, and the update suggestion driven by the APP_VERSION_CODE setting.
 */
package com.parse.mobitaxi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.parse.ParseACL;
import com.parse.ParseUser;
import com.parse.mobitaxi.entity.AppSettings;
import com.parse.mobitaxi.entity.UserToken;
import com.parse.mobitaxi.entity.UserVisit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WelcomeActivity: the checks before the start, the update check and the routing by the stored state. */
public class WelcomeRoutingTest extends AppTestCase {

    /**
     * Each call builds a new activity and so counts as one start. It returns the class name of the
     * screen that start launched and requires the welcome screen to finish itself.
     */
    private String route() {
        WelcomeActivity welcome = start(WelcomeActivity.class);
        String next = nextStarted(welcome).getComponent().getClassName();
        assertTrue(welcome.isFinishing());
        return next;
    }

    @Test
    public void routesEachStoredStateToItsScreenSavingTheTokenAndAVisit() throws Exception {
        final int userId = newUserId();
        // A phone, a user id and a push token without AUTHORIZED send the user to SMS code entry.
        prefs().edit().putString("PHONE_NUMBER", "87015550000").putString("userId", String.valueOf(userId))
                .putString("userToken", "push-" + userId).commit();
        assertEquals(SMSCodeActivity.class.getName(), route());
        // Each added flag moves the route one step further. AUTHORIZED leads to the referral
        // screen, WITH_REFERRAL to mode selection, MODE picks the passenger or driver screen, and
        // ORDER_MODE LIST_MODE sends drivers to the order list.
        prefs().edit().putBoolean("AUTHORIZED", true).commit();
        assertEquals(ReferralActivity.class.getName(), route());
        prefs().edit().putBoolean("WITH_REFERRAL", true).commit();
        assertEquals(ModeSelectActivity.class.getName(), route());
        prefs().edit().putString("MODE", "PASSENGER_MODE").commit();
        assertEquals(TaxiOrderActivity2.class.getName(), route());
        prefs().edit().putString("MODE", "TAXI_MODE").commit();
        assertEquals(NearbyOrdersActivity.class.getName(), route());
        prefs().edit().putString("ORDER_MODE", "LIST_MODE").commit();
        assertEquals(OrdersActivity.class.getName(), route());

        // There were six route() calls above, so six visits are expected. The visits and the token
        // upload finish after routing, which is why the test waits, and tokenSaved is checked as
        // part of the wait.
        waitFor("a visit per start and the uploaded token", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return UserVisit.getQuery().whereEqualTo("userId", userId).count() == 6
                        && prefs().getBoolean("tokenSaved", false);
            }
        });
        // The uploaded token is the "push-<id>" value stored in preferences.
        assertEquals("push-" + userId, UserToken.getQuery().whereEqualTo("userId", userId).getFirst().getUserToken());
    }

    @Test
    public void theUploadedTokenIsReadableByAllAndWritableOnlyByTheSignedUpUser() throws Exception {
        final int userId = newUserId();
        ParseUser user = signedUpParseUser(userId, "87015" + userId);
        signedIn(userId, "87015" + userId, "PASSENGER_MODE");
        // Setting tokenSaved to false makes this start upload the token again, and WITH_REFERRAL
        // skips the referral screen.
        prefs().edit().putBoolean("WITH_REFERRAL", true).putBoolean("tokenSaved", false).commit();
        assertEquals(TaxiOrderActivity2.class.getName(), route());
        waitFor("the uploaded token", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs().getBoolean("tokenSaved", false);
            }
        });
        ParseACL acl = UserToken.getQuery().whereEqualTo("userId", userId).getFirst().getACL();
        assertTrue(acl.getPublicReadAccess());
        assertFalse(acl.getPublicWriteAccess());
        // The assertions require public read access, no public write access, and write access for
        // the signed-up user.
        assertTrue(acl.getWriteAccess(user));
    }

    @Test
    public void noInternetThenNoGpsEachAskToTurnItOnAndTheStartWaitsForBoth() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the first dialog asked for is the internet one.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Lets the queued main-thread work run so that the dialog exists before it is read.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.internet_turn_on), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());

        shadowOf(connectivity).setDefaultNetworkActive(true);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Pausing and resuming reruns the start checks, as happens on return from the settings
        // screen; with the network back, the GPS dialog comes next.
        controller.pause().resume();
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.gps_turn_on), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
        // The screen stays open while GPS is off, waiting for the next resume.
        assertFalse(controller.get().isFinishing());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.pause().resume();
        // With both enabled and no stored state, the start goes on to ParseStarterProjectActivity.
        assertEquals(ParseStarterProjectActivity.class.getName(), nextStarted(controller.get()).getComponent().getClassName());
    }

    @Test
    public void withoutATokenRegistrationIntentServiceGetsOneAndWithOneItIsNotStarted() {
        start(WelcomeActivity.class);
        // With no userToken stored, the welcome screen starts RegistrationIntentService.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        // Running the service directly stores a non-empty userToken in preferences.
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        assertFalse(prefs().getString("userToken", "").isEmpty());

        start(WelcomeActivity.class);
        // The second start finds the token and starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aNewerVersionIsSuggestedAtMostOnceAWeek() throws Exception {
        signedIn(newUserId(), "87015550001", "PASSENGER_MODE");
        prefs().edit().putBoolean("WITH_REFERRAL", true).commit();
        AppSettings version = new AppSettings();
        version.setName("APP_VERSION_CODE");
        // Saving version code 3 makes the first start below set SUGGEST_UPDATE.
        version.setValue("3");
        version.save();
        // The setting is deleted in finally, so later tests never see it even when an assertion
        // fails.
        try {
            assertEquals(TaxiOrderActivity2.class.getName(), route());
            assertTrue(prefs().getBoolean("SUGGEST_UPDATE", false));

            // A check stamped just now is less than a week old, so the next start does not suggest
            // the update. The default of true in the assertion means it passes only if the flag is
            // actually stored as false.
            prefs().edit().putLong("LAST_UPDATE_CHECK", System.currentTimeMillis()).commit();
            assertEquals(TaxiOrderActivity2.class.getName(), route());
            assertFalse(prefs().getBoolean("SUGGEST_UPDATE", true));
        } finally {
            version.delete();
        }
    }

    @Test
    public void aVersionCodeWithSpacesAroundItIsReadToo() throws Exception {
        signedIn(newUserId(), "87015550002", "PASSENGER_MODE");
        prefs().edit().putBoolean("WITH_REFERRAL", true).commit();
        // The value " 3 " has spaces around it and still leads to SUGGEST_UPDATE, so the stored
        // code is read with the spaces removed.
        AppSettings version = appSettingForTest("APP_VERSION_CODE", " 3 ");
        try {
            assertEquals(TaxiOrderActivity2.class.getName(), route());
            assertTrue(prefs().getBoolean("SUGGEST_UPDATE", false));
        } finally {
            version.delete();
        }
    }
}
