/*
 * Edits the five car features of the signed-in user's car through check boxes: working belts,
 * non-smoking, children seat, free Wi-Fi and air conditioner. Once the carOptionValuesSet flag is
 * stored, the values come from shared preferences. Before that, they are fetched from the server
 * as CarOption records and then cached in preferences. Saving looks up the user's record, creates
 * one if none is found, copies the check box states into it and saves it in the background,
 * refreshing the same preference cache on success. Nothing is loaded or saved unless a user id is
 * stored in the "userId" preference.
 */
package com.parse.mobitaxi;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.SaveMTCallback;
import com.parse.mobitaxi.entity.CarOption;
import com.parse.mobitaxi.entity.MobiTaxiObject;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.util.List;

public class CarOptionsActivity extends AppCompatActivity {

	/**
	 * These fields mirror the check boxes, and each is cached under a preference of the same name.
	 */
	private boolean beltsWork;
	private boolean nonSmoking;
	private boolean childrenSeat;
	private boolean freeWifi;
	private boolean airConditioner;
	CheckBox carAirConditionerCheckBox;
	CheckBox carHasChildrenSeatCheckBox;
	CheckBox carNonSmokingCheckBox;
	CheckBox carFreeWifiCheckBox;
	CheckBox carAllBeltsWorkCheckBox;
	Button saveCarOptionsButton;
	Button cancelCarOptionsButton;
	private Tracker mTracker;

	@Override
	public void onResume() {
		super.onResume();
		// mTracker is set in onCreate, which runs before onResume, so the tracker is already in
		// place when the screen view is reported.
		MobiTaxiUtil.sendActivityToGA(mTracker, this.getLocalClassName());
	}

