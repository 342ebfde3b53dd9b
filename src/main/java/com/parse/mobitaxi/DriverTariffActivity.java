/*
 * Lets the signed-in driver view and edit a DriverTariff2 record (min, km and forTake amounts)
 * plus a locally kept bid step. onCreate takes the user id and cached amounts from preferences; if
 * any of the three amounts has never been cached, it fetches the record from the server, shows it
 * and caches it, otherwise it fills the fields from the cache. Meanwhile CommissionTextLoader
 * reads AppSettings to build a localized commission sentence and to find the terminals map link
 * that showTerminals opens. Saving stores the bid step at once, then fetches or creates the
 * record, saves it, and refreshes the cache only when the save succeeds.
 */
package com.parse.mobitaxi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.SaveMTCallback;
import com.parse.mobitaxi.entity.AppSettings;
import com.parse.mobitaxi.entity.DriverTariff2;
import com.parse.mobitaxi.entity.MobiTaxiObject;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.util.List;
import java.util.Locale;

public class DriverTariffActivity extends AppCompatActivity {

    private Button saveDriverTariffButton;
    private Button cancelDriverTariffButton;
    private EditText driverMinAmountEditText;
    private EditText driverKmAmountEditText;
    private EditText driverForTakeAmountEditText;
    private EditText driverBidStepEditText;
    private TextView commissionTextView;

	/**
	 * Read from the "userId" preference; when it is null nothing is loaded and saving does
	 * nothing, and when it is set it must parse as an int when the record is saved.
	 */
	private String userId; // current user id
    /**
     * Written by CommissionTextLoader on its background thread and read by showTerminals on the UI
     * thread; it stays empty until a TERMINAL_MAP_LINK setting is found.
     */
    private String terminalsUrl = "";

    private Tracker mTracker; // NEED FOR GA

    @Override
    protected void onResume() {
        super.onResume();
        MobiTaxiUtil.sendActivityToGA(mTracker, getLocalClassName());
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_driver_tariff2);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Obtain the shared Tracker instance.
        ParseApplication application = (ParseApplication) getApplication();
        mTracker = application.getDefaultTracker();

        userId = MobiTaxiUtil.getStringPreference(this,"userId",null);

		saveDriverTariffButton = (Button)findViewById(R.id.saveDriverTariffButton);
		cancelDriverTariffButton = (Button)findViewById(R.id.cancelDriverTariffButton);
		
		saveDriverTariffButton.setOnClickListener(new OnClickListener(){

			public void onClick(View view) {
				saveDriverTariffButtonClicked(view);
			}
		});
		
		cancelDriverTariffButton.setOnClickListener(new OnClickListener(){

			public void onClick(View view) {
				cancelDriverTariffButtonClicked(view);
			}
		});

		driverMinAmountEditText = (EditText)findViewById(R.id.driverMinAmountEditText);
		driverKmAmountEditText = (EditText)findViewById(R.id.driverKmAmountEditText);
		driverForTakeAmountEditText = (EditText)findViewById(R.id.driverForTakeAmountEditText);
		driverBidStepEditText = (EditText)findViewById(R.id.driverBidStepEditText);
        commissionTextView = (TextView)findViewById(R.id.commissionTextView);

