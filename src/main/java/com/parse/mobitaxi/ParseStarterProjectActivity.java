/*
 * Registers the phone number typed on this screen and decides whether the device may skip SMS
 * verification. sendSMS validates and stores the number, then finds the Parse user by the stored
 * userId or by phone-number username. A new user gets the next id from the ParseSequence row, is
 * signed up, and gets a UserToken2 row and a default UserProfile. An existing user has the
 * username and token row updated. Both paths end in NumberConfirmedIndentifier, which checks
 * UserDevice for this phone/device pair and opens WelcomeActivity. The progress dialog in
 * orderDialog is shown by sendSMS and closed by whichever callback finishes the flow.
 */
package com.parse.mobitaxi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.SaveMTCallback;
import com.parse.mobitaxi.entity.MobiTaxiObject;
import com.parse.mobitaxi.entity.ParseSequence;
import com.parse.mobitaxi.entity.SMSCode;
import com.parse.mobitaxi.entity.UserDevice;
import com.parse.mobitaxi.entity.UserProfile;
import com.parse.mobitaxi.entity.UserToken2;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.util.List;
import java.util.UUID;

public class ParseStarterProjectActivity extends AppCompatActivity {

	/**
	 * Shared across callbacks: created in sendSMS and cancelled on signup errors or in
	 * onPostExecute, so those callbacks rely on sendSMS having run first.
	 */
	private ProgressDialog orderDialog;
	private EditText phoneNumberEditText;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        ParseAnalytics.trackAppOpenedInBackground(getIntent());

