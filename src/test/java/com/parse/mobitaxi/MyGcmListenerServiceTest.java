/*
 * Feeds GCM RECEIVE intents to MyGcmListenerService and inspects the notification it posts under
 * id 9999: its main text, its text lines, and the activity its tap opens. deliver builds and sends
 * the intent. receive clears all notifications first and asserts that exactly one is showing
 * afterwards. lines flattens EXTRA_TEXT_LINES into strings. A table test walks the codes one by
 * one. Two end-to-end tests have a driver take an order, read the data logged for the passenger's
 * token, and replay it as a push. Address, car and message fields are base64-encoded by the
 * helper.
 */
package com.parse.mobitaxi;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;

import com.parse.mobitaxi.entity.UserToken2;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyGcmListenerServiceTest extends AppTestCase {

    @Test
    public void anAcceptedOrderPushShowsTheTextAndCarAndItsTapOpensTheDriverMap() {
        signedIn(newUserId(), "+77010000051", "PASSENGER_MODE");
        // The extras are put in as strings, but the tap intent must carry performerId and
        // orderPrice as ints.
        Notification notification = receive("1", "carInfo", "BMW A123BC", "performerId", "501", "orderPrice", "1200");
        assertEquals(app.getString(R.string.your_order_accepted), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // For an accepted order, the lines are the accepted text followed by the car info.
        assertEquals(Arrays.asList(app.getString(R.string.your_order_accepted), "BMW A123BC"), lines(notification));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DriverMapsActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(501, tap.getIntExtra("performerId", -1));
        assertEquals(1200, tap.getIntExtra("orderPrice", -1));
        // The tap intent must have the CLEAR_TOP flag set.
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aBroadcastPushShowsTheMessageAndItsTapShowsItOnTheBroadcastScreen() {
        signedIn(newUserId(), "+77010000052", "PASSENGER_MODE");
        // Code 8 is a broadcast: its base64 message must appear decoded as the only line, with no
        // main text.
        Notification notification = receive("8", "message", base64("Snow today: allow more time"));
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(Arrays.asList("Snow today: allow more time"), lines(notification));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), tap.getComponent().getClassName());

        // Only create is run, so WelcomeActivity must forward the message to BroadcastViewActivity
        // from onCreate.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, tap).create().get();
        Intent shown = shadowOf(welcome).getNextStartedActivity();
        assertEquals(BroadcastViewActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("Snow today: allow more time", shown.getStringExtra("message"));
    }

    @Test
    public void aPassengerWhoSignedUpGetsTheAcceptedPushWhenADriverTakesHerOrderAndItsTapOpensTheDriverMap() throws Exception {
        // she signs up on the phone screen, which saves her push token
        final String token = "push-" + newUserId();
        // The token is put in preferences before sign-up so the phone screen has one to save.
        prefs().edit().putString("userToken", token).commit();
        ParseStarterProjectActivity signUp = start(nextStarted(start(WelcomeActivity.class)), ParseStarterProjectActivity.class);
        ((EditText) signUp.findViewById(R.id.phoneNumberEditText)).setText("87" + String.format("%09d", newUserId() % 1000000000));
        signUp.findViewById(R.id.sendSMSButton).performClick();
        // tokenSaved signals that sign-up stored the token; only after that is the user id read
        // back.
        waitFor("the token saved", new Callable<Boolean>() {
            public Boolean call() {
                return prefs().getBoolean("tokenSaved", false);
            }
        });
        assertEquals(WelcomeActivity.class.getName(), nextStarted(signUp).getComponent().getClassName());
        // Coordinates drawn between 10 and 50 degrees go to both the order and the driver's list,
        // which is expected to hold one order.
        double lat = 10 + Math.random() * 40, lng = 10 + Math.random() * 40;
        // Sign-up stores the user id in preferences as a string, so it is parsed before creating
        // the order.
        activeOrderFrom(Integer.parseInt(prefs().getString("userId", null)), lat, lng, 900);

        // a driver set up on the settings screen takes it from his list
        int driver = newUserId();
        // The profile is filled before the order is taken; its car info is what the push's second
        // line is expected to show.
        driverProfileFilled();
        tapListRow(driverOrderList(driver, lat, lng, 1), 0).findViewById(R.id.orderTakeButton).performClick();

        // the GCM stand-in's log names her token; that message shows the car and opens the driver's map
        JSONObject data = sentTo(token);
        // The logged data is replayed field by field through receive, so the notification is built
        // from exactly what was sent.
        Notification notification = receive(data.getString("notificationCode"), "carInfo", data.getString("carInfo"),
                "performerId", data.getString("performerId"), "orderPrice", data.getString("orderPrice"));
        assertEquals(Arrays.asList(app.getString(R.string.your_order_accepted), "Lada A001"), lines(notification));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DriverMapsActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(driver, tap.getIntExtra("performerId", -1));
        assertEquals(900, tap.getIntExtra("orderPrice", -1));
    }

    @Test
    public void aDriverWhoSavedNoCarYetIsAskedToFillHisProfileAndStillTakesTheOrderAndItsPushIsSent() throws Exception {
        String token = "push-" + newUserId();
        UserToken2 passengerToken = new UserToken2();
        passengerToken.setUserId(newUserId());
        passengerToken.setUserToken(token);
        savedRestObject(passengerToken);
        double lat = 10 + Math.random() * 40, lng = 10 + Math.random() * 40;
        // Here the passenger exists only as a token row saved over REST, with no app sign-in; the
        // order belongs to that user id.
        activeOrderFrom(passengerToken.getUserId(), lat, lng, 700);

        int driver = newUserId();
        tapListRow(driverOrderList(driver, lat, lng, 1), 0).findViewById(R.id.orderTakeButton).performClick();
        // Without a saved profile, taking the order shows an AlertDialog whose message is
        // please_fill_profile. The send is then checked in the log.
        waitFor("the please-fill-profile dialog", new Callable<Boolean>() {
            public Boolean call() {
                android.app.Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof AlertDialog && dialog.isShowing() && app.getString(R.string.please_fill_profile)
                        .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
            }
        });
        // performerId in the logged data must be this driver's id, even though he saved no car.
        assertEquals(driver, sentTo(token).getInt("performerId"));
    }

    @Test
    public void eachBroadcastTapOpensItsOwnMessageAfterEarlierUntappedOnes() {
        signedIn(newUserId(), "+77010000055", "PASSENGER_MODE");
        // A non-broadcast code and an earlier broadcast come first, so the last tap's extra is
        // checked against earlier deliveries.
        receive("2");
        receive("8", "message", base64("First"));
        Notification notification = receive("8", "message", base64("Second"));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), tap.getComponent().getClassName());
        // The latest tap intent must hold "Second", not the first broadcast's text.
        assertEquals("Second", tap.getStringExtra("message"));
    }

    @Test
    public void eachCodeGivesItsTextLinesAndTapTarget() {
        signedIn(newUserId(), "+77010000053", "TAXI_MODE");
        String from = app.getString(R.string.from_short), dest = app.getString(R.string.dest_short);
        // Code 99 is expected to give no text, no lines and no tap. Code 6's price line joins the
        // price label, a space, the amount and the currency short form, with no space before the
        // currency.
        Object[][] cases = {
                // code, extras, text resource, extra lines, screen opened on tap (null: no tap), int extras
                {"2", new String[0], R.string.your_order_cancelled, new String[0], null},
                {"3", new String[]{"carInfo", "Audi B1", "performerId", "7", "orderPrice", "900"}, R.string.driver_arrived,
                        new String[]{"Audi B1"}, DriverMapsActivity.class, "performerId", 7, "orderPrice", 900},
                {"4", new String[]{"performerId", "8"}, R.string.your_order_done,
                        new String[]{app.getString(R.string.click_rate_driver)}, TaxiOrderActivity2.class, "performerId", 8},
                {"5", new String[0], R.string.new_order, new String[0], OrdersActivity.class},
                {"6", new String[]{"fromAddress", base64("Abaya 1"), "destinationAddress", base64("Satpayeva 2"), "price", "700"},
                        R.string.order_cancelled_by_user, new String[]{from + " Abaya 1", dest + " Satpayeva 2",
                        app.getString(R.string.price) + " 700" + app.getString(R.string.tenge_in_short)}, null},
                {"9", new String[0], R.string.safety_control, new String[]{app.getString(R.string.safety_control_message),
                        app.getString(R.string.safety_control_message2)}, SafetyControlActivity.class},
                {"10", new String[0], R.string.safety_control, new String[]{app.getString(R.string.safety_control_message),
                        app.getString(R.string.safety_control_message2)}, SafetyControlActivity.class},
                {"11", new String[]{"carModel", base64("Camry"), "carBrand", base64("Toyota"), "carYear", "2015", "price", "1500"},
                        R.string.new_order_bid, new String[]{"Camry Toyota 2015, 1500" + app.getString(R.string.tenge_in_short)},
                        PassengerOrdersActivity.class},
                {"12", new String[0], R.string.order_bid_accepted, new String[0], DriverOrdersActivity2.class},
                {"99", new String[0], null, new String[0], null},
        };
        for (Object[] c : cases) {
            String code = (String) c[0];
            Notification notification = receive(code, (String[]) c[1]);
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            String expected = c[2] == null ? null : app.getString((Integer) c[2]);
            // The code is the assertion message, so a failing row names its code.
            assertEquals(code, expected, text == null ? null : text.toString());
            String[] extraLines = (String[]) c[3];
            if (extraLines.length > 0) {
                // The expected lines are the main text followed by the row's extra lines; code 3
                // gives the driver_arrived text and then "Audi B1".
                String[] all = new String[extraLines.length + 1];
                all[0] = expected;
                System.arraycopy(extraLines, 0, all, 1, extraLines.length);
                assertArrayEquals(code, all, lines(notification).toArray());
            } else {
                // Rows without extra lines must post no EXTRA_TEXT_LINES at all.
                assertNull(code, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
            }
            if (c[4] == null) {
                assertNull(code, notification.contentIntent);
                continue;
            }
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(code, ((Class<?>) c[4]).getName(), tap.getComponent().getClassName());
            // Int extras follow as name and value pairs from index 5. A missing extra reads as -1
            // and fails the match.
            for (int i = 5; i < c.length; i += 2) {
                assertEquals(code, c[i + 1], tap.getIntExtra((String) c[i], -1));
            }
            notification.contentIntent.cancel();
        }
    }

    @Test
    public void code7AndAMessageWithoutACodeShowNothing() {
        signedIn(newUserId(), "+77010000054", "PASSENGER_MODE");
        // Unlike receive, deliver does not clear notifications first, so the final count of 0
        // covers both deliveries.
        deliver("7");
        deliver(null, "message", base64("no code"));
        assertEquals(0, notifications().size());
    }

    /** Waits for the GCM stand-in's log to show a send to the token, and gives that message's data; there must be only one. */
    private JSONObject sentTo(final String token) throws Exception {
        final List<JSONObject> sent = new ArrayList<JSONObject>();
        waitFor("a GCM send to " + token, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                sent.clear();
                // Each check rereads the whole log and rebuilds the list. A line is kept if it
                // starts with "gcm send " and contains the token in quotes.
                for (String line : Files.readAllLines(Paths.get("/tmp/mobitaxi-api.log"))) {
                    // substring(9) drops the nine characters of "gcm send ", leaving the JSON
                    // body.
                    if (line.startsWith("gcm send ") && line.contains("\"" + token + "\"")) sent.add(new JSONObject(line.substring(9)));
                }
                return !sent.isEmpty();
            }
        });
        // More than one send to the token fails the test.
        assertEquals(1, sent.size());
        return sent.get(0).getJSONObject("data");
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Hands a GCM message with the given code and data to the app's listener, as Play services delivers it. */
    private void deliver(String code, String... data) {
        // The sender extra is fixed. Each data pair goes in as a string extra, and a null code
        // leaves notificationCode out entirely.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "123456789");
        if (code != null) {
            message.putExtra("notificationCode", code);
        }
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        // The service gets one start command with start id 1; receive reads the notification as
        // soon as this returns.
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
    }

    private Notification receive(String code, String... data) {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        deliver(code, data);
        // The notification is looked up by id 9999; one posted under another id would come back
        // null here.
        Notification notification = notifications().getNotification(9999);
        assertEquals(1, notifications().size());
        return notification;
    }

    private static java.util.List<String> lines(Notification notification) {
        java.util.List<String> lines = new java.util.ArrayList<String>();
        // A notification without EXTRA_TEXT_LINES makes this loop throw, so callers use lines only
        // where lines are expected.
        for (CharSequence line : notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) {
            lines.add(line.toString());
        }
        return lines;
    }

    private static String base64(String text) {
        // Encodes the text's bytes in the platform default charset with Base64.DEFAULT, which ends
        // the output with a line break.
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }
}
