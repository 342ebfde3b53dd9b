/*
 * Entry screen that holds back the app start until there is an internet connection and GPS, checks
 * the version code kept on the server, and routes the user to the next screen. onCreate and
 * onResume share state. checkInternet and checkGPS mark a trip to a settings screen made from a
 * dialog, isInternetEnabled and isGPSEnabled hold the last check results, and appStarted makes the
 * start sequence run once per instance. Once both checks pass, UpdatesLoader reads
 * APP_VERSION_CODE after a 500 ms delay and either opens the forced-update screen or calls
 * startApplication. startApplication routes by the stored phone number, user id, authorization,
 * referral and mode, and records a visit. A launch intent with the "broadcast" flag only shows its
 * message and finishes.
 */
package com.parse.mobitaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.mobitaxi.entity.AppSettings;
import com.parse.mobitaxi.entity.UserToken;
import com.parse.mobitaxi.entity.UserVisit;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.util.Date;
import java.util.List;

public class WelcomeActivity extends Activity {

    /**
     * Set true only by a dialog button just before a settings screen opens, and cleared by the
     * matching check method.
     */
    private boolean checkGPS = false;
    private boolean checkInternet = false;

    /**
     * Results of the most recent checks; both must be true before the start sequence begins.
     */
    private boolean isGPSEnabled = false;
    private boolean isInternetEnabled = false;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it receives
     * broadcasts only while the screen is in front.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private static final String TAG = "WelcomeActivity";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Both onCreate and the onResume that follows it can see both checks pass; this flag keeps the
     * progress layout and update check from starting a second time.
     */
    private boolean appStarted = false;

    private NotificationManager notificationManager;
    private Notification notification;

    public String userId;
    public double longitude;
    public double latitude;

    @Override
    protected void onResume() {
        super.onResume();

        // Same broadcast branch as in onCreate; on this path the receiver is not registered and
        // the activity finishes.
        if (getIntent() != null && getIntent().getBooleanExtra("broadcast", false)) {
            MobiTaxiUtil.showBroadcastMessage(WelcomeActivity.this, getIntent().getStringExtra("message"));
            finish();
        } else {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));

            // checkInternet and checkGPS are set only by the dialog buttons, so the connection and
            // GPS are checked again right after the user returns from the settings screen; a dialog
            // still showing is not shown twice.
            boolean recheckGps = checkGPS || checkInternet;
            if (checkInternet) {
                checkInternet();
            }

            // GPS is checked only once the connection is up, so an offline device sees only the
            // internet dialog.
            if (isInternetEnabled && recheckGps) {
                checkGps();
            }

