/*
 * Sends a message with a subject and a body as a UserMessage Parse object. Pressing send fills the
 * message with the user id from preferences, the typed texts and the current date, sets its access
 * list and saves it in the background. The screen closes at once, and the result of the save
 * appears later as a toast.
 */
package com.parse.mobitaxi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.mobitaxi.entity.UserMessage;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.util.Date;

public class ComposeMessageActivity extends AppCompatActivity {
	private EditText messageSubjectEditText;
	private EditText messageBodyEditText;
	private Button sendMessageButton;
	private Button cancelMessageButton;

	private Tracker mTracker;

	@Override
	public void onResume() {
		super.onResume();
		MobiTaxiUtil.sendActivityToGA(mTracker, this.getLocalClassName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compose_message);
		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		
		// show back arrow icon
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		mTracker = ((ParseApplication)getApplication()).getDefaultTracker();
		
		// Read once here and captured by the send handler, so the message uses the id stored when
		// the screen opened.
		final String userId = MobiTaxiUtil.getStringPreference(this, "userId", null);
		
		messageSubjectEditText = (EditText)findViewById(R.id.messageSubjectEditText);
		messageBodyEditText = (EditText)findViewById(R.id.messageBodyEditText);
		sendMessageButton = (Button)findViewById(R.id.sendMessageButton);
		cancelMessageButton = (Button)findViewById(R.id.cancelMessageButton);
		
		sendMessageButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String subject = messageSubjectEditText.getText().toString();
				String messageBody = messageBodyEditText.getText().toString();
				
				UserMessage message = new UserMessage();
				// Integer.parseInt throws NumberFormatException if the stored id is not numeric. A
				// missing id is sent as user 0.
				if (userId != null) {
					message.setUserId(Integer.parseInt(userId));
				}
				else {
					message.setUserId(0);
				}

				message.setTitle(subject);
				message.setMessage(messageBody);
				// The timestamp comes from the device clock at the moment send is pressed.
				message.setDate(new Date());
				
				// Only its signed-up sender (and the server's master key) may read or change it.
				ParseACL acl = ParseUser.getCurrentUser() != null ? new ParseACL(ParseUser.getCurrentUser()) : new ParseACL();
				
				message.setACL(acl);
				
				// This callback runs after finish(), so its toasts use the context of a screen
				// that is already closing.
				message.saveInBackground(new SaveCallback() {
					
					@Override
					public void done(ParseException e) {
						if (e == null) {
							Toast.makeText(ComposeMessageActivity.this, getString(R.string.message_sent), Toast.LENGTH_LONG).show();
						}
						else {
							Toast.makeText(ComposeMessageActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
						}
						
					}
				});
				
				// Subject and body are not checked, so empty texts are sent as typed. The screen
				// closes without waiting for the save.
				finish();
			}
		});
		
		cancelMessageButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   
		switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        return true;
	    }

	    // Every menu item is reported as handled, but only the back arrow closes the screen.
	    return true;
	}

}
