/*
 * Lets a new user name the id of the user who referred them. On send the id is resolved to a
 * ParseUser and rejected if unknown or equal to the user's own id; then a Referral row is saved,
 * and a UserPoint row crediting the referrer is saved and later filled in. Send and cancel both
 * set WITH_REFERRAL and return to WelcomeActivity.
 */
package com.parse.mobitaxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.mobitaxi.entity.AppSettings;
import com.parse.mobitaxi.entity.Referral;
import com.parse.mobitaxi.entity.UserPoint;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.util.List;

public class ReferralActivity extends Activity {
	
	EditText referralUserIdEditText;
	
	private Tracker mTracker;
	
	@Override
	protected void onResume() {
		super.onResume();
		MobiTaxiUtil.sendActivityToGA(mTracker, this.getLocalClassName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_referral);
		
		ParseApplication application = (ParseApplication) getApplication();
		mTracker = application.getDefaultTracker();
		
		referralUserIdEditText = (EditText) findViewById(R.id.referralUserIdEditText);
	}

	public void referralUserIdSendButtonClick(View view) {
		
		final String refUserId = referralUserIdEditText.getText().toString();
		// Looks the referrer up by the text exactly as typed.
		ParseUser user = MobiTaxiUtil.getUser(this, refUserId);
		if (user == null) {
			Toast.makeText(this, getString(R.string.no_user_found_with_id) + " " + refUserId, Toast.LENGTH_LONG).show();
			return;
		}
		else if (user.getString("userId").equals(MobiTaxiUtil.getUserId(this))) {
			Toast.makeText(this, getString(R.string.dont_use_your_id_as_referral) + " " + refUserId, Toast.LENGTH_LONG).show();
			return;			
		}
		final String userId = MobiTaxiUtil.getUserId(this);
		Referral ref = new Referral();
		ref.setUserId(userId);
		ref.setRefUserId(refUserId);
		ref.setRefId(user.getString("userId"));
		ref.saveInBackground();

		// Credits the referrer, with the current user recorded as donor.
		final UserPoint userPoint = new UserPoint();
		userPoint.setUserId(Integer.parseInt(user.getString("userId")));
		userPoint.setDonorUserId(Integer.parseInt(userId));
		
		// Points are filled in only after the first save succeeds, from the REFERRAL_POINTS
		// setting, and saved again; if the setting is missing the row keeps no points value.
		userPoint.saveInBackground(new SaveCallback() {
			public void done(ParseException e) {
				if (e == null) {
					ParseQuery<AppSettings> appQuery = AppSettings.getQuery();
					appQuery.whereEqualTo("name", "REFERRAL_POINTS");
					appQuery.findInBackground(new FindCallback<AppSettings>() {
						public void done(List<AppSettings> apps, ParseException e) {
							if (e == null && apps != null && apps.size() > 0) {
								AppSettings app = apps.get(0);
								// The setting is stored as text and parsed to an int here.
								userPoint.setPoints(Integer.parseInt(app.getValue()));
								userPoint.saveInBackground();
							}
						}
					});
				}
			}
		});
		// Set and the screen closed without waiting for the saves above to finish.
		MobiTaxiUtil.setBooleanPreference(this, "WITH_REFERRAL", true);
		
		Intent i = new Intent(this, WelcomeActivity.class);
		startActivity(i);
		finish();

	}
	
	public void referralUserIdCancelButtonClick(View view) {

		// Cancel records the same flag as a successful send.
		MobiTaxiUtil.setBooleanPreference(this, "WITH_REFERRAL", true);
		
		Intent i = new Intent(this, WelcomeActivity.class);
		startActivity(i);
		finish();
	}
}
