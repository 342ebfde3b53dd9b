/*
 * Exercises the message screens against Parse. MessageActivity lists AppMessage rows and shows
 * unread ones in bold. It records a read both in shared preferences, under "MESSAGE_READ" plus the
 * message id, and as a ReadMessage row. ComposeMessageActivity saves a UserMessage whose ACL
 * limits it to the sender. Each test signs in a fresh user id, creates its Parse objects, drives
 * the UI, and deletes the AppMessage rows it created in a finally block. The row helper waits for
 * the list adapter, then finds a message's row by the text of its object-id view.
 */
package com.parse.mobitaxi;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.mobitaxi.entity.AppMessage;
import com.parse.mobitaxi.entity.ReadMessage;
import com.parse.mobitaxi.entity.UserMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageActivityTest extends AppTestCase {

    @Test
    public void anUnreadMessageIsBoldUntilOpenedInItsDialogAndArchivedOnesAreNotListed() throws ParseException {
        final int userId = newUserId();
        signedIn(userId, "+77010000021", "PASSENGER_MODE");
        // The start date is one minute ahead. The date cell is compared against this same value
        // formatted as dd.MM.yyyy HH:mm.
        Date start = new Date(System.currentTimeMillis() + 60000);
        // The message id is the user id itself, so the preference key and the ReadMessage query
        // below both use userId. The archived message takes userId + 1, so the two never share an
        // id.
        AppMessage message = message(userId, "Night tariff " + userId, "Cheaper after midnight", start, false);
        AppMessage archived = message(userId + 1, "Old news " + userId, "Gone", start, true);
        try {
            MessageActivity activity = start(MessageActivity.class);
            final ListView list = (ListView) activity.findViewById(R.id.messagesListView);
            final View row = row(list, userId);
            // Although it was saved, the archived message must not appear among the listed rows.
            assertNull("archived", row(list, userId + 1));
            final TextView title = (TextView) row.findViewById(R.id.titleTextView);
            assertEquals("Night tariff " + userId, title.getText().toString());
            assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(start),
                    ((TextView) row.findViewById(R.id.messageDateTextView)).getText().toString());
            // Bold is checked by identity against Typeface.DEFAULT_BOLD, so the adapter must set
            // that exact constant.
            waitFor("the unread title in bold", new Callable<Boolean>() {
                public Boolean call() {
                    return title.getTypeface() == Typeface.DEFAULT_BOLD;
                }
            });

            list.performItemClick(row, 0, 0);
            // Opening the message marks it read: the title switches to Typeface.DEFAULT before the
            // dialog's OK is pressed.
            waitFor("the title unbolded", new Callable<Boolean>() {
                public Boolean call() {
                    return title.getTypeface() == Typeface.DEFAULT;
                }
            });
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Cheaper after midnight", ((TextView) dialog.findViewById(R.id.messageTextView)).getText().toString());
            assertEquals("Night tariff " + userId, ((TextView) dialog.findViewById(R.id.titleTextView)).getText().toString());
            dialog.findViewById(R.id.okButton).performClick();
            // After OK, the read state is cached locally under MESSAGE_READ plus the id. It is
            // also stored as exactly one ReadMessage for this user and message.
            assertTrue(prefs().getBoolean("MESSAGE_READ" + userId, false));
            assertEquals(1, ReadMessage.getQuery().whereEqualTo("userId", userId).whereEqualTo("messageId", userId).count());
        } finally {
            message.delete();
            archived.delete();
        }
    }

    @Test
    public void aMessageReadOnAnotherPhoneIsNotBoldAndIsRememberedHere() throws ParseException {
        final int userId = newUserId();
        signedIn(userId, "+77010000022", "PASSENGER_MODE");
        AppMessage message = message(userId, "Read elsewhere " + userId, "Text", new Date(System.currentTimeMillis() + 60000), false);
        // A ReadMessage is saved straight to Parse before the screen opens, as a read made on
        // another device would be.
        ReadMessage read = new ReadMessage();
        read.setUserId(userId);
        read.setMessageId(userId);
        read.setReadDate(new Date());
        read.save();
        try {
            MessageActivity activity = start(MessageActivity.class);
            View row = row((ListView) activity.findViewById(R.id.messagesListView), userId);
            // The screen must copy the server-side read state into the preference cache by itself.
            waitFor("the read state cached", new Callable<Boolean>() {
                public Boolean call() {
                    return prefs().getBoolean("MESSAGE_READ" + userId, false);
                }
            });
            // assertNotSame compares references, so any typeface other than the bold constant
            // passes.
            assertNotSame(Typeface.DEFAULT_BOLD, ((TextView) row.findViewById(R.id.titleTextView)).getTypeface());
        } finally {
            message.delete();
        }
    }

    @Test
    public void writeAMessageFromTheMenuSendsItAsAUserMessage() throws ParseException {
        final int userId = newUserId();
        signedIn(userId, "+77010000023", "PASSENGER_MODE");
        // A Parse user for this id is signed up in addition to the app-level sign-in. The ACL test
        // below checks the saved message's access against that user.
        signedUpParseUser(userId, "87016" + userId);
        MessageActivity messages = start(MessageActivity.class);
        shadowOf(messages).clickMenuItem(R.id.action_write_message);
        // The menu action only starts ComposeMessageActivity. The test then starts that intent
        // itself to drive the compose screen.
        Intent compose = nextStarted(messages);
        assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());

        ComposeMessageActivity activity = start(compose, ComposeMessageActivity.class);
        ((EditText) activity.findViewById(R.id.messageSubjectEditText)).setText("Lost phone");
        ((EditText) activity.findViewById(R.id.messageBodyEditText)).setText("Left it in car A123BC");
        activity.findViewById(R.id.sendMessageButton).performClick();
        // The compose screen finishes at once on send. Completion of the save is only signalled by
        // the message_sent toast, which is awaited before the query.
        assertTrue(activity.isFinishing());
        waitFor("message_sent", new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.message_sent).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Exactly one UserMessage is expected for the user, with the subject stored as title and
        // the body as message.
        List<UserMessage> sent = UserMessage.getQuery().whereEqualTo("userId", userId).find();
        assertEquals(1, sent.size());
        assertEquals("Lost phone", sent.get(0).getTitle());
        assertEquals("Left it in car A123BC", sent.get(0).getMessage());
    }

    @Test
    public void aSentMessageIsReadableAndWritableOnlyByItsSender() throws ParseException {
        int userId = newUserId();
        signedIn(userId, "+77010000024", "PASSENGER_MODE");
        ParseUser sender = signedUpParseUser(userId, "87016" + userId);
        ComposeMessageActivity activity = start(ComposeMessageActivity.class);
        ((EditText) activity.findViewById(R.id.messageSubjectEditText)).setText("Receipt");
        ((EditText) activity.findViewById(R.id.messageBodyEditText)).setText("Please mail it");
        activity.findViewById(R.id.sendMessageButton).performClick();
        waitForToast(R.string.message_sent);
        ParseACL acl = UserMessage.getQuery().whereEqualTo("userId", userId).getFirst().getACL();
        // The ACL must deny public read and write and grant both to the user who was signed up.
        assertFalse(acl.getPublicReadAccess());
        assertFalse(acl.getPublicWriteAccess());
        assertTrue(acl.getReadAccess(sender) && acl.getWriteAccess(sender));
        // After logout the query runs without that user, so the ACL hides the row and the count is
        // 0.
        ParseUser.logOut();
        assertEquals(0, UserMessage.getQuery().whereEqualTo("userId", userId).count());
    }

    @Test
    public void leavingBeforeTheListLoadsTakesItsProgressDialogAlong() {
        signedIn(newUserId(), "+77010000025", "PASSENGER_MODE");
        // The activity is created, started and resumed without waiting, so the progress dialog is
        // still up while the list loads.
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class).create().start().resume();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        controller.pause().stop().destroy();
        // Destroying the activity must dismiss the dialog it showed.
        assertFalse(progress.isShowing());
    }

    /**
     * Saves an AppMessage synchronously with the given id, title, text, start date and archived
     * flag. It is returned so the caller can delete it in finally.
     */
    private static AppMessage message(int messageId, String title, String text, Date start, boolean archived) throws ParseException {
        AppMessage message = new AppMessage();
        message.setMessageId(messageId);
        message.setTitle(title);
        message.setMessage(text);
        message.setStartDate(start);
        message.setArchived(archived);
        message.save();
        return message;
    }

    /** The list's row of the given message, once the list is loaded; null when it is not listed. */
    private View row(final ListView list, int messageId) {
        // The adapter is only set once the list has loaded, so a null adapter means the query has
        // not returned yet.
        waitFor("the message list", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Rows are matched by the text of objectIdTextView, which must hold the message id as
            // a decimal string; for example, id 42 matches "42".
            if (((TextView) row.findViewById(R.id.objectIdTextView)).getText().toString().equals("" + messageId)) {
                return row;
            }
        }
        // Reached when no row carries the id, as for an archived message.
        return null;
    }
}