        commissionTextView.setOnClickListener(new OnClickListener(){

            public void onClick(View view) {
                showTerminals(view);
            }
        });

        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        CommissionTextLoader commissionTextLoader = new CommissionTextLoader();
        commissionTextLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		if (userId!=null) {

			int kmAmount = MobiTaxiUtil.getIntPreference(this,"KM_AMOUNT",-1);
			int takeAmount = MobiTaxiUtil.getIntPreference(this,"TAKE_AMOUNT",-1);
			int minAmount = MobiTaxiUtil.getIntPreference(this,"MIN_AMOUNT",-1);
			// Unlike the three amounts, the bid step has a real default (50) rather than a -1
			// marker, so it never triggers a fetch.
			int bidStep = MobiTaxiUtil.getIntPreference(this,"BID_STEP",50); // by default 50

            driverBidStepEditText.setText(String.valueOf(bidStep));

			// -1 is the "never cached" marker; a single missing amount is enough to refetch all
			// three from the server.
			if (kmAmount==-1 || takeAmount ==-1 || minAmount==-1 ) {

                // The dialog is cancelled as the first step of the callback, so it closes whether
                // the fetch succeeds or fails.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.please_wait));
                dialog.show();

				DriverTariff2.findByIdInBackground(userId, new FindMTCallback<DriverTariff2>(){
					
					public void done(String results, Exception e) {

                        dialog.cancel();

                        if (e == null) {
                            List<DriverTariff2> driverTariffs = MobiTaxiUtil.stringToArray(results, DriverTariff2[].class);
                            DriverTariff2 driverTariff = null;

                            // Zeros stand in when the user has no record; they are then cached, so
                            // on the next open no amount is -1 and the server is not queried
                            // again.
                            int kmAmount = 0;
                            int forTakeAmount = 0;
                            int minAmount = 0;

                            if (driverTariffs != null && !driverTariffs.isEmpty()) {
                                driverTariff = driverTariffs.get(0);
                                if (driverTariff != null) {
                                    kmAmount = driverTariff.getKmAmount();
                                    forTakeAmount = driverTariff.getForTakeAmount();
                                    minAmount = driverTariff.getMinAmount();
                                }
                            }

                            driverMinAmountEditText.setText(String.valueOf(minAmount));
                            driverKmAmountEditText.setText(String.valueOf(kmAmount));
                            driverForTakeAmountEditText.setText(String.valueOf(forTakeAmount));

                            MobiTaxiUtil.setIntPreference(DriverTariffActivity.this, "KM_AMOUNT", kmAmount);
                            MobiTaxiUtil.setIntPreference(DriverTariffActivity.this, "TAKE_AMOUNT", forTakeAmount);
                            MobiTaxiUtil.setIntPreference(DriverTariffActivity.this, "MIN_AMOUNT", minAmount);
                        } else {
                            // On error nothing is cached and the fields stay empty, so the next
                            // onCreate tries the fetch again.
                            Toast.makeText(DriverTariffActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
					}
				});
			}
			else {
				driverMinAmountEditText.setText(String.valueOf(minAmount));
				driverKmAmountEditText.setText(String.valueOf(kmAmount));
				driverForTakeAmountEditText.setText(String.valueOf(takeAmount));
			}
		}

	}

    private class CommissionTextLoader extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // The language code builds the setting keys, e.g. "en" gives TEXT_PART_1_EN and
            // TEXT_PART_2_EN.
            Locale currentLocale = getResources().getConfiguration().locale;
            String lang = currentLocale.getLanguage();

            String[] result = new String[3];

            ParseQuery<AppSettings> query = AppSettings.getQuery();

            try {
                // A blocking find, which is fine here because doInBackground runs off the UI
                // thread; it loads every AppSettings row and matches by name, so a later row with
                // the same name overwrites an earlier one.
                List<AppSettings> items = query.find();
                if (items != null) {
                    for (AppSettings appSettings : items) {
                        if (appSettings.getName().equals("TEXT_PART_1_" + lang.toUpperCase()))
                            result[0] = appSettings.getValue();
                        if (appSettings.getName().equals("COMMISSION"))
                            result[1] = appSettings.getValue();
                        if (appSettings.getName().equals("TEXT_PART_2_" + lang.toUpperCase()))
                            result[2] = appSettings.getValue();
                        if (appSettings.getName().equals("TERMINAL_MAP_LINK")) {
                            terminalsUrl = appSettings.getValue();
                        }
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // A missing COMMISSION becomes -1 and, like 0, yields null; e.g. parts "Fee is", "10",
            // "per trip" give "Fee is 10% per trip".
            int commission = result[1] != null ? Integer.parseInt(result[1]) : -1;
            String commissionText = null;

            if (commission > 0) {
                commissionText = result[0] + " " + result[1] + "% " + result[2];
            }

            return commissionText;
        }

        @Override
        protected void onPostExecute(String value) {
            // Runs on the UI thread; a null result leaves the layout's own text in place.
            if (value != null)
                commissionTextView.setText(value + " " + getString(R.string.terminals_map));
        }
    }

    /**
     * Public and View-taking, so it can also serve as an onClick handler; here the commission
     * label's listener calls it.
     */
    public void showTerminals(View v){

        // No link to open until the loader has found TERMINAL_MAP_LINK.
        if (terminalsUrl == null || terminalsUrl.length() == 0) return;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(terminalsUrl));
        startActivity(browserIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the toolbar's home/up item finishes the activity, yet every item is reported as
        // handled by returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
        }

        return true;
    }

	public void saveDriverTariffButtonClicked(View view) {

		if (userId!=null) {

            String stepBid = driverBidStepEditText.getText().toString();
            final int bid;
            // An empty bid step falls back to 50, the same default onCreate reads from
            // preferences.
            if (!stepBid.equals("")) {
                bid = Integer.parseInt(stepBid);
            }
            else {
                bid = 50;
            }
            // The bid step is stored only in preferences, before the server call, and is never
            // written to the tariff record.
            MobiTaxiUtil.setIntPreference(this,"BID_STEP",bid);

			// The record is looked up first so an existing one is updated rather than a second one
			// being created for the same user.
			DriverTariff2.findByIdInBackground(userId, new FindMTCallback<DriverTariff2>() {

                public void done(String results, Exception e) {
                    if (e == null) {
                        List<DriverTariff2> driverTariffs = MobiTaxiUtil.stringToArray(results, DriverTariff2[].class);

                        DriverTariff2 driverTariff = null;
                        if (driverTariffs != null && !driverTariffs.isEmpty()) {
                            driverTariff = driverTariffs.get(0);
                        }

                        // if none found, create a new object
                        if (driverTariff == null) {
                            driverTariff = new DriverTariff2();
                        }

                        // The fields are read when the callback runs rather than at click time; an
                        // empty field becomes 0.
                        String minAmount = driverMinAmountEditText.getText().toString();
                        String kmAmount = driverKmAmountEditText.getText().toString();
                        String forTakeAmount = driverForTakeAmountEditText.getText().toString();

                        int minAmountInt = 0;
                        int kmAmountInt = 0;
                        int forTakeAmountInt = 0;

                        if (!minAmount.equals(""))
                            minAmountInt = Integer.parseInt(minAmount);

                        if (!kmAmount.equals(""))
                            kmAmountInt = Integer.parseInt(kmAmount);

                        if (!forTakeAmount.equals(""))
                            forTakeAmountInt = Integer.parseInt(forTakeAmount);

                        // Final copies so the inner save callback can cache exactly the values
                        // that were sent.
                        final int m = minAmountInt;
                        final int k = kmAmountInt;
                        final int f = forTakeAmountInt;

                        driverTariff.setMinAmount(minAmountInt);
                        driverTariff.setKmAmount(kmAmountInt);
                        driverTariff.setForTakeAmount(forTakeAmountInt);
                        driverTariff.setUserId(Integer.parseInt(userId));

                        // The cache and the driverTariffValuesSet flag are updated only when the
                        // save succeeds; on failure the old cached values remain.
                        driverTariff.saveInBackground(new SaveMTCallback() {

                            public void done(MobiTaxiObject object, Exception e) {
                                if (e == null) {
                                    MobiTaxiUtil.setIntPreference(DriverTariffActivity.this, "KM_AMOUNT", k);
                                    MobiTaxiUtil.setIntPreference(DriverTariffActivity.this, "TAKE_AMOUNT", f);
                                    MobiTaxiUtil.setIntPreference(DriverTariffActivity.this, "MIN_AMOUNT", m);
                                    MobiTaxiUtil.setBooleanPreference(DriverTariffActivity.this, "driverTariffValuesSet", true);
                                    Toast.makeText(DriverTariffActivity.this, getString(R.string.tariffs_saved), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(DriverTariffActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(DriverTariffActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The activity finishes right after the fetch starts, without waiting for the fetch or
            // the save; the result toasts appear later from their callbacks.
            finish();
        }
	}

	/**
	 * Discards any edits; nothing is written to preferences or the server.
	 */
	public void cancelDriverTariffButtonClicked(View view) {
		finish();
	}

}
