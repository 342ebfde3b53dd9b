/*
 * Exercises the phone number sign-up screen that the welcome screen routes to. A typed number is
 * normalised, and then either a new account is created or a known account on a known device is
 * signed in, after which the welcome screen is started again. Results are read back from shared
 * preferences, Parse queries and REST lookups. REST answers arrive through callbacks that fill a
 * one-element array, which rest polls and then parses. One test initialises Parse again with a
 * network interceptor to see whether the main thread waits on the id sequence.
 */
package com.parse.mobitaxi;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseReset;
import com.parse.ParseUser;
import com.parse.http.ParseHttpResponse;
import com.parse.http.ParseNetworkInterceptor;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.SaveMTCallback;
import com.parse.mobitaxi.entity.MobiTaxiObject;
import com.parse.mobitaxi.entity.ParseSequence;
import com.parse.mobitaxi.entity.UserDevice;
import com.parse.mobitaxi.entity.UserProfile;
import com.parse.mobitaxi.entity.UserToken2;
import com.parse.mobitaxi.util.HttpConnection;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The sign-up screen: phone number, new and known users, known devices, the terms dialog. */
public class ParseStarterProjectActivityTest extends AppTestCase {

    /** A phone number nobody has yet, as its nine digits after "+7 7". */
    private static String freshDigits() {
        // Keeps the id's last nine digits, zero-padded. Id 1234 gives "000001234", so the stored
        // phone becomes "87000001234".
        return String.format("%09d", newUserId() % 1000000000);
    }

    /** The screen the start routes a phone without a number to. */
    private ParseStarterProjectActivity signUpScreen() {
        // With no number stored, starting the welcome screen must hand over to this screen.
        Intent next = nextStarted(start(WelcomeActivity.class));
        assertEquals(ParseStarterProjectActivity.class.getName(), next.getComponent().getClassName());
        return start(next, ParseStarterProjectActivity.class);
    }

    /**
     * Opens the sign-up screen, types the text into the phone field and taps send. The caller
     * checks what followed.
     */
    private ParseStarterProjectActivity enter(String typed) {
        ParseStarterProjectActivity activity = signUpScreen();
        ((EditText) activity.findViewById(R.id.phoneNumberEditText)).setText(typed);
        activity.findViewById(R.id.sendSMSButton).performClick();
        return activity;
    }

