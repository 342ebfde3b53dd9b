/*
 * Tests of the SMS code screen for a user whose phone and id are in preferences but who is not yet
 * authorized. Inbox stands in for the SMS content provider, and unauthorizedUser registers it
 * before each test. codeScreen checks that WelcomeActivity routes to the code screen. sentCode
 * waits until an SMS to the user's phone has been recorded and its code is stored in SMSCode, then
 * consumes that message. The tests cover filling the code field from an inbox message,
 * authorization with device binding and safety-contact linking, a wrong code, resend, and change
 * number.
 */
package com.parse.mobitaxi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.parse.mobitaxi.entity.SMSCode;
import com.parse.mobitaxi.entity.SafetyController;
import com.parse.mobitaxi.entity.UserDevice;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SMS code screen: the code sent and stored, read from the inbox, checked; change number; resend. */
public class SMSCodeActivityTest extends AppTestCase {

    /** The phone's SMS inbox (content://sms/inbox), as the screen reads it. */
    public static class Inbox extends ContentProvider {
        /**
         * Each row is {address, body}; tests add rows here to simulate arriving messages.
         */
        final List<String[]> messages = new ArrayList<String[]>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Returns every stored row whatever the URI, selection or order, so any filtering by
         * sender happens in the screen.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"address", "body"});
            for (String[] message : messages) {
                cursor.addRow(message);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining overrides do nothing and return null or 0, since the tests only read
            // through query.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Inbox inbox;
    private int userId;
    private String phone;

    @Before
    public void unauthorizedUser() {
        inbox = Robolectric.setupContentProvider(Inbox.class, "sms");
        userId = newUserId();
        phone = "87" + String.format("%09d", userId % 1000000000);
        // commit() writes synchronously, so the phone and id are in place before WelcomeActivity
        // starts; AUTHORIZED stays unset, which routes the user to the code screen.
        prefs().edit().putString("PHONE_NUMBER", phone).putString("userId", String.valueOf(userId)).commit();
    }

    /** The screen the start routes the signed-up, unauthorized user to. */
    private SMSCodeActivity codeScreen() {
        Intent next = nextStarted(start(WelcomeActivity.class));
        assertEquals(SMSCodeActivity.class.getName(), next.getComponent().getClassName());
        return start(next, SMSCodeActivity.class);
    }

    /** Waits for the next SMS and for its code to be stored in Parse; answers the text. */
    private String sentCode() {
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        waitFor("the code sent and stored", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The text has the form "Code: 1234", and substring(6) drops the six-character
                // "Code: " prefix to get the code that must exist in SMSCode for this phone.
                return sms.getLastSentTextMessageParams() != null
                        && SMSCode.getQuery().whereEqualTo("phoneNumber", phone).whereEqualTo("code",
                        sms.getLastSentTextMessageParams().getText().substring(6)).count() > 0;
            }
        });
        assertEquals(phone, sms.getLastSentTextMessageParams().getDestinationAddress());
        String text = sms.getLastSentTextMessageParams().getText();
        // Clearing the shadow's record makes the next sentCode call wait for a new message, such
        // as the one sent by resend.
        sms.clearLastSentTextMessageParams();
        return text;
    }

    @Test
    public void theCodeFromTaxiFillsTheFieldAndAuthorizesBindsTheDeviceAndLinksGuards() throws Exception {
        // A safety-contact record whose phone matches the user's; authorization should set its
        // SCUserId to the user's id.
        SafetyController guard = new SafetyController();
        guard.setUserId(newUserId());
        guard.setSCPhoneNumber(phone);
        guard.save();
        final SMSCodeActivity activity = codeScreen();
        String text = sentCode();
        // The code arrives from sender "TAXI" with the full message text as its body.
        inbox.messages.add(new String[]{"TAXI", text});
        final EditText code = (EditText) activity.findViewById(R.id.codeEditText);
        // The screen fills the field from the inbox on its own, so the test polls until the field
        // is non-empty.
        waitFor("the code read from the inbox", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return code.getText().length() > 0;
            }
        });
        assertEquals(text.substring(6), code.getText().toString());

        activity.findViewById(R.id.codeSendButton).performClick();
        assertEquals(app.getString(R.string.user_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("AUTHORIZED", false));
        assertEquals(WelcomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The device binding and the guard link are checked through waitFor, since authorization
        // is already complete and WelcomeActivity has already started.
        waitFor("the device bound and the guard linked", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return UserDevice.getQuery().whereEqualTo("userId", userId).whereEqualTo("phoneNumber", phone)
                        .whereEqualTo("deviceId", MobiTaxiUtil.getDeviceId(app)).count() == 1
                        && String.valueOf(userId).equals(SafetyController.getQuery()
                        .whereEqualTo("scPhoneNumber", phone).getFirst().getSCUserId());
            }
        });
    }

    @Test
    public void aWrongCodeIsRefusedResendSendsANewOneAndChangeNumberStartsOver() {
        SMSCodeActivity activity = codeScreen();
        sentCode();
        ((EditText) activity.findViewById(R.id.codeEditText)).setText("0000");
        activity.findViewById(R.id.codeSendButton).performClick();
        assertEquals(app.getString(R.string.code_is_not_correct), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("AUTHORIZED", false));
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.resendSMSButton).performClick();
        assertEquals(app.getString(R.string.sms_sent), ShadowToast.getTextOfLatestToast());
        // Resend must produce a new message with the same "Code: " prefix that sentCode relies on.
        assertTrue(sentCode().startsWith("Code: "));

        activity.findViewById(R.id.changePhoneNumberButton).performClick();
        assertEquals(WelcomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // Change number removes the phone, the id and the authorization flag, so the next start
        // begins registration again.
        assertFalse(prefs().contains("PHONE_NUMBER") || prefs().contains("userId") || prefs().contains("AUTHORIZED"));
    }
}
