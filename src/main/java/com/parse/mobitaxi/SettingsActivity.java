/*
 * Runs the user settings screen: it fills a profile form, lets the user pick years and dates in
 * small dialogs, saves the form to the server and starts camera captures. onCreate reads the form
 * values from SharedPreferences-backed helpers when the "SETTINGS_SAVED" flag is set; otherwise it
 * looks the profile up on the server and writes the same preference keys, so later openings read
 * locally. The save button fetches the profile again, copies the form into it, saves it, caches
 * the values on success and then opens the next screen chosen by the "MODE" and "ORDER_MODE"
 * preferences. Each camera handler creates a temp file through createImageFile, which records the
 * path under the request code. onActivityResult hands that path to setPic, which downsamples,
 * rotates by EXIF and shows only the profile photo.
 */
package com.parse.mobitaxi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.SaveMTCallback;
import com.parse.mobitaxi.entity.MobiTaxiObject;
import com.parse.mobitaxi.entity.UserProfile;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Passed as the last CustomSpinnerAdapter argument; both spinners built in onCreate pass
     * SPINNER_WITH_BORDER.
     */
    static final int SPINNER_WITH_BORDER = 2;
    static final int SPINNER_WITHOUR_BORDER = 1;

    Toolbar toolbar;
    TextView changePhoneNumberTextView;
    EditText userSurnameEditText, userNameEditText, userCarModelEditText, userCarNumberEditText;
    RadioButton userGenderMaleRadioButton, userGenderFemaleRadioButton;
    TextView userPhoneTextView, userCarYearPickerTextView, userBirthYearPickerTextView;
    Spinner userCarColorSpinner, userCarModelSpinner;
    Button saveProfileButton, cancelProfileButton;
    Switch modeSwitch;
    LinearLayout taxiModeLinearLayout;

    private ImageView profileImage;

    /**
     * Request codes for startActivityForResult. The same value decides which path field
     * createImageFile writes, which path onActivityResult passes to setPic, and which rotation
     * field setPic fills.
     */
    static final int REQUEST_USER_ID_IMAGE_CAPTURE = 1;
    static final int REQUEST_CAR_ID_IMAGE_CAPTURE = 2;
    static final int REQUEST_PROFILE_IMAGE_CAPTURE = 3;

    private String userIdPhotoFilePath = null;
    private String userCarIdPhotoFilePath = null;
    private String profileFilePath = null;

    /**
     * Absolute paths of the files most recently created by createImageFile for each request code,
     * read back in onActivityResult when the camera returns; each stays null until a capture of
     * that kind is started.
     */
    private String userIdPhotoFilePath2 = null;
    private String userCarIdPhotoFilePath2 = null;
    private String profileFilePath2 = null;

    /**
     * Rotation in degrees (0, 90, 180 or 270) that setPic took from the EXIF orientation of the
     * latest photo of each kind.
     */
    private int userIdPhotoImageRotate;
    private int userCarIdPhotoImageRotate;
    private int profileImageRotate;

    private Tracker mTracker;

    @Override
    protected void onResume() {
        // Reports this screen to analytics on every resume, using the tracker that onCreate sets
        // before the first onResume runs.
        super.onResume();
        MobiTaxiUtil.sendActivityToGA(mTracker, this.getLocalClassName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings2);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mTracker = ((ParseApplication) getApplication()).getDefaultTracker();

        // Read with a null default; only the exact value "TAXI_MODE" makes the driver section
        // visible, so an unset or different mode leaves it as the layout defines it.
        final String mode = MobiTaxiUtil.getStringPreference(SettingsActivity.this, "MODE", null);

        // A null id means no known user: no profile is loaded below, and the save button only
        // shows "Error" and closes the screen. The listeners capture it, so it is final.
        final String userId = MobiTaxiUtil.getUserId(this);

        taxiModeLinearLayout = (LinearLayout) findViewById(R.id.taxiModeLinearLayout);
        profileImage = (ImageView) findViewById(R.id.profileImage);

        if (mode != null && mode.equals("TAXI_MODE")) {
            taxiModeLinearLayout.setVisibility(View.VISIBLE);
        }

        userPhoneTextView = (TextView)findViewById(R.id.userPhoneTextView);

        // "---" is shown when no phone number has been stored.
        String phoneString = MobiTaxiUtil.getStringPreference(this, "PHONE_NUMBER", "---");

        userPhoneTextView.setText(phoneString);

        userBirthYearPickerTextView = (TextView) findViewById(R.id.userBirthYearPickerTextView);

        // The birth field opens the full date picker, while the car year field opens a year-only
        // picker; each dialog writes its result back into the TextView it was opened from.
        userBirthYearPickerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(userBirthYearPickerTextView);
            }
        });

        userCarYearPickerTextView = (TextView) findViewById(R.id.userCarYearPickerTextView);

        userCarYearPickerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(userCarYearPickerTextView);
            }
        });

        changePhoneNumberTextView = (TextView) findViewById(R.id.changePhoneNumberTextView);

        changePhoneNumberTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to the phone-number flow closes this screen without saving the form.
                startActivity(new Intent(SettingsActivity.this, ParseStarterProjectActivity.class));
                finish();
            }
        });

        userNameEditText = (EditText) findViewById(R.id.userNameEditText);
        userSurnameEditText = (EditText) findViewById(R.id.userSurnameEditText);
        userCarModelEditText = (EditText) findViewById(R.id.userCarModelEditText);
        userGenderMaleRadioButton = (RadioButton) findViewById(R.id.userGenderMaleRadioButton);
        userGenderFemaleRadioButton = (RadioButton) findViewById(R.id.userGenderFemaleRadioButton);
        userCarNumberEditText = (EditText) findViewById(R.id.userCarNumberEditText);
        // AllCaps upper-cases the car number as it is entered, so the value sent on save is upper
        // case.
        userCarNumberEditText.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        userCarModelSpinner = (Spinner) findViewById(R.id.userCarModelSpinner);

        // Set brand spinner
        final CustomSpinnerAdapter userCarModelSpinnerAdapter = new CustomSpinnerAdapter(
                this,
                0,
                getResources().getStringArray(R.array.car_brands),
                SPINNER_WITH_BORDER);
        // The brand spinner's selection is stored as profile carModel and preference "USER_CAR",
        // while the free-text userCarModelEditText is stored as carBrand and "USER_CAR_MODEL". The
        // names cross, so the preference load, the server load and the save must keep this same
        // mapping.
        userCarModelSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        userCarModelSpinner.setAdapter(userCarModelSpinnerAdapter);

        userCarColorSpinner = (Spinner) findViewById(R.id.userCarColorSpinner);

        // Set car colors
        final CustomSpinnerAdapter userCarColorSpinnerAdapter = new CustomSpinnerAdapter(
                this,
                0,
                getResources().getStringArray(R.array.car_colors),
                SPINNER_WITH_BORDER);
        userCarColorSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        userCarColorSpinner.setAdapter(userCarColorSpinnerAdapter);

        // Defaults come first: the birth field shows the current year minus 18 and the car year
        // shows the current year. Both are plain years, so showPicker's parseInt and
        // showDatePicker's one-part branch can read them. Non-empty stored values overwrite them
        // below.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        userBirthYearPickerTextView.setText((year - 18) + "");
        userCarYearPickerTextView.setText(year + "");

        if(userId != null) {
            // The flag chooses the source: local preferences when true, otherwise a server lookup
            // whose success sets the flag for later openings.
            boolean settingsSaved = MobiTaxiUtil.getBooleanPreference(this, "SETTINGS_SAVED", false);

            if(settingsSaved) {
                String name = MobiTaxiUtil.getStringPreference(this, "USER_NAME", null);
                String surname = MobiTaxiUtil.getStringPreference(this, "USER_SURNAME", null);
                String bday = MobiTaxiUtil.getStringPreference(this, "USER_BDAY", null);
                String gender = MobiTaxiUtil.getStringPreference(this, "USER_GENDER", null);
                String car = MobiTaxiUtil.getStringPreference(this, "USER_CAR", null);
                String carModel = MobiTaxiUtil.getStringPreference(this, "USER_CAR_MODEL", null);
                String carNum = MobiTaxiUtil.getStringPreference(this, "USER_CAR_NUM", null);
                String carYear = MobiTaxiUtil.getStringPreference(this, "USER_CAR_YEAR", null);
                String carColor = MobiTaxiUtil.getStringPreference(this, "USER_CAR_COLOR", null);

                userNameEditText.setText(name);
                userSurnameEditText.setText(surname);
                userCarModelEditText.setText(carModel);

                // Save writes "MALE", "FEMALE" or "UNDEFINED". Any value other than the first two,
                // including "UNDEFINED", clears both buttons; null leaves them as the layout sets
                // them.
                if(gender != null) {
                    if (gender.equals("MALE")) {
                        userGenderMaleRadioButton.setChecked(true);
                    } else if (gender.equals("FEMALE")) {
                        userGenderFemaleRadioButton.setChecked(true);
                    } else {
                        userGenderMaleRadioButton.setChecked(false);
                        userGenderFemaleRadioButton.setChecked(false);
                    }
                }

                if(car != null) {
                    // getPosition looks the stored text up among the adapter's entries, so the
                    // saved selection comes back only when the stored value matches an entry
                    // exactly.
                    int spinnerPosition = userCarModelSpinnerAdapter.getPosition(car);
                    userCarModelSpinner.setSelection(spinnerPosition);
                }

                userCarNumberEditText.setText(carNum);

                if(carColor != null) {
                    int spinnerPosition = userCarColorSpinnerAdapter.getPosition(carColor);
                    userCarColorSpinner.setSelection(spinnerPosition);
                }

                // A null or empty stored year keeps the default set above.
                if(carYear != null && !carYear.equals("")) {
                    userCarYearPickerTextView.setText(carYear);
                }

                if(bday != null && !bday.equals("")) {
                    userBirthYearPickerTextView.setText(bday);
                }
            } else {
                // parseInt requires the stored id to be a decimal integer and throws
                // NumberFormatException otherwise. The result string is converted into a list of
                // profiles, and the first one fills the form.
                UserProfile.findByUserIdInBackground(Integer.parseInt(userId), new FindMTCallback<UserProfile>() {
                    @Override
                    public void done(String result, Exception e) {
                        // On a lookup error or an empty list the form keeps its defaults and
                        // "SETTINGS_SAVED" stays false, so the next opening queries the server
                        // again.
                        if (e == null) {
                            List<UserProfile> profiles = MobiTaxiUtil.stringToArray(result, UserProfile[].class);

                            if (profiles != null && profiles.size() > 0) {
                                UserProfile profile = profiles.get(0);

                                userNameEditText.setText(profile.getName());
                                userSurnameEditText.setText(profile.getSurname());
                                userCarModelEditText.setText(profile.getCarBrand());

                                String gender = profile.getGender();

                                if (gender != null) {
                                    if (gender.equals("MALE")) {
                                        userGenderMaleRadioButton.setChecked(true);
                                    } else if (gender.equals("FEMALE")) {
                                        userGenderFemaleRadioButton.setChecked(true);
                                    } else {
                                        userGenderMaleRadioButton.setChecked(false);
                                        userGenderFemaleRadioButton.setChecked(false);
                                    }
                                }

                                String car = profile.getCarModel();

                                if (car != null) {
                                    int spinnerPosition = userCarModelSpinnerAdapter.getPosition(car);
                                    userCarModelSpinner.setSelection(spinnerPosition);
                                }

                                userCarNumberEditText.setText(profile.getCarNumber());

                                String carColor = profile.getCarColor();

                                if(carColor != null) {
                                    int spinnerPosition = userCarColorSpinnerAdapter.getPosition(carColor);
                                    userCarColorSpinner.setSelection(spinnerPosition);
                                }

                                String carYear = profile.getCarYear();

                                if (carYear != null && !carYear.equals("")) {
                                    userCarYearPickerTextView.setText(profile.getCarYear());
                                }

                                String year = profile.getYearOfBirth();

                                if (year != null && !year.equals("")) {
                                    userBirthYearPickerTextView.setText(profile.getYearOfBirth());
                                }

                                // These keys and pairings mirror the ones the save callback
                                // writes, so both paths leave the same cache for the preference
                                // branch above.
                                MobiTaxiUtil.setStringPreference(SettingsActivity.this, "USER_FIO", profile.getName() + " " + profile.getSurname());
                                MobiTaxiUtil.setStringPreference(SettingsActivity.this, "USER_NAME", profile.getName());
                                MobiTaxiUtil.setStringPreference(SettingsActivity.this, "USER_SURNAME", profile.getSurname());
                                MobiTaxiUtil.setStringPreference(SettingsActivity.this, "USER_BDAY", profile.getYearOfBirth());
                                MobiTaxiUtil.setStringPreference(SettingsActivity.this, "USER_GENDER", profile.getGender());
                                MobiTaxiUtil.setStringPreference(SettingsActivity.this, "USER_CAR", profile.getCarModel());
                                MobiTaxiUtil.setStringPreference(SettingsActivity.this, "USER_CAR_MODEL", profile.getCarBrand());
                                MobiTaxiUtil.setStringPreference(SettingsActivity.this, "USER_CAR_NUM", profile.getCarNumber());
                                MobiTaxiUtil.setStringPreference(SettingsActivity.this, "USER_CAR_YEAR", profile.getCarYear());
                                MobiTaxiUtil.setStringPreference(SettingsActivity.this, "USER_CAR_COLOR", profile.getCarColor());

                                // Set after every key is written, so the preference branch only
                                // ever runs once a full set of values is stored.
                                MobiTaxiUtil.setBooleanPreference(SettingsActivity.this, "SETTINGS_SAVED", true);
                            }
                        }
                    }
                });
            }
        }

        saveProfileButton = (Button) findViewById(R.id.saveProfileButton);

        saveProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(userId == null) {

                    // With no user id nothing is sent to the server.
                    Toast toast = Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG);
                    toast.show();

                    finish();

                } else {

                    // Created before the lookup. Every path that ends the save, whether the lookup
                    // fails or the save answers with success or failure, cancels it.
                    final ProgressDialog dialog = new ProgressDialog(SettingsActivity.this);
                    dialog.setTitle(getString(R.string.please_wait));
                    dialog.show();

                    // The profile is fetched again at save time so that the save goes through the
                    // record the server returned when there is one. When the list is empty, a new
                    // UserProfile carrying this id is created and saved instead.
                    UserProfile.findByUserIdInBackground(Integer.parseInt(userId), new FindMTCallback<UserProfile>() {
                        @Override
                        public void done(String result, Exception e) {
                            // If the lookup fails, nothing is saved and the screen stays open.
                            // The progress dialog stays up until the lookup fails or the save
                            // answers.
                            if(e == null) {
                                UserProfile profile;
                                List<UserProfile> profiles = MobiTaxiUtil.stringToArray(result, UserProfile[].class);
                                if(profiles != null && profiles.size() > 0) {
                                    profile = profiles.get(0);
                                } else {
                                    profile = new UserProfile();
                                    profile.setUserId(Integer.parseInt(userId));
                                }

                                // Form values are captured into finals so that the save callback
                                // writes into preferences exactly what was sent, even if the
                                // fields change while the save runs.
                                final String name = userNameEditText.getText().toString();
                                final String surname = userSurnameEditText.getText().toString();
                                final String carBrand = userCarModelEditText.getText().toString();

                                profile.setName(name);
                                profile.setCarBrand(carBrand);

                                // "UNDEFINED" is stored when neither radio button is checked; the
                                // loading branches in onCreate then leave both unchecked.
                                String gender = "UNDEFINED";

                                if(userGenderMaleRadioButton.isChecked()) {
                                    gender = "MALE";
                                } else if(userGenderFemaleRadioButton.isChecked()) {
                                    gender = "FEMALE";
                                }

                                final String genderString = gender;

                                profile.setGender(gender);

                                profile.setSurname(surname);

                                final String bday = userBirthYearPickerTextView.getText().toString();
                                profile.setYearOfBirth(bday);

                                // The spinner's selected entry is stored as text; this requires
                                // the spinner to have a selected item, which the non-empty
                                // resource arrays supply.
                                final String car = userCarModelSpinner.getSelectedItem().toString();
                                profile.setCarModel(car);

                                final String carNum = userCarNumberEditText.getText().toString();
                                profile.setCarNumber(carNum);

                                final String carColor = userCarColorSpinner.getSelectedItem().toString();
                                profile.setCarColor(carColor);

                                final String carYear = userCarYearPickerTextView.getText().toString();
                                profile.setCarYear(carYear);

                                profile.saveInBackground(new SaveMTCallback() {

                                    @Override
                                    public void done(MobiTaxiObject object, Exception e) {
                                        // Preferences and the "SETTINGS_SAVED" flag change only on
                                        // success; a failure shows the exception message instead.
                                        // The navigation below runs in both cases.
                                        if(e == null) {

                                            MobiTaxiUtil.setStringPreference(SettingsActivity.this, "USER_FIO", name + " " + surname);
                                            MobiTaxiUtil.setStringPreference(SettingsActivity.this, "USER_NAME", name);
                                            MobiTaxiUtil.setStringPreference(SettingsActivity.this, "USER_SURNAME", surname);

                                            MobiTaxiUtil.setStringPreference(SettingsActivity.this, "USER_BDAY", bday);
                                            MobiTaxiUtil.setStringPreference(SettingsActivity.this, "USER_GENDER", genderString);
                                            MobiTaxiUtil.setStringPreference(SettingsActivity.this, "USER_CAR", car);
                                            MobiTaxiUtil.setStringPreference(SettingsActivity.this, "USER_CAR_MODEL", carBrand);
                                            MobiTaxiUtil.setStringPreference(SettingsActivity.this, "USER_CAR_NUM", carNum);
                                            MobiTaxiUtil.setStringPreference(SettingsActivity.this, "USER_CAR_YEAR", carYear);
                                            MobiTaxiUtil.setStringPreference(SettingsActivity.this, "USER_CAR_COLOR", carColor);

                                            Toast.makeText(SettingsActivity.this, getString(R.string.changes_saved), Toast.LENGTH_LONG).show();

                                            MobiTaxiUtil.setBooleanPreference(SettingsActivity.this, "SETTINGS_SAVED", true);
                                        } else {
                                            Toast.makeText(SettingsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                        // Here MODE defaults to "PASSENGER_MODE", so an unset mode
                                        // opens the passenger ordering screen. Any other mode
                                        // picks the order screen from ORDER_MODE, whose "MAP_MODE"
                                        // default opens NearbyOrdersActivity; every other value
                                        // opens OrdersActivity.
                                        String mode = MobiTaxiUtil.getStringPreference(SettingsActivity.this, "MODE", "PASSENGER_MODE");
                                        if(mode.equals("PASSENGER_MODE")) {
                                            startActivity(new Intent(SettingsActivity.this, TaxiOrderActivity2.class));
                                        } else {
                                            String orderType = MobiTaxiUtil.getStringPreference(SettingsActivity.this, "ORDER_MODE", "MAP_MODE");
                                            if(orderType.equals("MAP_MODE")) {
                                                startActivity(new Intent(SettingsActivity.this, NearbyOrdersActivity.class));
                                            } else {
                                                startActivity(new Intent(SettingsActivity.this, OrdersActivity.class));
                                            }
                                        }
                                        // The dialog is closed and the screen finished after both
                                        // a successful and a failed save.
                                        dialog.cancel();
                                        finish();
                                    }
                                });
                            } else {
                                dialog.cancel();
                            }
                        }
                    });
                }
            }
        });

        cancelProfileButton = (Button) findViewById(R.id.cancelProfileButton);

        cancelProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Leaves without writing anything to the server or to preferences.
                finish();
            }
        });
    }

    /**
     * Shows a date dialog limited to the last 100 years up to today, starts it from the TextView's
     * current text, and on OK writes the chosen date back as "dd.MM.yyyy".
     */
    public void showDatePicker(final View view) {
        final Dialog d = new Dialog(SettingsActivity.this);
        d.setTitle(getString(R.string.choose_date));
        d.setContentView(R.layout.date_picker_dialog);
        Button okButton = (Button) d.findViewById(R.id.okButton);
        Button cancelButton = (Button) d.findViewById(R.id.cancelButton);
        final DatePicker dp = (DatePicker) d.findViewById(R.id.datePicker);

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        // Now minus 100 years; with setMaxDate below this keeps the pickable range from a century
        // ago to today.
        Calendar minCal = Calendar.getInstance();
        minCal.add(Calendar.YEAR, -100);

        dp.setMaxDate((new Date()).getTime());
        dp.setMinDate(minCal.getTimeInMillis());

        // Text is either "dd.MM.yyyy" or just a year
        String viewText = ((TextView)view).getText().toString();
        // split takes a regex, so the dot is escaped. Text such as "05.09." plus a year gives
        // three parts, and month 9 becomes 8 because DatePicker months are zero-based. A plain
        // year gives one part and starts on today's month and day in that year. Any other shape
        // makes parseInt throw NumberFormatException.
        String date[] = viewText.split("\\.");
        if(date.length == 3) {
            dp.init(Integer.parseInt(date[2]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[0]), null);
        } else {
            dp.init(Integer.parseInt(viewText), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getMonth is zero-based, so 1 is added back. For day 5 and picker month 8 the
                // text becomes "05.09." plus the year. From then on the field holds a full date,
                // so the next opening takes the three-part branch, and save stores this text as
                // yearOfBirth and "USER_BDAY".
                int day =dp.getDayOfMonth();
                int month = dp.getMonth() + 1;
                int year =dp.getYear();
                System.out.println(day + ":" + month + ":" + year);
                ((TextView)view).setText((day < 10 ? "0" + day : day) + "." + (month < 10 ? "0" + month: month) + "." + year);
                d.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();

    }

    /**
     * Shows a year-only picker from 1900 to the current year, started at the TextView's text,
     * which must parse as a plain integer year.
     */
    public void showPicker(View view) {
        // custom dialog
        final Dialog d = new Dialog(SettingsActivity.this);
        d.setTitle(getString(R.string.choose_year));
        d.setContentView(R.layout.number_picker_dialog);
        Button b1 = (Button) d.findViewById(R.id.button1);
        Button b2 = (Button) d.findViewById(R.id.button2);
        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        final TextView selectedTextView = (TextView) view;


        np.setMaxValue(cal.get(Calendar.YEAR));
        np.setMinValue(1900);
        np.setValue(Integer.parseInt(((TextView)view).getText().toString()));
        // Without wrapping, scrolling stops at 1900 and at the current year instead of jumping
        // from one end to the other.
        np.setWrapSelectorWheel(false);

        // b1 confirms the shown year; b2 below closes the dialog without changing the field.
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTextView.setText(String.valueOf(np.getValue())); //set the value to textview
                d.dismiss();
            }
        });
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen. The method returns true for every item, so no selection
        // is passed on to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Starts a camera capture for the car ID photo. The output file's Uri goes in EXTRA_OUTPUT, so
     * the camera app writes the full-size photo there. When no camera app resolves the intent, or
     * the file cannot be created, no capture starts and only a stack trace is printed.
     */
    public void userCarIdPhotoAddButtonClick(View view) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile(REQUEST_CAR_ID_IMAGE_CAPTURE);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_CAR_ID_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Same capture flow as userCarIdPhotoAddButtonClick under REQUEST_PROFILE_IMAGE_CAPTURE. This
     * is the only capture whose photo setPic puts on screen.
     */
    public void profileImageClick(View view) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile(REQUEST_PROFILE_IMAGE_CAPTURE);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_PROFILE_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Same capture flow under REQUEST_USER_ID_IMAGE_CAPTURE; afterwards setPic only records the
     * photo's rotation.
     */
    public void userIdPhotoAddButtonClick(View view) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile(REQUEST_USER_ID_IMAGE_CAPTURE);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_USER_ID_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Adds the bitmap to the shared MediaStore images collection with the title "Title" and
     * returns the content Uri parsed from the string that insertImage returns.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Creates an empty temp file in the public Pictures directory and records its absolute path in
     * the field matching the request code; a code outside the three constants still gets a file,
     * but no path is stored.
     */
    private File createImageFile(int request) throws IOException {
        // Create an image file name

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The timestamp has one-second resolution; createTempFile appends its own generated
        // characters between prefix and suffix, so two captures within the same second still get
        // distinct names.
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        // Throws IOException when the file cannot be created there; each camera handler catches it
        // and skips the capture.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path for the matching request
        if(request == REQUEST_CAR_ID_IMAGE_CAPTURE) {
            userCarIdPhotoFilePath2 = image.getAbsolutePath();
        } else if(request == REQUEST_USER_ID_IMAGE_CAPTURE) {
            userIdPhotoFilePath2 = image.getAbsolutePath();
        } else if(request == REQUEST_PROFILE_IMAGE_CAPTURE) {
            profileFilePath2 = image.getAbsolutePath();
        }

        return image;
    }

    /**
     * Draws an opaque rounded rectangle on a transparent canvas the size of the input. The bitmap
     * is then drawn with SRC_IN, so its pixels survive only where the rectangle was painted, which
     * leaves the corners transparent.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();

        // The square's side is the larger dimension: a 200x300 bitmap gives a 300x300 rect, used
        // as both source and destination while the output stays 200x300.
        int size = bitmap.getWidth();
        if(bitmap.getWidth() < bitmap.getHeight()) {
            size = bitmap.getHeight();
        }

        final Rect rect = new Rect(0, 0, size, size);
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        // Clearing to alpha 0 is what makes SRC_IN drop everything outside the rounded rectangle.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Decodes the photo at the given path, downsampled only for the profile view, reads its EXIF
     * orientation, and stores the rotation for the request; only the profile capture shows the
     * rotated bitmap.
     */
    private void setPic(int requestCode, String mCurrentPhotoPath) {
        // Get the dimensions of the View; only the profile image has one
        int targetW = 0;
        int targetH = 0;

        if(requestCode == REQUEST_PROFILE_IMAGE_CAPTURE) {
            targetW = profileImage.getWidth();
            targetH = profileImage.getHeight();
        }

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixel memory.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = 1;
        // Example: a 3000x4000 photo into a 300x400 view gives min(10, 10) = 10, which the decoder
        // rounds down to the power of two 8. A photo smaller than the view gives 0, and
        // inSampleSize values below 1 are treated as 1. A profile view not yet laid out reports 0
        // and keeps the factor 1.
        if (targetW > 0 && targetH > 0) {
            scaleFactor = Math.min(photoW / targetW, photoH / targetH);
        }

        // Decode the image file into a Bitmap sized to fill the View
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);


        int rotateDegree = 0;

        try {
            // A photo without an orientation tag reads as ORIENTATION_NORMAL and keeps 0 degrees.
            ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
            int orientation = exif
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotateDegree = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotateDegree = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotateDegree = 270;
            }
            matrix.postRotate(rotateDegree);
            // The bitmap is rebuilt through the rotation matrix with filtering. Any exception
            // while reading EXIF or rotating is printed, and the bitmap stays as decoded.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix,
                    true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the profile photo reaches a view; the two ID captures keep just the rotation value.
        if(requestCode == REQUEST_CAR_ID_IMAGE_CAPTURE) {
            userCarIdPhotoImageRotate = rotateDegree;
        } else if(requestCode == REQUEST_USER_ID_IMAGE_CAPTURE) {
            userIdPhotoImageRotate = rotateDegree;
        } else if(requestCode == REQUEST_PROFILE_IMAGE_CAPTURE) {
            profileImage.setImageBitmap(bitmap);
            profileImageRotate = rotateDegree;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed captures are ignored, and the stored paths keep whatever
        // createImageFile last wrote.
        if (resultCode == RESULT_OK) {
            if(requestCode == REQUEST_USER_ID_IMAGE_CAPTURE) {
                setPic(REQUEST_USER_ID_IMAGE_CAPTURE, userIdPhotoFilePath2);
            } else if(requestCode == REQUEST_CAR_ID_IMAGE_CAPTURE) {
                setPic(REQUEST_CAR_ID_IMAGE_CAPTURE, userCarIdPhotoFilePath2);
            } else if(requestCode == REQUEST_PROFILE_IMAGE_CAPTURE) {
                setPic(REQUEST_PROFILE_IMAGE_CAPTURE, profileFilePath2);
            }
        }
    }

}
