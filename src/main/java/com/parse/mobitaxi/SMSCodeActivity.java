/*
 * Verifies the phone number stored by the registration screen with an SMS code. onCreate sends the
 * SMS (or returns to WelcomeActivity if no number is stored) and starts a poll on the shared
 * handler that fills the code field once getCode finds one; onDestroy removes the poll. Sending a
 * correct code sets AUTHORIZED, saves the device and returns to WelcomeActivity. The other buttons
 * change the number by clearing stored state, or resend the SMS.
 */
package com.parse.mobitaxi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.parse.mobitaxi.util.MobiTaxiUtil;

public class SMSCodeActivity extends AppCompatActivity {

	EditText codeEditText;
	Button codeSendButton;
	TextView codeTextView;
	String phoneNumber;
	String userId;
	
	private Tracker mTracker;
	/**
	 * Created on the main thread, so the polling runnable can touch views directly.
	 */
	private final Handler handler = new Handler();
	
	@Override
	protected void onResume() {
		super.onResume();
		MobiTaxiUtil.sendActivityToGA(mTracker, this.getLocalClassName());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smscode);
		
		ParseApplication application = (ParseApplication) getApplication();
		mTracker = application.getDefaultTracker();
		
		phoneNumber = MobiTaxiUtil.getStringPreference(this, "PHONE_NUMBER", null);
		if (phoneNumber != null) {
			MobiTaxiUtil.sendSMS(this, phoneNumber);
		}
		else {
			Intent i = new Intent(this, WelcomeActivity.class);
			startActivity(i);
			finish();
			return;
		}
        // Parsed to an int when the device is saved, so it must be a numeric id.
        userId = MobiTaxiUtil.getUserId(this);
		
		codeEditText = (EditText) findViewById(R.id.codeEditText);
		codeSendButton = (Button) findViewById(R.id.codeSendButton);
		codeTextView = (TextView) findViewById(R.id.codeTextView);
		
		codeTextView.setText(getString(R.string.code_text_view) + " " + phoneNumber);
		
		// poll for the received SMS code until it arrives or the screen is destroyed
	    Runnable checker = new Runnable() {
	        @Override
	        public void run() {
	            // First check after 1 s, then every 5 s until a non-empty code comes back; after
	            // that the runnable stops rescheduling itself.
	            String code = MobiTaxiUtil.getCode(SMSCodeActivity.this, "TAXI");
	            if (code.equals("")) {
	                handler.postDelayed(this, 5000);
	            } else {
	            	// Only fills the field; the user still has to press send.
	            	codeEditText.setText(code);
	            }
	        }
	    };
        
	    handler.postDelayed(checker, 1000);		
	}

	@Override
	protected void onDestroy() {
		// stop polling for the SMS code once the screen is gone
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void codeSendButtonClick(View view) {
		
		ProgressDialog orderDialog = new ProgressDialog(this);
        orderDialog.setMessage(getString(R.string.saving_user));
        orderDialog.show();

        String code = codeEditText.getText().toString();
		// checkCode is called synchronously, so the dialog is dismissed as soon as it returns.
		boolean verified = MobiTaxiUtil.checkCode(this, phoneNumber, code);

		orderDialog.dismiss();
		
		if (verified) {
			Toast.makeText(this, getString(R.string.user_saved), Toast.LENGTH_LONG).show();
			MobiTaxiUtil.setBooleanPreference(this, "AUTHORIZED", true);
			MobiTaxiUtil.saveUserDevice(phoneNumber, MobiTaxiUtil.getDeviceId(this), Integer.parseInt(userId));
			MobiTaxiUtil.ifSafetyController(phoneNumber, userId); // Is this the Safety user?
			
			// go back to welcome screen
			Intent i = new Intent(this, WelcomeActivity.class);
			startActivity(i);
			finish();
		}
		else {
			Toast.makeText(this,  getString(R.string.code_is_not_correct), Toast.LENGTH_LONG).show();
		}
	}
	
	public void changePhoneNumberButtonClick(View view) {
		// Also clears userId, unlike resend, so the next registration looks the user up by phone
		// number again.
		MobiTaxiUtil.removePreference(this, "PHONE_NUMBER");
		MobiTaxiUtil.removePreference(this, "AUTHORIZED");
		MobiTaxiUtil.removePreference(this, "userId");
		Intent i = new Intent(this, WelcomeActivity.class);
		startActivity(i);
		finish();
	}
	
	public void resendSMSButtonClick(View view) {
		// Re-reads the preference rather than using the field; if it is gone, AUTHORIZED is
		// cleared and the user is sent back to WelcomeActivity.
		String phoneNumber = MobiTaxiUtil.getStringPreference(this, "PHONE_NUMBER", null);
		if (phoneNumber != null) {
			MobiTaxiUtil.sendSMS(this, phoneNumber);			
			Toast.makeText(this, getString(R.string.sms_sent), Toast.LENGTH_LONG).show();
		}
		else {
			MobiTaxiUtil.removePreference(this, "AUTHORIZED");
			Intent i = new Intent(this, WelcomeActivity.class);
			startActivity(i);
			finish();
		}
	}

}
