/*
 * Shows a user's profile for the id passed in the intent, with a cancel button and a dial action.
 * It first fetches the UserProfile by id in the background and fills name, surname and birth year,
 * putting " --- " in place of blank values. Only after a profile is found does it query the Parse
 * user table by the padded id, and it shows that user's username in the phone view. callUser dials
 * whatever the phone view currently shows.
 */
package com.parse.mobitaxi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.entity.UserProfile;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.util.List;

public class UserProfileActivity extends Activity {

    /**
     * Set only when the profile lookup returns at least one result; otherwise it stays null.
     */
    private UserProfile profile;
    /**
     * Static, so all instances of this activity share it, and each onCreate overwrites it with the
     * id from its own intent.
     */
    static int userId;

    TextView userNameTextView;
    TextView userSurnameTextView;
    TextView userBirthYearTextView;
    TextView userPhoneTextView;

    Button cancelUserProfileButton;

    private Tracker mTracker;

    @Override
    protected void onResume() {
        super.onResume();
        MobiTaxiUtil.sendActivityToGA(mTracker, getLocalClassName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        ParseApplication application = (ParseApplication) getApplication();
        mTracker = application.getDefaultTracker();

        userNameTextView = (TextView) findViewById(R.id.userNameTextView);
        userSurnameTextView = (TextView) findViewById(R.id.userSurnameTextView);
        userBirthYearTextView = (TextView) findViewById(R.id.userBirthYearTextView);
        userPhoneTextView = (TextView) findViewById(R.id.userPhoneTextView);

        Intent intent = getIntent();
        // Falls back to -1 when the extra is absent; that value is still passed to the lookup.
        userId = intent.getIntExtra("userId", -1);

        UserProfile.findByUserIdInBackground(userId, new FindMTCallback<UserProfile>() {
            @Override
            public void done(String message, Exception e) {
                // When the lookup reports an error, none of the views are changed and they keep
                // their layout text.
                if (e == null) {
                    List<UserProfile> profiles = MobiTaxiUtil.stringToArray(message,
                            UserProfile[].class);
                    // Only the first profile is used; an empty list fills all three fields with "
                    // --- ".
                    if (profiles != null && profiles.size() > 0) {
                        profile = profiles.get(0);
                        String name = profile.getName();
                        if (name == null || name.trim().length() == 0) {
                            name = " --- ";
                        }
                        String surname = profile.getSurname();
                        if (surname == null || surname.trim().length() == 0) {
                            surname = " --- ";
                        }
                        String yearOfBirth = profile.getYearOfBirth();
                        if (yearOfBirth == null || yearOfBirth.trim().length() == 0) {
                            yearOfBirth = " --- ";
                        }
                        userNameTextView.setText(name);
                        userSurnameTextView.setText(surname);
                        userBirthYearTextView.setText(yearOfBirth);

                        ParseQuery<ParseUser> query = ParseUser.getQuery();
                        // user ids are stored zero-padded to five digits
                        String userIdStr = "" + userId;
                        // For example, id 42 gives "42" with length 2, so three zeros are
                        // prepended to give "00042". An id with five or more digits, such as
                        // 123456, is left as it is.
                        int len = userIdStr.length();
                        for (int i = 0; i < 5 - len; i++) {
                            userIdStr = "0" + userIdStr;
                        }
                        query.whereEqualTo("userId", userIdStr);
                        // This second query runs only after a profile was found, so a missing
                        // profile leaves the phone view untouched.
                        query.findInBackground(new FindCallback<ParseUser>() {
                            public void done(List<ParseUser> parseUsers, ParseException ex) {
                                if (ex == null) {
                                    if (parseUsers != null && parseUsers.size() > 0) {
                                        ParseUser parseUser = parseUsers.get(0);
                                        // The matched Parse user's username is what is shown as
                                        // the phone number, underlined to mark it as tappable.
                                        userPhoneTextView.setText(parseUser.getUsername());
                                        userPhoneTextView.setPaintFlags(userPhoneTextView.getPaintFlags()
                                                | Paint.UNDERLINE_TEXT_FLAG);
                                    }
                                } else {
                                    // A query error clears the phone view to an empty string,
                                    // while an empty match leaves it unchanged.
                                    userPhoneTextView.setText("");
                                }
                            }
                        });
                    } else {
                        userNameTextView.setText(" --- ");
                        userSurnameTextView.setText(" --- ");
                        userBirthYearTextView.setText(" --- ");
                    }
                }
            }
        });

        cancelUserProfileButton = (Button) findViewById(R.id.cancelUserProfileButton);
        cancelUserProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void callUser(View v) {
        // The text is not checked, so an empty phone view still opens the dialer with just "tel:".
        String phoneNumber = "tel:" + userPhoneTextView.getText();
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
        startActivity(intent);
    }
}
