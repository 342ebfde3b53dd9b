/*
 * Shows one passenger's profile (name, surname, birth year, phone) and counts of their orders by
 * status, for the user id passed in the intent. onCreate starts two independent background loads
 * that fill the text views when they return. The phoneNumberVisibility extra decides whether the
 * phone is looked up and shown, masked, or left alone, and callUser dials only when it is shown.
 * The analytics tracker from ParseApplication is reported on each resume.
 */
package com.parse.mobitaxi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.entity.ParseUserProfile;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.UserProfile;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.util.List;

public class PassengerProfileActivity extends Activity {

    private ParseUserProfile profile;

    TextView userBirthYearTextView;
    TextView userSurnameTextView;
    TextView userNameTextView;
    TextView ordersCancelledTextView;
    TextView ordersInWorkTextView;
    TextView ordersActiveTextView;
    TextView ordersDoneTextView;
    TextView userPhoneTextView;

    private int orderUserId;
    /**
     * Expected to be SHOW_PHONE_NUMBER or HIDE_PHONE_NUMBER; any other value leaves the phone view
     * as laid out.
     */
    private String phoneNumberVisibility;

    private Tracker mTracker;

    @Override
    protected void onResume() {
        super.onResume();
        MobiTaxiUtil.sendActivityToGA(mTracker, getLocalClassName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_passenger_profile);

        ParseApplication application = (ParseApplication) getApplication();
        mTracker = application.getDefaultTracker();

        userNameTextView = (TextView) findViewById(R.id.userNameTextView);
        userSurnameTextView = (TextView) findViewById(R.id.userSurnameTextView);
        userBirthYearTextView = (TextView) findViewById(R.id.userBirthYearTextView);
        userPhoneTextView = (TextView) findViewById(R.id.userPhoneTextView);
        ordersDoneTextView = (TextView) findViewById(R.id.ordersDoneTextView);
        ordersActiveTextView = (TextView) findViewById(R.id.ordersActiveTextView);
        ordersInWorkTextView = (TextView) findViewById(R.id.ordersInWorkTextView);
        ordersCancelledTextView = (TextView) findViewById(R.id.ordersCancelledTextView);

        Intent intent  = getIntent();
        // Defaults to -1 when the caller passes no id, and that value is still used for both
        // queries.
        orderUserId = intent.getIntExtra("userId", -1);
        phoneNumberVisibility = intent.getStringExtra("phoneNumberVisibility");

        // Both loads run at once; each fills only its own views, so their order does not matter.
        passengerDetailsLoader(orderUserId);
        passengerOrderDetailsLoader(orderUserId);

    }

    private void passengerDetailsLoader(final int orderUserId) {
        UserProfile.findByUserIdInBackground(orderUserId, new FindMTCallback<UserProfile>() {
            public void done(String jsonData, Exception e) {
                if (e == null) {
                    List<UserProfile> profiles = MobiTaxiUtil.stringToArray(jsonData, UserProfile[].class);
                    if (profiles != null && profiles.size() > 0) {
                        UserProfile profile = profiles.get(0);
                        String name = profile.getName();
                        // Blank or missing fields show " --- " so no view is left empty.
                        if (name == null || name.trim().length() == 0) {
                            name = " --- ";
                        }
                        String surname = profile.getSurname();
                        if (surname == null || surname.trim().length() == 0) {
                            surname = " --- ";
                        }
                        String year = profile.getYearOfBirth();
                        if (year == null || year.trim().length() == 0) {
                            year = " --- ";
                        }
                        userNameTextView.setText(name);
                        userSurnameTextView.setText(surname);
                        userBirthYearTextView.setText(year);
                        if (phoneNumberVisibility.equals("SHOW_PHONE_NUMBER")) {
                            ParseQuery<ParseUser> query = ParseUser.getQuery();
                            // user ids are stored zero-padded to five digits
                            String uId = "" + orderUserId;
                            int len = uId.length();
                            for (int i = 0; i < 5 - len; i++) {
                                uId = "0" + uId;
                            }
                            query.whereEqualTo("userId", uId);
                            query.findInBackground(new FindCallback<ParseUser>() {
                                public void done(List<ParseUser> users, ParseException e1) {
                                    if (e1 == null) {
                                        if (users != null && users.size() > 0) {
                                            ParseUser user = users.get(0);
                                            // The phone number is the account's username, so it is
                                            // read from there.
                                            userPhoneTextView.setText(user.getUsername());
                                            // Underlined in addition to the existing paint flags
                                            // to mark the number as tappable for callUser.
                                            userPhoneTextView.setPaintFlags(userPhoneTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                        }
                                    } else {
                                        // An empty result list leaves the view unchanged; only a
                                        // query error clears it.
                                        userPhoneTextView.setText("");
                                    }
                                }
                            });
                        } else if (phoneNumberVisibility.equals("HIDE_PHONE_NUMBER")) {
                            userPhoneTextView.setText("***********");
                        }
                    } else {
                        // No profile row: all three fields show the placeholder.
                        userNameTextView.setText(" --- ");
                        userSurnameTextView.setText(" --- ");
                        userBirthYearTextView.setText(" --- ");
                    }
                }
            }
        });
    }

    private void passengerOrderDetailsLoader(int orderUserId) {
        String where = "where o.userId = " + orderUserId;
        // Only statuses matching one of the four cases are counted; other values are skipped.
        TaxiOrder.findByQueryInBackground(where, new FindMTCallback<TaxiOrder>() {
            public void done(String jsonData, Exception e) {
                if (e == null) {
                    List<TaxiOrder> orders = MobiTaxiUtil.stringToArray(jsonData, TaxiOrder[].class);
                    // With no orders the count views keep their layout text rather than showing 0.
                    if (orders != null && orders.size() > 0) {
                        int cntDone = 0;
                        int cntActive = 0;
                        int cntInWork = 0;
                        int cntCancelled = 0;
                        for (TaxiOrder o : orders) {
                            switch (o.getStatus()) {
                                case "ORDER_DONE":
                                    cntDone++;
                                    break;
                                case "ORDER_ACTIVE":
                                    cntActive++;
                                    break;
                                case "ORDER_IN_WORK":
                                    cntInWork++;
                                    break;
                                case "ORDER_CANCELLED":
                                    cntCancelled++;
                                    break;
                            }
                        }
                        ordersDoneTextView.setText("" + cntDone);
                        ordersActiveTextView.setText("" + cntActive);
                        ordersInWorkTextView.setText("" + cntInWork);
                        ordersCancelledTextView.setText("" + cntCancelled);
                    }
                }
            }
        });
    }

    public void okButtonClick(View view) {
        finish();
    }

    public void callUser(View v) {

        if (phoneNumberVisibility.equals("SHOW_PHONE_NUMBER")) {
            // Dials whatever the phone view holds at that moment.
            String url = "tel:" + userPhoneTextView.getText();
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startActivity(intent);

        }
    }

}
