package com.parse.mobitaxi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.io.IOException;

/**
 * Gets this device's push token and keeps it in the "userToken" preference, from where the
 * start screens upload it for the user. Tells the app when done, whether or not a token came.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM");
            MobiTaxiUtil.setStringPreference(this, "userToken", token);
        } catch (IOException e) {
            Log.d(TAG, "Failed to get the push token", e);
        }

        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
