package com.parse.mobitaxi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the real ParseApplication from the manifest, the back ends of
 * scripts/backends.sh, a phone whose GPS is on at a place in Almaty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public static final double LAT = 43.2389;
    public static final double LNG = 76.8897;

    protected Application app;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        moveTo(LAT, LNG);
    }

    @After
    public void resetParse() {
        ParseReset.reset();
    }

    protected void moveTo(double lat, double lng) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setTime(System.currentTimeMillis());
            shadowOf(locationManager).simulateLocation(location);
        }
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("kz.mobitaxi", Context.MODE_PRIVATE);
    }

    /** A signed-up, authorized user in the given mode ("PASSENGER_MODE" or "TAXI_MODE"). */
    protected void signedIn(int userId, String phone, String mode) {
        prefs().edit().putString("userId", String.valueOf(userId)).putString("PHONE_NUMBER", phone)
                .putBoolean("AUTHORIZED", true).putString("MODE", mode).putString("userToken", "token-" + userId)
                .putBoolean("tokenSaved", true).commit();
    }

    /** A fresh user id, unique across runs against the same back ends. */
    protected static int newUserId() {
        return (int) (System.currentTimeMillis() % 100000000L) + (int) (Math.random() * 1000);
    }

    protected <T extends Activity> T start(Class<T> activityClass) {
        return start(new Intent(app, activityClass), activityClass);
    }

    protected <T extends Activity> T start(Intent intent, Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle();
        return controller.get();
    }

    /** Runs what the main looper has now. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while AsyncTasks and network calls finish, until the condition holds. */
    protected void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                if (condition.call()) {
                    return;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /** The activity the given one started last, or waits for one. */
    protected Intent nextStarted(final Activity from) {
        final Intent[] found = new Intent[1];
        waitFor("an activity started from " + from.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = shadowOf(from).getNextStartedActivity();
                return found[0] != null;
            }
        });
        return found[0];
    }
}
