/*
 * Shows a passenger's name and phone number, taken from intent extras, and lets the user open the
 * dialer with that number. The phoneNumberVisibility extra chooses how the phone is shown:
 * "SHOW_PHONE_NUMBER" shows it underlined, "HIDE_PHONE_NUMBER" masks it, and any other value
 * leaves the layout text. A missing or blank name or phone is shown as " --- ", and callUser
 * treats that text as no number. passengerDetailsLoader fills the same two views from a
 * TSOrderDetail lookup by order id and follows the same visibility rules.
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
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.entity.TSOrderDetail;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.util.List;

public class StationPassengerInfoActivity extends Activity {

    TextView userNameTextView;
    TextView userPhoneTextView;
    /**
     * Must be present in the launching intent, because onCreate, callUser and the loader callback
     * all call equals on it directly.
     */
    private String phoneNumberVisibility;
    /**
     * Falls back to -1 when the extra is absent.
     */
    private int orderId;
    private String contactName;
    private String phone;

    private Tracker mTracker;

    @Override
    protected void onResume() {
        super.onResume();
        MobiTaxiUtil.sendActivityToGA(mTracker, getLocalClassName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView, because Android rejects window features
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_station_passenger_info);

        ParseApplication application = (ParseApplication) getApplication();
        mTracker = application.getDefaultTracker();

        userNameTextView = (TextView) findViewById(R.id.userNameTextView);
        userPhoneTextView = (TextView) findViewById(R.id.userPhoneTextView);

        Intent intent = getIntent();
        orderId = intent.getIntExtra("orderId", -1);
        phone = intent.getStringExtra("phone");
        contactName = intent.getStringExtra("contactName");
        phoneNumberVisibility = intent.getStringExtra("phoneNumberVisibility");

        // A name of only spaces counts as blank, so "  " is shown as " --- ".
        userNameTextView.setText((contactName == null || contactName.trim().length() == 0
                ? " --- " : contactName));

        if (phoneNumberVisibility.equals("SHOW_PHONE_NUMBER")) {
            userPhoneTextView.setText((phone == null || phone.trim().length() == 0
                    ? " --- " : phone));
            // Only a shown number is underlined, marking it as tappable; the masked text gets no
            // underline.
            userPhoneTextView.setPaintFlags(userPhoneTextView.getPaintFlags()
                    | Paint.UNDERLINE_TEXT_FLAG);
        } else
        if (phoneNumberVisibility.equals("HIDE_PHONE_NUMBER")) {
            // A fixed mask is shown, so the real number never reaches the view.
            userPhoneTextView.setText("***********");
        }
    }

    private void passengerDetailsLoader(int orderId) {
        // The int id is concatenated into the query text. For example, order 17 gives "where
        // o.orderId = 17".
        TSOrderDetail.findByQueryInBackground("where o.orderId = " + orderId,
                new FindMTCallback<TSOrderDetail>() {
            @Override
            public void done(String message, Exception e) {
                if (e == null) {
                    // The callback's message string is turned into a list by stringToArray, and
                    // only its first entry is used.
                    List<TSOrderDetail> orderDetails = MobiTaxiUtil.stringToArray(message,
                            TSOrderDetail[].class);
                    if (orderDetails != null && orderDetails.size() > 0) {
                        TSOrderDetail orderDetail = orderDetails.get(0);
                        userNameTextView.setText(orderDetail.getPassengerName());
                        if (phoneNumberVisibility.equals("SHOW_PHONE_NUMBER")) {
                            userPhoneTextView.setText(orderDetail.getPassengerPhone());
                            userPhoneTextView.setPaintFlags(userPhoneTextView.getPaintFlags()
                                    | Paint.UNDERLINE_TEXT_FLAG);
                        } else
                        if (phoneNumberVisibility.equals("HIDE_PHONE_NUMBER")) {
                            userPhoneTextView.setText("***********");
                        }
                    } else {
                        // An empty result and an error both reset the two fields to the " --- "
                        // placeholder.
                        userNameTextView.setText(" --- ");
                        userPhoneTextView.setText(" --- ");
                    }
                } else {
                    userNameTextView.setText(" --- ");
                    userPhoneTextView.setText(" --- ");
                }
            }
        });
    }

    /**
     * Takes a View so that it can serve as a click handler; it only closes the screen.
     */
    public void okButtonClick(View view) {
        finish();
    }

    public void callUser(View v) {
        // Dialing is allowed only in SHOW mode and for a number, not the " --- " placeholder.
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        if (phoneNumberVisibility.equals("SHOW_PHONE_NUMBER") && !userPhoneTextView.getText().toString().equals(" --- ")) {
            String phoneNumber = "tel:" + userPhoneTextView.getText();
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
            startActivity(intent);
        }
    }
}
