/*
 * Shows the profile of the driver whose id arrives as the "performerId" Intent extra. onCreate
 * fetches that driver's UserProfile in the background and fills the name, surname, birth year and
 * car fields from the first match. It then runs a second Parse query for the user whose userId is
 * that id zero-padded to five digits, and puts that user's username into the phone field. callUser
 * dials whatever the phone field holds, so it has a number only after the second query has
 * succeeded.
 */
package com.parse.mobitaxi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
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

public class DriverProfileActivity extends Activity {

    TextView userNameTextView;
    TextView userSurnameTextView;
    TextView userBirthYearTextView;
    TextView userCarModelTextView;
    TextView userCarYearTextView;
    TextView userCarColorTextView;
    TextView userCarNumberTextView;
    TextView userPhoneTextView;

    /**
     * Static, so every instance of this activity shares it and each onCreate overwrites it; it is
     * -1 when the Intent has no "performerId" extra.
     */
    static int performerId;
    private UserProfile profile;
    Button cancelDriverProfileButton;

    private Tracker mTracker; // NEED FOR GA

    @Override
    protected void onResume() {
        super.onResume();
        MobiTaxiUtil.sendActivityToGA(mTracker, getLocalClassName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_driver_profile);
        // Obtain the shared Tracker instance.
        ParseApplication application = (ParseApplication) getApplication();
        mTracker = application.getDefaultTracker();

        userNameTextView = (TextView) findViewById(R.id.userNameTextView);
        userSurnameTextView = (TextView) findViewById(R.id.userSurnameTextView);
        userBirthYearTextView = (TextView) findViewById(R.id.userBirthYearTextView);
        userCarModelTextView = (TextView) findViewById(R.id.userCarModelTextView);
        userCarYearTextView = (TextView) findViewById(R.id.userCarYearTextView);
        userCarColorTextView = (TextView) findViewById(R.id.userCarColorTextView);
        userCarNumberTextView = (TextView) findViewById(R.id.userCarNumberTextView);
        userPhoneTextView = (TextView) findViewById(R.id.userPhoneTextView);

        performerId = getIntent().getIntExtra("performerId",-1);

        // The callback acts only when e is null; on error every field keeps its layout text and no
        // phone lookup is made.
        UserProfile.findByUserIdInBackground(performerId, new FindMTCallback<UserProfile>() {
            @Override
            public void done(String result, Exception e) {
                if (e == null) {
                    // Only the first decoded profile is used; an empty or null list falls through
                    // to the placeholder branch below.
                    List<UserProfile> profiles = MobiTaxiUtil.stringToArray(result,UserProfile[].class);
                    if (profiles != null && profiles.size() > 0) {
                        profile = profiles.get(0);
                        String name = profile.getName();
                        String surname = profile.getSurname();
                        String year = profile.getYearOfBirth();
                        // Null or whitespace-only values are replaced by the " --- " placeholder
                        // so a label never shows an empty value.
                        if (name == null || name.trim().length() == 0)
                            name = " --- ";
                        if (surname == null || surname.trim().length() == 0)
                            surname = " --- ";
                        if (year == null || year.trim().length() == 0)
                            year = " --- ";
                        userNameTextView.setText(name);
                        userSurnameTextView.setText(surname);
                        userBirthYearTextView.setText(year);

                        // load car info
                        userCarModelTextView.setText(profile.getCarModel() + " " + profile.getCarBrand());
                        userCarNumberTextView.setText(profile.getCarNumber());
                        userCarColorTextView.setText(profile.getCarColor());
                        userCarYearTextView.setText(profile.getCarYear());

                        // get phone number
                        String uId = "" + performerId;
                        // Left-pads the id with zeros to five characters to match the userId
                        // format stored on users, e.g. 42 becomes "42", the loop runs 5 - 2 = 3
                        // times, giving "00042"; ids of five or more digits are left unchanged.
                        int len = uId.length();
                        for (int i = 0; i < 5 - len; i++) {
                            uId = "0" + uId;
                        }

                        ParseQuery<ParseUser> query = ParseUser.getQuery();
                        query.whereEqualTo("userId", uId);

                        // On success with at least one match, the first user's username becomes
                        // the phone text; an empty result leaves the field untouched, while an
                        // error clears it.
                        query.findInBackground(new FindCallback<ParseUser>() {
                            public void done(List<ParseUser> userList, ParseException e) {
                                if (e == null) {
                                    if(userList!=null && userList.size() > 0) {
                                        ParseUser user = userList.get(0);
                                        userPhoneTextView.setText(user.getUsername());
                                        // ORs in the underline flag so the paint flags already set
                                        // on the view are kept.
                                        userPhoneTextView.setPaintFlags(userPhoneTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                    }
                                } else {
                                    e.printStackTrace();
                                    userPhoneTextView.setText("");
                                }
                            }
                        });
                    } else {
                        // With no profile, only these three labels get placeholders; the car and
                        // phone fields keep their layout text.
                        userNameTextView.setText(" --- ");
                        userSurnameTextView.setText(" --- ");
                        userBirthYearTextView.setText(" --- ");
                    }
                }

            }
        });

        cancelDriverProfileButton = (Button)findViewById(R.id.cancelDriverProfileButton);
        cancelDriverProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Builds a tel: URI from the current phone text, e.g. "tel:" plus the username, and opens it
     * with ACTION_DIAL, which shows the dialer without placing the call; an empty field yields
     * just "tel:".
     */
    public void callUser(View v){
        String url = "tel:" + userPhoneTextView.getText();
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        startActivity(intent);
    }

}