    /**
     * Waits until the callback has filled the slot, then parses the JSON array into entities of
     * the given array type.
     */
    private <T extends MobiTaxiObject> List<T> rest(final Class<T[]> type, final String[] json) {
        waitFor("the REST answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return json[0] != null;
            }
        });
        return MobiTaxiUtil.stringToArray(json[0], type);
    }

    private FindMTCallback callback(final String[] json) {
        return new FindMTCallback() {
            @Override
            public void done(String result, Exception e) {
                // A failed lookup stores an empty array. rest then still returns, and the caller's
                // get(0) fails at once rather than the wait going on with no answer.
                json[0] = e == null ? result : "[]";
            }
        };
    }

    @Test
    public void aNewUserGetsTheNextIdAParseUserATokenAndAProfileThenWelcome() throws Exception {
        String digits = freshDigits();
        // The typed form "+7 (7dd) ddddddd" is expected to be stored as "87" plus the nine digits.
        // For example, digits "012345678" are typed as "+7 (701) 2345678" and stored as
        // "87012345678".
        final String phone = "87" + digits;
        // The push token is in preferences before sign-up, so it can be saved for the new user.
        prefs().edit().putString("userToken", "push-new").commit();
        ParseStarterProjectActivity activity = enter("+7 (7" + digits.substring(0, 2) + ") " + digits.substring(2));

        assertEquals(WelcomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(phone, prefs().getString("PHONE_NUMBER", null));
        // A new user is not yet authorized, unlike the known user on a known device below.
        assertFalse(prefs().getBoolean("AUTHORIZED", false));
        final String userId = prefs().getString("userId", null);
        assertEquals(userId, ParseUser.getQuery().whereEqualTo("username", phone).getFirst().getString("userId"));
        // The shared id sequence must have moved past the id handed out, so the next user gets a
        // different one.
        waitFor("the sequence moved on", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ParseSequence.getQuery().getFirst().getLastElement() > Integer.parseInt(userId);
            }
        });
        // The tokenSaved flag marks the token write as finished, after which the REST row is read.
        waitFor("the token saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs().getBoolean("tokenSaved", false);
            }
        });
        String[] tokens = new String[1];
        UserToken2.findByUserIdInBackground(Integer.parseInt(userId), callback(tokens));
        assertEquals("push-new", rest(UserToken2[].class, tokens).get(0).getUserToken());
        String[] profiles = new String[1];
        UserProfile.findByQueryInBackground("where o.userId = " + Integer.parseInt(userId), callback(profiles));
        // A new profile starts with a rating of 5.0.
        assertEquals(5.0, rest(UserProfile[].class, profiles).get(0).getRating(), 0.0);
    }

    @Test
    public void aKnownUserOnAKnownDeviceGetsItsTokenUpdatedAndIsAuthorizedAtOnce() throws Exception {
        final String digits = freshDigits();
        final int userId = newUserId();
        // The known user is made directly: a Parse user with the phone as username, a device row
        // for this phone's device id, and a REST token row with an older push token.
        ParseUser user = new ParseUser();
        user.setUsername("87" + digits);
        user.setPassword("xxxx");
        user.put("userId", String.valueOf(userId));
        user.signUp();
        UserDevice device = new UserDevice();
        device.setUserId(userId);
        device.setPhoneNumber("87" + digits);
        device.setDeviceId(MobiTaxiUtil.getDeviceId(app));
        device.save();
        UserToken2 old = new UserToken2();
        old.setUserId(userId);
        old.setUserToken("push-old");
        final boolean[] saved = new boolean[1];
        // The old token is saved through REST, and the test waits for its callback before going
        // on.
        old.saveInBackground(new SaveMTCallback() {
            @Override
            public void done(MobiTaxiObject object, Exception e) {
                saved[0] = e == null;
            }
        });
        waitFor("the old token saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saved[0];
            }
        });
        // After logout no Parse session is left on the phone, and a new push token is set.
        ParseUser.logOut();
        prefs().edit().putString("userToken", "push-now").commit();

        // Typed as 7 and the nine digits, the number must still normalise to the stored "87"
        // username.
        ParseStarterProjectActivity activity = enter("7" + digits);

        assertEquals(WelcomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(prefs().getBoolean("AUTHORIZED", false));
        assertEquals(String.valueOf(userId), prefs().getString("userId", null));
        waitFor("the token saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs().getBoolean("tokenSaved", false);
            }
        });
        String[] json = new String[1];
        UserToken2.findByUserIdInBackground(userId, callback(json));
        List<UserToken2> tokens = rest(UserToken2[].class, json);
        // A single row holding the new token: the old row is updated rather than joined by a
        // second one.
        assertEquals(1, tokens.size());
        assertEquals("push-now", tokens.get(0).getUserToken());
    }

    /**
     * Parse set up again as ParseApplication sets it up for this screen, with an interceptor that notes, for each
     * ParseSequence request, whether the main thread was then waiting in a blocking ParseQuery.find.
     */
    private List<Boolean> sequenceRequestsNotingABlockedMainThread() {
        // The interceptor may add entries from Parse's network threads while the test reads on the
        // main thread, hence a copy-on-write list.
        final List<Boolean> blocked = new CopyOnWriteArrayList<Boolean>();
        final Thread main = Looper.getMainLooper().getThread();
        // Parse's state is reset so that initialize can run again with the interceptor, and the
        // two subclasses this screen uses are registered anew.
        ParseReset.reset();
        ParseObject.registerSubclass(ParseSequence.class);
        ParseObject.registerSubclass(UserDevice.class);
        // The app id and server come from system properties, with a local server as the fallback.
        Parse.initialize(new Parse.Configuration.Builder(app).applicationId(System.getProperty("mobitaxi.parse.appId", "mobitaxi"))
                .server(System.getProperty("mobitaxi.parse.server", "http://127.0.0.1:1337/parse/"))
                .addNetworkInterceptor(new ParseNetworkInterceptor() {
                    @Override
                    public ParseHttpResponse intercept(Chain chain) throws IOException {
                        // Only requests to the ParseSequence class are noted.
                        if (chain.getRequest().getUrl().contains("classes/ParseSequence")) {
                            boolean inFind = false;
                            // The main thread's stack is read at the moment of the request. Any
                            // ParseQuery.find frame marks the main thread as blocked.
                            for (StackTraceElement frame : main.getStackTrace()) {
                                inFind |= frame.getClassName().equals("com.parse.ParseQuery") && frame.getMethodName().equals("find");
                            }
                            blocked.add(inFind);
                        }
                        // Every request, noted or not, goes on unchanged.
                        return chain.proceed(chain.getRequest());
                    }
                }).build());
        return blocked;
    }

    @Test
    public void aNewUserGetsAPasswordOfItsOwnAndItsIdIsLookedUpOffTheMainThread() throws Exception {
        // The interceptor is set up before the screen starts, so the screen's requests pass
        // through it.
        List<Boolean> blocked = sequenceRequestsNotingABlockedMainThread();
        String digits = freshDigits();
        ParseStarterProjectActivity activity = start(ParseStarterProjectActivity.class);
        ((EditText) activity.findViewById(R.id.phoneNumberEditText)).setText("7" + digits);
        activity.findViewById(R.id.sendSMSButton).performClick();

        assertEquals(WelcomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // At least one sequence request must have been seen, or the next check would pass with
        // nothing to check.
        assertFalse(blocked.isEmpty());
        assertFalse("the main thread waited for the id lookup", blocked.contains(true));
        try {
            // "xxxx" is the password the known-user test gives its account, and the new account
            // must not open with it.
            ParseUser.logIn("87" + digits, "xxxx");
            fail("the account opens with the shared password");
        } catch (ParseException e) {
            // A login with a wrong username or password fails with OBJECT_NOT_FOUND.
            assertEquals(ParseException.OBJECT_NOT_FOUND, e.getCode());
        }
    }

    @Test
    public void commonFormsAreNormalisedAndABadNumberShowsItsToast() {
        // The country code form, the trunk 8 form and the bare ten-digit form all normalise to
        // "87" plus ten digits.
        assertEquals("87015551234", MobiTaxiUtil.checkPhoneNumber("+7 (701) 555-12-34"));
        assertEquals("87015551234", MobiTaxiUtil.checkPhoneNumber("8 701 555 12 34"));
        assertEquals("87015551234", MobiTaxiUtil.checkPhoneNumber("701-555-1234"));
        // Seven digits are too few, so the error key comes back instead of a number.
        assertEquals("error_incorrect_phone_number", MobiTaxiUtil.checkPhoneNumber("555-12-34"));

        // The screen shows the toast for that key, starts nothing and stores no number.
        ParseStarterProjectActivity activity = enter("555-12-34");
        assertEquals(app.getString(R.string.error_incorrect_phone_number), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(prefs().getString("PHONE_NUMBER", null));
    }

    @Test
    public void theTermsDialogShowsTheServedTermsPage() throws Exception {
        ParseStarterProjectActivity activity = signUpScreen();
        activity.findViewById(R.id.termsAndConditionsTextView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String url = shadowOf((WebView) dialog.findViewById(R.id.webview)).getLastLoadedUrl();
        // The page address is built from the mobitaxi.server.url system property.
        assertEquals(System.getProperty("mobitaxi.server.url") + "/terms_and_conditions_mobitaxi.html", url);
        // The page is also fetched over HTTP to check that the server really serves the terms.
        assertTrue(new HttpConnection().readUrl(url).contains("terms and conditions"));
        dialog.findViewById(R.id.okButton).performClick();
        assertFalse(dialog.isShowing());
    }
}
