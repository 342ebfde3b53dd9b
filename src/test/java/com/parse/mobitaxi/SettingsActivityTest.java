/*
 * Tests the profile settings screen in passenger and taxi mode. Each test signs in with a mode and
 * sometimes seeds a server profile or cached shared preferences. It then starts the screen and
 * reads fields, fills them or presses save. load reads the stored profile back through
 * UserProfile.findByUserIdInBackground to check what a save sent. The photo test registers a
 * camera activity so capture intents resolve, and it writes a picture to each capture URI before
 * answering.
 */
package com.parse.mobitaxi;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.entity.UserProfile;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTestCase {

    @Test
    public void taxiModeLoadsTheServerProfileIntoBorderedCarSpinnersAndCachesIt() {
        int userId = newUserId();
        signedIn(userId, "+77010000001", "TAXI_MODE");
        UserProfile profile = new UserProfile();
        profile.setUserId(userId);
        profile.setName("Aidar");
        profile.setSurname("Sadykov");
        profile.setGender("FEMALE");
        profile.setCarModel("BMW");
        profile.setCarColor("White");
        profile.setCarBrand("X5");
        profile.setCarYear("2012");
        profile.setYearOfBirth("01.02.1980");
        savedRestObject(profile);

        final SettingsActivity activity = start(SettingsActivity.class);
        final Spinner brands = (Spinner) activity.findViewById(R.id.userCarModelSpinner);
        // The profile is read after start, so the test waits for both the name and the spinner;
        // the spinner's shown view must be a TextView reading BMW.
        waitFor("the profile", new Callable<Boolean>() {
            public Boolean call() {
                return text(activity, R.id.userNameEditText).equals("Aidar")
                        && brands.getSelectedView() instanceof TextView && "BMW".equals(((TextView) brands.getSelectedView()).getText().toString());
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.taxiModeLinearLayout).getVisibility());
        assertTrue(((RadioButton) activity.findViewById(R.id.userGenderFemaleRadioButton)).isChecked());
        // The profile's car brand X5 lands in the model edit text, while its car model BMW becomes
        // the selection of the spinner named userCarModelSpinner.
        assertEquals("X5", text(activity, R.id.userCarModelEditText));
        assertEquals("2012", text(activity, R.id.userCarYearPickerTextView));
        assertEquals("01.02.1980", text(activity, R.id.userBirthYearPickerTextView));
        Spinner colours = (Spinner) activity.findViewById(R.id.userCarColorSpinner);
        assertEquals("BMW", brands.getSelectedItem());
        assertEquals("White", colours.getSelectedItem());
        TextView shown = (TextView) brands.getSelectedView();
        assertEquals("BMW", shown.getText().toString());
        // A non-null background on the shown spinner item is the frame named in the test.
        assertNotNull("framed in settings", shown.getBackground());
        // After loading, the profile is cached in preferences: USER_FIO joins name and surname
        // with a space, USER_CAR holds the car model and USER_CAR_MODEL the car brand.
        assertTrue(prefs().getBoolean("SETTINGS_SAVED", false));
        assertEquals("Aidar Sadykov", prefs().getString("USER_FIO", null));
        assertEquals("BMW", prefs().getString("USER_CAR", null));
        assertEquals("X5", prefs().getString("USER_CAR_MODEL", null));
    }

    @Test
    public void savedPreferencesWinOverTheServerAndAnUnknownGenderClearsBoth() {
        int userId = newUserId();
        signedIn(userId, "+77010000002", "PASSENGER_MODE");
        // With SETTINGS_SAVED set to true, the screen fills its fields from these preferences; no
        // server profile is stored for this user.
        prefs().edit().putBoolean("SETTINGS_SAVED", true).putString("USER_NAME", "Cached")
                .putString("USER_GENDER", "UNDEFINED").putString("USER_CAR_COLOR", "Black")
                .putString("USER_BDAY", "1970").commit();

        SettingsActivity activity = start(SettingsActivity.class);
        // No wait is needed here, because the cached values are in the fields as soon as start
        // returns.
        assertEquals(View.GONE, activity.findViewById(R.id.taxiModeLinearLayout).getVisibility());
        assertEquals("Cached", text(activity, R.id.userNameEditText));
        assertEquals("1970", text(activity, R.id.userBirthYearPickerTextView));
        assertEquals("Black", ((Spinner) activity.findViewById(R.id.userCarColorSpinner)).getSelectedItem());
        // An UNDEFINED gender leaves both gender buttons unchecked.
        assertFalse(((RadioButton) activity.findViewById(R.id.userGenderMaleRadioButton)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.userGenderFemaleRadioButton)).isChecked());
        // The phone shown is the one given at sign-in.
        assertEquals("+77010000002", text(activity, R.id.userPhoneTextView));
    }

    @Test
    public void saveWithPickedDatesStoresTheProfileSaysChangesSavedAndOpensThePassengerScreen() {
        final int userId = newUserId();
        signedIn(userId, "+77010000003", "PASSENGER_MODE");
        SettingsActivity activity = start(SettingsActivity.class);
        ((EditText) activity.findViewById(R.id.userNameEditText)).setText("Dana");
        ((EditText) activity.findViewById(R.id.userSurnameEditText)).setText("Omarova");
        activity.findViewById(R.id.userGenderFemaleRadioButton).performClick();

        activity.findViewById(R.id.userBirthYearPickerTextView).performClick();
        Dialog dates = ShadowDialog.getLatestDialog();
        ((DatePicker) dates.findViewById(R.id.datePicker)).updateDate(1990, 2, 5);
        dates.findViewById(R.id.okButton).performClick();
        assertEquals("05.03.1990", text(activity, R.id.userBirthYearPickerTextView));

        activity.findViewById(R.id.userCarYearPickerTextView).performClick();
        Dialog years = ShadowDialog.getLatestDialog();
        ((NumberPicker) years.findViewById(R.id.numberPicker1)).setValue(2010);
        // Pressing button1 confirms the picked year, as the field's new text shows.
        years.findViewById(R.id.button1).performClick();
        assertEquals("2010", text(activity, R.id.userCarYearPickerTextView));

        activity.findViewById(R.id.saveProfileButton).performClick();
        // A passenger is sent on to TaxiOrderActivity2 and the settings screen finishes.
        Intent next = nextStarted(activity);
        assertEquals(TaxiOrderActivity2.class.getName(), next.getComponent().getClassName());
        assertEquals(app.getString(R.string.changes_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals("Dana Omarova", prefs().getString("USER_FIO", null));

        // The stored profile is read back from the server rather than from the screen.
        UserProfile saved = load(userId);
        assertEquals("Dana", saved.getName());
        assertEquals("FEMALE", saved.getGender());
        assertEquals("05.03.1990", saved.getYearOfBirth());
        assertEquals("2010", saved.getCarYear());
    }

    @Test
    public void thePleaseWaitDialogStaysUpUntilTheSaveHasAnswered() {
        signedIn(newUserId(), "+77010000008", "PASSENGER_MODE");
        SettingsActivity activity = start(SettingsActivity.class);
        activity.findViewById(R.id.saveProfileButton).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is already up right after the click, and it is gone by the time the
        // next screen has been started.
        assertTrue(progress.isShowing());
        assertEquals(TaxiOrderActivity2.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertFalse(progress.isShowing());
    }

    @Test
    public void aTaxiDriverGoesOnToTheMapOrToTheListAsOrderModeSays() {
        // Each case pairs an ORDER_MODE value with the screen a taxi driver goes to: unset (null)
        // leads to NearbyOrdersActivity, LIST_MODE to OrdersActivity.
        String[][] cases = {{null, NearbyOrdersActivity.class.getName()}, {"LIST_MODE", OrdersActivity.class.getName()}};
        for (String[] c : cases) {
            // A new user per case keeps load from finding the first case's profile.
            int userId = newUserId();
            signedIn(userId, "+77010000004", "TAXI_MODE");
            prefs().edit().putString("ORDER_MODE", c[0]).commit();
            SettingsActivity activity = start(SettingsActivity.class);
            ((Spinner) activity.findViewById(R.id.userCarModelSpinner)).setSelection(2);
            ((EditText) activity.findViewById(R.id.userCarNumberEditText)).setText("a123bc");
            activity.findViewById(R.id.saveProfileButton).performClick();
            assertEquals(c[1], nextStarted(activity).getComponent().getClassName());
            UserProfile saved = load(userId);
            assertEquals("BMW", saved.getCarModel());
            // The gender was never chosen, so the save sends UNDEFINED.
            assertEquals("UNDEFINED", saved.getGender());
            // The car number is saved in upper case, so a123bc becomes A123BC.
            assertEquals("A123BC", saved.getCarNumber());
        }
    }

    @Test
    public void changePhoneNumberOpensSignUpAndClosesSettings() {
        signedIn(newUserId(), "+77010000005", "PASSENGER_MODE");
        SettingsActivity activity = start(SettingsActivity.class);
        activity.findViewById(R.id.changePhoneNumberTextView).performClick();
        assertEquals(ParseStarterProjectActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoButtonsTakePicturesAndTheProfilePhotoIsShown() throws Exception {
        signedIn(newUserId(), "+77010000006", "TAXI_MODE");
        // A camera activity with an ACTION_IMAGE_CAPTURE filter in the default category lets the
        // capture intents resolve.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).mkdirs();
        MobiTaxiUtilShareTest.MediaStoreStandIn.install();

        SettingsActivity activity = start(SettingsActivity.class);
        ImageView profileImage = (ImageView) activity.findViewById(R.id.profileImage);
        // The two document photo buttons and the profile image each start their own capture.
        int[] buttons = {R.id.userIdPhotoAddButton, R.id.userCarIdPhotoAddButton, R.id.profileImage};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            // The picture is written to the URI the capture intent asked for, as a camera would,
            // before the result is delivered.
            OutputStream out = app.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // This check runs before each result, so the two document photos leave the profile
            // image empty and only the third capture fills it.
            assertNull(profileImage.getDrawable());
            shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        }
        assertNotNull(((BitmapDrawable) profileImage.getDrawable()).getBitmap());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private UserProfile load(int userId) {
        // A one-slot array carries the callback's list out to the waiting code below.
        final List<UserProfile>[] found = new List[1];
        UserProfile.findByUserIdInBackground(userId, new FindMTCallback<UserProfile>() {
            @Override
            public void done(String result, Exception e) {
                // The callback receives JSON text, which is parsed into a list of profiles.
                found[0] = MobiTaxiUtil.stringToArray(result, UserProfile[].class);
            }
        });
        waitFor("the stored profile", new Callable<Boolean>() {
            public Boolean call() {
                return found[0] != null;
            }
        });
        // Exactly one profile must exist for the user.
        assertEquals(1, found[0].size());
        return found[0].get(0);
    }
}