	String userId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_options2);
		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		
		// show back arrow icon
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		mTracker = ((ParseApplication)getApplication()).getDefaultTracker();
		
		// Stored as a string and parsed as an int wherever a numeric id is needed; null when no
		// user id has been saved.
		userId = MobiTaxiUtil.getStringPreference(this, "userId", null);
		
		saveCarOptionsButton = (Button)findViewById(R.id.saveCarOptionsButton);
		cancelCarOptionsButton = (Button)findViewById(R.id.cancelCarOptionsButton);
		
		saveCarOptionsButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				saveCarOptionsButtonClicked(v);			
			}
		});
		
		cancelCarOptionsButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				cancelCarOptionsButtonClicked(v);			
			}
		});
		
		
		carHasChildrenSeatCheckBox = (CheckBox)findViewById(R.id.carHasChildrenSeatCheckBox);
		carNonSmokingCheckBox = (CheckBox)findViewById(R.id.carNonSmokingCheckBox);
		carFreeWifiCheckBox = (CheckBox)findViewById(R.id.carFreeWifiCheckBox);
		carAllBeltsWorkCheckBox = (CheckBox)findViewById(R.id.carAllBeltsWorkCheckBox);
        carAirConditionerCheckBox = (CheckBox)findViewById(R.id.carAirConditionerCheckBox);

		if (userId != null) {	
			Integer.parseInt(userId);
			// Cache flag, set to true once values have been fetched or saved, so later visits skip
			// the server query.
			boolean dataRetrieved = MobiTaxiUtil.getBooleanPreference(this, "carOptionValuesSet", false);
			if (dataRetrieved) {
				this.beltsWork = MobiTaxiUtil.getBooleanPreference(this, "beltsWork", false);
				this.childrenSeat = MobiTaxiUtil.getBooleanPreference(this, "childrenSeat", false);
				this.freeWifi = MobiTaxiUtil.getBooleanPreference(this, "freeWifi", false);
				this.nonSmoking = MobiTaxiUtil.getBooleanPreference(this, "nonSmoking", false);
                this.airConditioner = MobiTaxiUtil.getBooleanPreference(this, "airConditioner", false);

                carHasChildrenSeatCheckBox.setChecked(childrenSeat);
				carNonSmokingCheckBox.setChecked(nonSmoking);
				carFreeWifiCheckBox.setChecked(freeWifi);
				carAllBeltsWorkCheckBox.setChecked(beltsWork);
                carAirConditionerCheckBox.setChecked(airConditioner);
			}
			else {
				// The dialog stays up until the callback cancels it, whether the lookup succeeds
				// or fails.
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.please_wait));
				dialog.show();
				
				CarOption.findByIdInBackground("" + userId, new FindMTCallback<CarOption>() {
					
					@Override
					public void done(String json, Exception e) {
						dialog.cancel();
						if (e == null) {
							List<CarOption> optionsList = MobiTaxiUtil.stringToArray(json, CarOption[].class);
							if (optionsList != null && optionsList.size() > 0) {
								// When several records come back, the last one in the list is
								// shown. An empty or null list leaves every box unchecked and the
								// cache flag unset, so the next visit queries the server again.
								CarOption option = optionsList.get(optionsList.size() - 1);					
								
								beltsWork = option.isAllBeltsWork();
								childrenSeat = option.isChildrenSeat();
								freeWifi = option.isFreeWifi();
								nonSmoking = option.isNonSmoking();
                                airConditioner = option.isAirConditioner();

								carHasChildrenSeatCheckBox.setChecked(childrenSeat);
								carNonSmokingCheckBox.setChecked(nonSmoking);
								carFreeWifiCheckBox.setChecked(freeWifi);
								carAllBeltsWorkCheckBox.setChecked(beltsWork);
                                carAirConditionerCheckBox.setChecked(airConditioner);
								
								// save these values to avoid querying again
								MobiTaxiUtil.setBooleanPreference(CarOptionsActivity.this, "beltsWork", beltsWork);
								// Written from the check box, which was just set to childrenSeat,
								// so the stored value is the same.
								MobiTaxiUtil.setBooleanPreference(CarOptionsActivity.this, "childrenSeat", carHasChildrenSeatCheckBox.isChecked());
								MobiTaxiUtil.setBooleanPreference(CarOptionsActivity.this, "freeWifi", freeWifi);
								MobiTaxiUtil.setBooleanPreference(CarOptionsActivity.this, "nonSmoking", nonSmoking);
                                MobiTaxiUtil.setBooleanPreference(CarOptionsActivity.this, "airConditioner", airConditioner);
								MobiTaxiUtil.setBooleanPreference(CarOptionsActivity.this, "carOptionValuesSet", true);

							}
						}
						else {
							// On failure nothing is cached and the boxes keep their layout
							// defaults.
							Toast.makeText(CarOptionsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();						
						}
					}
				});
			}				
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   
		// Only the toolbar back arrow closes the screen; every other item is still reported as
		// handled.
		switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        return true;
	    }

	    return true;
	}

	/**
	 * Without a stored user id nothing is saved and the screen stays open.
	 */
	public void saveCarOptionsButtonClicked(View v) {

		if (userId != null) {
			final int uId = Integer.parseInt(userId);
			// The existing record is fetched first so the save updates it. With several matches
			// the first one is updated, and with none a new CarOption is created.
			CarOption.findByIdInBackground("" + uId, new FindMTCallback<CarOption>() {
				
				@Override
				public void done(String json, Exception e) {
					if (e == null) {
						List<CarOption> optionsList = MobiTaxiUtil.stringToArray(json, CarOption[].class);
						CarOption option = null;
						if (optionsList != null && optionsList.size() > 0) {
							option = optionsList.get(0);
						}

						if (option == null) {
							option = new CarOption();
						}

						// The box states are read when the lookup returns, not when the button was
						// pressed, and by then finish() has already run.
						childrenSeat = carHasChildrenSeatCheckBox.isChecked();
						nonSmoking = carNonSmokingCheckBox.isChecked();
						freeWifi = carFreeWifiCheckBox.isChecked();
						beltsWork = carAllBeltsWorkCheckBox.isChecked();
                        airConditioner = carAirConditionerCheckBox.isChecked();

						option.setChildrenSeat(childrenSeat);
						option.setNonSmoking(nonSmoking);
						option.setFreeWifi(freeWifi);
						option.setAllBeltsWork(beltsWork);
                        option.setAirConditioner(airConditioner);
						
						// The owner id is set on new and existing records alike.
						option.setUserId(uId);

						option.saveInBackground(new SaveMTCallback() {
							
							@Override
							public void done(MobiTaxiObject obj, Exception e) {
								if (e == null) {
									Toast.makeText(CarOptionsActivity.this, getString(R.string.car_options_saved), Toast.LENGTH_SHORT).show();
									
									// save these values to avoid querying again
									MobiTaxiUtil.setBooleanPreference(CarOptionsActivity.this, "beltsWork", beltsWork);
									MobiTaxiUtil.setBooleanPreference(CarOptionsActivity.this, "childrenSeat", carHasChildrenSeatCheckBox.isChecked());
									MobiTaxiUtil.setBooleanPreference(CarOptionsActivity.this, "freeWifi", freeWifi);
									MobiTaxiUtil.setBooleanPreference(CarOptionsActivity.this, "nonSmoking", nonSmoking);
                                    MobiTaxiUtil.setBooleanPreference(CarOptionsActivity.this, "airConditioner", airConditioner);
									MobiTaxiUtil.setBooleanPreference(CarOptionsActivity.this, "carOptionValuesSet", true);
								}
								else {
									Toast.makeText(CarOptionsActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();						
								}
							}
						});

					}
					else {
						Toast.makeText(CarOptionsActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();					
					}
				}
			});
			
			// Closes the screen right after the lookup starts, without waiting for the save.
			// Success or failure shows up later as a toast.
			finish();

		}

	}

	public void cancelCarOptionsButtonClicked(View v) {
		// Leaves without saving, so the cached preferences and the server record stay as they
		// were.
		finish();
	}

}
