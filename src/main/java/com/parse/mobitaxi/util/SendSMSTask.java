/*
 * Sends one SMS from a background thread through the default SmsManager.
 */
package com.parse.mobitaxi.util;

import android.os.AsyncTask;
import android.telephony.SmsManager;

/** Sends one text message; execute() takes no parameters. */
public class SendSMSTask extends AsyncTask<Void, Void, Void> {

    private String phoneNumber;
    private String text;

    public SendSMSTask(String phoneNumber, String text) {
        super();
        this.phoneNumber = phoneNumber;
        this.text = text;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // No sent or delivery intents are passed, so the caller learns nothing of the outcome;
            // any exception, such as a missing SMS permission, is only printed.
            SmsManager.getDefault().sendTextMessage(phoneNumber, null, text, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