        phoneNumberEditText = (EditText) findViewById(R.id.phoneNumberEditText);
        // Formats digits as they are typed; the raw text, formatting characters included, is later
        // passed to checkPhoneNumber.
        phoneNumberEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    }

    /**
     * Shows the terms page in a title-less dialog with a WebView; the base URL can be overridden
     * by a system property, and the OK button only closes the dialog.
     */
    public void termsAndConditionsClick(View v) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.terms_and_conditions_layout);

        WebView myWebView = (WebView) dialog.findViewById(R.id.webview);
        myWebView.loadUrl(System.getProperty("mobitaxi.server.url", "http://203.0.113.10") + "/terms_and_conditions_mobitaxi.html");
        // Passing true also drops the WebView's disk cache, not just its in-memory one.
        myWebView.clearCache(true);

        Button button =(Button)dialog.findViewById(R.id.okButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    public void sendSMS(View view) {

        // Recorded as soon as the button is tapped, before the number is validated.
        MobiTaxiUtil.setBooleanPreference(this, "TERMS_OF_USE_ACCEPTED", true);

        String phNumber = phoneNumberEditText.getText().toString();
		final String phoneNumber = MobiTaxiUtil.checkPhoneNumber(phNumber);
        String error = "error_incorrect_phone_number";
        // checkPhoneNumber signals bad input by returning this key instead of a number, so the
        // check compares strings rather than catching an error.
        if (phoneNumber.equals(error)) {
            // Resolves the string resource by the same name as the key, so the toast shows its
            // localized text.
            int errorId = getResources().getIdentifier("error_incorrect_phone_number", "string",
                    getPackageName());
            Context context = this;
            CharSequence text = getString(errorId);
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
            return;
        }

        orderDialog = new ProgressDialog(this);
        orderDialog.setMessage(getString(R.string.please_wait));
        orderDialog.show();

        // AUTHORIZED is cleared so a number change needs a new confirmation; only onPostExecute or
        // the SMS screen sets it back.
        MobiTaxiUtil.removePreference(this, "PHONE_NUMBER");
        MobiTaxiUtil.removePreference(this, "AUTHORIZED");
        MobiTaxiUtil.setStringPreference(this, "PHONE_NUMBER", phoneNumber);
        // check if user already exists in Parse DB

        String userId = MobiTaxiUtil.getStringPreference(this, "userId", null);
        ParseUser user;
        // Prefers the id saved on this phone and falls back to looking the user up by phone
        // number, which is stored as the username.
        if (userId != null) {
            user = MobiTaxiUtil.getUser(this, userId, "userId");
        }
        else {
            user = MobiTaxiUtil.getUser(this, phoneNumber, "username");
        }
        if (user == null) {// new user
            final ParseUser newUser = new ParseUser();
            newUser.setUsername(phoneNumber);
            // Accounts are keyed by phone number; the password is a random UUID.
            newUser.setPassword(UUID.randomUUID().toString());
            ParseQuery<ParseSequence> query = ParseSequence.getQuery();
            query.findInBackground(new FindCallback<ParseSequence>() {
                public void done(List<ParseSequence> sequences, ParseException e1) {
                    String userId;
                    if (e1 == null) {
                        // The first ParseSequence row holds the next id to hand out. The value
                        // read becomes this user's id and value plus one is saved. Example: last
                        // element 7 gives this user the formatted id of 7 and stores 8.
                        if (sequences != null && sequences.size() > 0) {
                            ParseSequence sequence = sequences.get(0);
                            int elem = sequence.getLastElement();
                            userId = MobiTaxiUtil.getFormattedUserId(elem);
                            sequence.setLastElement(elem + 1);
                            sequence.saveInBackground();
                        } else {
                            // With no row yet this user takes id zero and a new row starts at 1,
                            // so the next user gets 1.
                            userId = "00000"; // no sequence in database yet, start user ids at 00000
                            ParseSequence sequence = new ParseSequence();
                            sequence.setLastElement(1);
                            sequence.saveInBackground();
                        }
                    } else {
                        // Stops here without signing up; the user stays on this screen and can
                        // retry.
                        orderDialog.cancel();
                        Toast.makeText(ParseStarterProjectActivity.this, e1.getMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Put before signUp so the id is stored with the new account.
                    newUser.put("userId", userId);

                    // save also user id to phone
                    final String uIdToSaveToPhone = userId;
                    // Token and profile rows use numeric ids, so the padded string is parsed, e.g.
                    // "00042" becomes 42.
                    final int uId = Integer.parseInt(userId);

                    newUser.signUpInBackground(new SignUpCallback() {
                        public void done(ParseException e) {
                            if (e != null) {
                                orderDialog.cancel();
                                Toast.makeText(ParseStarterProjectActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            } else {
// save user id and corresponding device token in UserToken table

                                UserToken2 userToken = new UserToken2();
                                userToken.setUserId(uId);
                                userToken.setDeviceType("ANDROID");
                                userToken.setUserToken(MobiTaxiUtil.getStringPreference(ParseStarterProjectActivity.this, "userToken", null));
                                ParseACL acl = new ParseACL();
                                acl.setPublicReadAccess(true);
                                acl.setPublicWriteAccess(true);

                                // tokenSaved is set only when the save succeeds; failures are not
                                // reported to the user.
                                userToken.saveInBackground(new SaveMTCallback<UserToken2>() {
                                    @Override
                                    public void done(UserToken2 userToken, Exception e) {
                                        if (e == null) {
                                            MobiTaxiUtil.setBooleanPreference(ParseStarterProjectActivity.this, "tokenSaved", true);
                                        }
                                    }
                                });

// create a row in user profile table

                                UserProfile userProfile = new UserProfile();
                                userProfile.setRating(5.0);
                                userProfile.setCarRating(5.0);
                                userProfile.setUserId(uId);
                                // The device check runs whether or not the profile save succeeded,
                                // since the error argument is ignored.
                                userProfile.saveInBackground(new SaveMTCallback() {
                                    @Override
                                    public void done(MobiTaxiObject savedObject, Exception e) {
                                        // check if new user's device is already registered
                                        new NumberConfirmedIndentifier(ParseStarterProjectActivity.this, phoneNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                });

                                // Runs right after the token and profile saves are started,
                                // without waiting for them.
                                MobiTaxiUtil.setStringPreference(ParseStarterProjectActivity.this, "userId", uIdToSaveToPhone);
                            }
                        }
                    });
                }
            });
        } else { // existing user, update phone number in username
            // Keeps the username equal to the phone number just entered.
            user.setUsername(phoneNumber);
            user.saveInBackground();
// update or create entry in UserToken table
            final int uId = Integer.parseInt(user.getString("userId"));
            // Newest token row first, so get(0) below picks the latest one for this user.
            String where = "where o.userId = " + user.getString("userId") + " order by o.id desc";
            UserToken2.findByQueryInBackground(where, new FindMTCallback<UserToken2>() {
                @Override
                public void done(String json, Exception e) {
                    if (e == null) {
                        List<UserToken2> tokens = MobiTaxiUtil.stringToArray(json, UserToken2[].class);
                        UserToken2 userToken;
                        if (tokens != null && !tokens.isEmpty()) {
                            userToken = tokens.get(0);
                        }
                        else {
                            // No token row yet: one is created for this numeric id.
                            userToken = new UserToken2();
                            userToken.setUserId(uId);
                        }
                        userToken.setDeviceType("ANDROID");
                        userToken.setUserToken(MobiTaxiUtil.getStringPreference(ParseStarterProjectActivity.this, "userToken", null));
                        userToken.saveInBackground(new SaveMTCallback<UserToken2>() {
                            @Override
                            public void done(UserToken2 userToken, Exception e) {
                                if (e == null) {
                                    MobiTaxiUtil.setBooleanPreference(ParseStarterProjectActivity.this, "tokenSaved", true);
                                }
                            }
                        });
                    }
                }
            });

            // The stored id is replaced with the server's value, which matters when the user was
            // found by phone number.
            userId = user.getString("userId");
            MobiTaxiUtil.setStringPreference(this, "userId", userId);

            // check if user's device is already registered
            new NumberConfirmedIndentifier(this, phoneNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Checks UserDevice off the main thread and produces three outcomes: true if this phone/device
     * pair exists, false if not, null if the query threw.
     */
    private class NumberConfirmedIndentifier extends AsyncTask<Void, Void, Boolean> {

        private String phoneNumber;
        private Context context;

        public NumberConfirmedIndentifier(Context context, String phoneNumber) {
            this.phoneNumber = phoneNumber;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String deviceId = MobiTaxiUtil.getDeviceId(context);
            ParseQuery<UserDevice> query = UserDevice.getQuery();
            query.whereEqualTo("phoneNumber", phoneNumber);
            query.whereEqualTo("deviceId", deviceId);
            Boolean deviceNumberFound = null;
            try {
                // find() blocks until the server answers, which is why it runs in doInBackground.
                List<UserDevice> devices = query.find();
                if (devices != null && devices.size() > 0) {
                    deviceNumberFound = true;
                } else {
                    deviceNumberFound = false;
                }
            } catch (ParseException e) {
                // lookup failed, result stays null
            }
            return deviceNumberFound;
        }

        @Override
        protected void onPostExecute(Boolean value) {
            // Closes the dialog in every case; on null the user stays here and can tap again.
            orderDialog.cancel();
            if (value != null) {
                // A known device counts as already verified: AUTHORIZED is set and the matching
                // SMS codes are marked confirmed.
                if (value == true) {
                    MobiTaxiUtil.setBooleanPreference(context, "AUTHORIZED", true);
                    saveAuthorizedFlagInDB(context, phoneNumber);
                }
                // Also taken when the pair was not found; AUTHORIZED then stays cleared from
                // sendSMS.
                Intent i = new Intent(ParseStarterProjectActivity.this, WelcomeActivity.class);
                startActivity(i);
                finish();
            }
        }

    }

    /**
     * Marks every SMSCode row for the number as confirmed, at most once per install because
     * AUTH_IN_DB guards it. The flag is set as soon as the query succeeds, even with zero rows,
     * and without waiting for the row saves.
     */
    private void saveAuthorizedFlagInDB(final Context context, String phoneNumber) {
        boolean savedInDB = MobiTaxiUtil.getBooleanPreference(context, "AUTH_IN_DB", false);
        if (!savedInDB) {
            ParseQuery<SMSCode> query = SMSCode.getQuery();
            query.whereEqualTo("phoneNumber", phoneNumber);
            query.findInBackground(new FindCallback<SMSCode>() {
                public void done(List<SMSCode> codes, ParseException e) {
                    if (e == null && codes != null) {
                        for (SMSCode code : codes) {
                            code.setConfirmed(true);
                            code.saveInBackground();
                        }
                        MobiTaxiUtil.setBooleanPreference(context, "AUTH_IN_DB", true);
                    }
                }
            });
        }
    }

}
