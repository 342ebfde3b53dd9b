/*
 * Checks the share and invite flows, whose texts come from AppSettings rows keyed by a name with a
 * language suffix. The share test creates English and Russian share texts and registers a
 * media-store provider so the picture can be written and read back. It then opens the share action
 * from OrdersActivity's menu and inspects the chooser and the SEND intent inside it. The invite
 * test saves a guard, opens it from SafetySettingsActivity's list, presses the invite button in
 * its dialog, and checks the plain-text chooser. Each test deletes its AppSettings rows in
 * finally.
 */
package com.parse.mobitaxi;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.mobitaxi.entity.AppSettings;
import com.parse.mobitaxi.entity.SafetyController2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Supplier;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** MobiTaxiUtil.share and inviteUser: the chooser with the texts AppSettings holds for the phone's language. */
public class MobiTaxiUtilShareTest extends AppTestCase {

    @Test
    public void shareFromTheOrdersMenuOffersTheShareTextOfThisLanguageWithMyIdAndThePicture() throws Exception {
        int userId = newUserId();
        signedIn(userId, "+77010000011", "TAXI_MODE");
        AppSettings english = appSettingForTest("SHARE_TEXT_EN", "Ride with MobiTaxi, code");
        AppSettings russian = appSettingForTest("SHARE_TEXT_RU", "Ezdi s MobiTaxi");
        try {
            // The provider must be installed before the menu click, because the picture's address
            // and its streams come from it.
            MediaStoreStandIn.install();
            OrdersActivity activity = start(OrdersActivity.class);
            shadowOf(activity).clickMenuItem(R.id.action_share);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(app.getString(R.string.share_in), chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // The expected text is the SHARE_TEXT_EN value followed by two spaces and the user id;
            // for id 123 it ends in "code  123".
            assertEquals("Ride with MobiTaxi, code  " + userId, send.getStringExtra(Intent.EXTRA_TEXT));
            Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // Decoding the stream checks that a real image was written through the registered
            // output supplier and reads back from the same file.
            assertNotNull(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(picture)));
        } finally {
            english.delete();
            russian.delete();
        }
    }

    @Test
    public void invitingAGuardWithoutTheAppOffersTheInviteText() throws ParseException {
        final int userId = newUserId();
        signedIn(userId, "+77010000012", "PASSENGER_MODE");
        AppSettings invite = appSettingForTest("INVITE_USER_TEXT_EN", "Install MobiTaxi to watch my trips");
        try {
            SafetyController2 guard = new SafetyController2();
            guard.setUserId(userId);
            guard.setScName("Mother");
            guard.setScPhoneNumber("+77010000013");
            guard.setArchived(false);
            // The guard is written through the REST helper with archived set to false. It is
            // expected to be the only contact listed.
            savedRestObject(guard);

            SafetySettingsActivity activity = start(SafetySettingsActivity.class);
            final ListView guards = (ListView) activity.findViewById(R.id.contactsListView);
            // Exactly one row is awaited, since the click below takes row 0.
            waitFor("the guard listed", new Callable<Boolean>() {
                public Boolean call() {
                    return guards.getAdapter() != null && guards.getAdapter().getCount() == 1;
                }
            });
            guards.performItemClick(guards.getAdapter().getView(0, null, guards), 0, 0);
            // Tapping the row opens a dialog, and the most recent dialog is taken as that menu.
            Dialog menu = ShadowDialog.getLatestDialog();
            menu.findViewById(R.id.inviteGuardButton).performClick();

            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(app.getString(R.string.invite_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            // Unlike the share, the invite carries only text, so its type is text/plain and no
            // stream is checked.
            assertEquals("text/plain", send.getType());
            assertEquals("Install MobiTaxi to watch my trips", send.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            invite.delete();
        }
    }

    /**
     * A stand-in for the phone's media store, which Robolectric lacks: each inserted or scanned
     * image gets a content address whose streams read and write a file.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * A static counter shared by every instance in the JVM. It only grows, so each stored
         * address gets a new id.
         */
        private static int lastId;

        static void install() {
            Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        }

        /**
         * Appends the next id to base, then registers an output and an input supplier for that
         * address on the shadow resolver. Each supplier opens the file anew on every call. Open
         * failures surface as IllegalStateException, because Supplier.get cannot throw checked
         * exceptions.
         */
        private Uri store(Uri base, final File file) {
            Uri uri = ContentUris.withAppendedId(base, ++lastId);
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            resolver.registerOutputStreamSupplier(uri, new Supplier<OutputStream>() {
                public OutputStream get() {
                    try {
                        return new FileOutputStream(file);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
            resolver.registerInputStreamSupplier(uri, new Supplier<InputStream>() {
                public InputStream get() {
                    try {
                        return new FileInputStream(file);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The file name uses lastId + 1, which is the id store is about to assign; an address
            // ending in 5 is backed by media-5 in the cache directory.
            return store(uri, new File(getContext().getCacheDir(), "media-" + (lastId + 1)));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            // Treats arg as a file path and returns the new address under Intent.EXTRA_STREAM,
            // based on the external files collection.
            result.putParcelable(Intent.EXTRA_STREAM, store(MediaStore.Files.getContentUri("external"), new File(arg)));
            return result;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // No rows are served; every query returns null.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Every address reports image/jpeg, whatever was stored under it.
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Updates are accepted and reported as one row changed, but nothing is stored.
            return 1;
        }
    }
}