            if (isInternetEnabled && isGPSEnabled && !appStarted) {
                appStarted = true;

                setContentView(R.layout.activity_welcome_progress);

                Handler handler = new Handler();
                // The update check starts 500 ms after the progress layout is set, on the main
                // thread's looper.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkForUpdates();
                    }
                }, 500);
            }
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        if (getIntent() != null && getIntent().getBooleanExtra("broadcast", false)) {
            MobiTaxiUtil.showBroadcastMessage(WelcomeActivity.this, getIntent().getStringExtra("message"));
            finish();
        } else {

            AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
                    "YOUR_CONVERSION_ID",
                    "YOUR_CONVERSION_LABEL",
                    "1.00",
                    false);

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // The token is already in the "userToken" preference, where startApp reads it.
            mRegistrationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
            };

            // Same gate as in onResume: internet first, then GPS, then the start sequence if both
            // passed.
            checkInternet();
            if (isInternetEnabled) {
                checkGps();
            }

            if (isInternetEnabled && isGPSEnabled && !appStarted) {
                appStarted = true;

                setContentView(R.layout.activity_welcome_progress);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkForUpdates();
                    }
                }, 500);
            }

            String userToken = MobiTaxiUtil.getStringPreference(WelcomeActivity.this, "userToken", "");
            // An empty stored token starts RegistrationIntentService; startApp reads the token
            // later from the same preference.
            if (userToken.equals("")) {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }
        }
    }

    private void checkForUpdates() {
        UpdatesLoader loader = new UpdatesLoader(this);
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startApplication() {
        // startApp always finishes this activity. Afterwards, if a user id is stored, a UserVisit
        // with the current time is saved in the background, which requires the id to be a numeric
        // string for parseInt.
        startApp();

        String userId = MobiTaxiUtil.getUserId(WelcomeActivity.this);

        if (userId != null) {
            UserVisit userVisit = new UserVisit();
            userVisit.setUserId(Integer.parseInt(userId));
            userVisit.setVisitTime(new Date());
            userVisit.saveInBackground();
        }
    }

    private void startApp() {
        String phoneNumber = MobiTaxiUtil.getPhoneNumber(WelcomeActivity.this);
        String userId = MobiTaxiUtil.getUserId(WelcomeActivity.this);
        String mode = MobiTaxiUtil.getMode(WelcomeActivity.this);
        boolean isAuthorized = MobiTaxiUtil.isAuthorized(WelcomeActivity.this);

        boolean withReferral = MobiTaxiUtil.getBooleanPreference(WelcomeActivity.this, "WITH_REFERRAL", false);

        MobiTaxiUtil.checkIfUserControlled(this);

        MobiTaxiUtil.checkIfUserHasOrdersInWork(this);

        // Routing order matters. A missing phone or user id goes to the start screen, an
        // unauthorized user to SMS code entry, one who has not answered the referral screen to it,
        // and a missing mode to mode selection. Only a fully set up user reaches the token upload
        // and the mode screen.
        if (phoneNumber == null || userId == null) {
            Intent intent = new Intent(WelcomeActivity.this, ParseStarterProjectActivity.class);
            startActivity(intent);
        } else
        if (userId == null || !isAuthorized) {
            Intent intent = new Intent(WelcomeActivity.this, SMSCodeActivity.class);
            startActivity(intent);
        } else
        if (!withReferral) {
            Intent intent = new Intent(WelcomeActivity.this, ReferralActivity.class);
            startActivity(intent);
        } else
        if (mode == null) {
            Intent intent = new Intent(WelcomeActivity.this, ModeSelectActivity.class);
            startActivity(intent);
        } else {

            // The token is uploaded until a save succeeds. tokenSaved becomes true only in the
            // success callback, so a failed save is tried again on the next start.
            boolean tokenSaved = MobiTaxiUtil.getBooleanPreference(this, "tokenSaved", false);
            String userToken = MobiTaxiUtil.getStringPreference(this, "userToken", null);

            // The stored user id must be a numeric string here, or parseInt throws.
            int uId = Integer.parseInt(userId);

            if (!tokenSaved && userToken != null) {
                UserToken token = new UserToken();
                token.setUserId(uId);
                token.setUserToken(userToken);

                // Readable by all; only the signed-up user of this phone, if any, may change it.
                ParseACL parseACL = ParseUser.getCurrentUser() != null ? new ParseACL(ParseUser.getCurrentUser()) : new ParseACL();
                parseACL.setPublicReadAccess(true);
                token.setACL(parseACL);

                token.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            MobiTaxiUtil.setBooleanPreference(WelcomeActivity.this, "tokenSaved", true);
                        }
                    }
                });
            }

            // A mode other than the two known values starts no screen, but the activity still
            // finishes below.
            if (mode.equals("PASSENGER_MODE")) {
                Intent intent = new Intent(WelcomeActivity.this, TaxiOrderActivity2.class);
                startActivity(intent);
            } else
            if (mode.equals("TAXI_MODE")) {
                // Drivers get the nearby-orders map by default; any stored order mode other than
                // "MAP_MODE" opens the order list.
                String orderMode = MobiTaxiUtil.getStringPreference(this, "ORDER_MODE",
                        "MAP_MODE");
                Intent intent;

                if (orderMode.equals("MAP_MODE")) {
                    intent = new Intent(WelcomeActivity.this, NearbyOrdersActivity.class);
                } else {
                    intent = new Intent(WelcomeActivity.this, OrdersActivity.class);
                }
                startActivity(intent);
            }
        }

        // Reached on every branch, so the welcome screen never stays in the back stack once
        // routing is done.
        finish();
    }

    private void checkInternet() {
        // Clearing the flag first makes the onResume recheck happen once per trip to settings.
        checkInternet = false;

        if (!MobiTaxiUtil.isConnectingToInternet(WelcomeActivity.this)) {
            isInternetEnabled = false;
            buildAlertMessageNoInternetConnection();
        } else {
            isInternetEnabled = true;
        }
    }

    private void checkGps() {
        // Only the GPS provider is checked; network-based location does not satisfy this gate.
        checkGPS = false;

        // Check if GPS is turned on
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            isGPSEnabled = false;

            buildAlertMessageNoGps();
        } else {
            isGPSEnabled = true;
        }
    }

    private void buildAlertMessageNoInternetConnection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);

        // The dialog cannot be cancelled, so its only way out is the button that leads to Wi-Fi
        // settings.
        builder.setMessage(getString(R.string.internet_turn_on))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.turn_on), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Set before leaving, so onResume rechecks the connection when the user
                        // comes back.
                        checkInternet = true;
                        dialog.cancel();
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void buildAlertMessageNoGps() {
        AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);

        builder.setMessage(getString(R.string.gps_turn_on))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.turn_on), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Set before leaving, so onResume rechecks GPS, and the connection, when
                        // the user comes back.
                        checkGPS = true;
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns true only for SUCCESS. A recoverable error shows the Play Services dialog with
        // request code 9000, and any other error finishes the activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Runs the version lookup off the main thread and decides in onPostExecute, on the main
     * thread, whether to force an update or start the app.
     */
    private class UpdatesLoader extends AsyncTask<Void, Void, Integer> {

        private Context context;

        public UpdatesLoader(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // All AppSettings records are fetched and scanned by name. If several are named
            // APP_VERSION_CODE, the last non-blank one wins, and its value must be an integer
            // string for parseInt.
            ParseQuery<AppSettings> query = AppSettings.getQuery();

            Integer value = null;

            List<AppSettings> appSettingsList = null;

            try {
                appSettingsList = query.find();

                if (appSettingsList != null) {

                    for (AppSettings appSettings : appSettingsList) {
                        if (appSettings.getName().equals("APP_VERSION_CODE")) {
                            if (appSettings.getValue() != null && appSettings.getValue().trim().length() > 0) {
                                value = Integer.parseInt(appSettings.getValue().trim());
                            }
                        }
                    }
                }

            } catch (ParseException e) {
                // A query error leaves the value null, which onPostExecute treats as having no
                // update information.
                e.printStackTrace();
            }

            return value;
        }

        @Override
        protected void onPostExecute(Integer value) {

            if (value != null) {
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);

                    int versionCode = pInfo.versionCode;

                    // version codes divisible by 10 are mandatory updates
                    if (value % 10 == 0 && value > versionCode) {
                        // For example, with 115 installed, a server value of 120 forces this
                        // screen because 120 % 10 == 0 and 120 > 115. A value of 121 falls to the
                        // else branch and only sets SUGGEST_UPDATE.
                        Intent intent = new Intent(WelcomeActivity.this, AppUpdateActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        if (value > versionCode) {

                            Date now = new Date();

                            long lastCheckTime = MobiTaxiUtil.getLongPreference(WelcomeActivity.this, "LAST_UPDATE_CHECK", 0L);

                            // suggest an update at most once a week
                            if (lastCheckTime + 604800000L < now.getTime()) {
                                MobiTaxiUtil.setBooleanPreference(WelcomeActivity.this, "SUGGEST_UPDATE", true);
                            } else {
                                MobiTaxiUtil.setBooleanPreference(WelcomeActivity.this, "SUGGEST_UPDATE", false);
                            }
                        }
                        // Runs whether or not a newer optional version exists; only the forced
                        // case skips it.
                        startApplication();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // If the package lookup fails, the app starts without any update decision.
                    startApplication();
                }
            } else {
                // No version value, whether from a query error or a missing or blank setting, also
                // starts the app.
                startApplication();
            }
        }
    }
}
