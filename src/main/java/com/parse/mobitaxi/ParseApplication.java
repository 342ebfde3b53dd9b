package com.parse.mobitaxi;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.mobitaxi.entity.AppMessage;
import com.parse.mobitaxi.entity.AppSettings;
import com.parse.mobitaxi.entity.CameraLocation;
import com.parse.mobitaxi.entity.DriverFilter;
import com.parse.mobitaxi.entity.DriverTariff;
import com.parse.mobitaxi.entity.ParseAddress;
import com.parse.mobitaxi.entity.ParseSequence;
import com.parse.mobitaxi.entity.ParseTaxiOrder;
import com.parse.mobitaxi.entity.ParseUserProfile;
import com.parse.mobitaxi.entity.ReadMessage;
import com.parse.mobitaxi.entity.Referral;
import com.parse.mobitaxi.entity.SMSCode;
import com.parse.mobitaxi.entity.SafetyController;
import com.parse.mobitaxi.entity.SpecialOffer;
import com.parse.mobitaxi.entity.UserCarOption;
import com.parse.mobitaxi.entity.UserCarRating;
import com.parse.mobitaxi.entity.UserDebt;
import com.parse.mobitaxi.entity.UserDevice;
import com.parse.mobitaxi.entity.UserLocation;
import com.parse.mobitaxi.entity.UserMessage;
import com.parse.mobitaxi.entity.UserPoint;
import com.parse.mobitaxi.entity.UserRating;
import com.parse.mobitaxi.entity.UserToken;
import com.parse.mobitaxi.entity.UserVisit;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the Parse classes and connects to the Parse server. Also holds the Gson used for the
 * MobiTaxi REST server and the app-wide constants.
 */
public class ParseApplication extends Application {

	/**
	 * Dates travel with their time zone, in the same format the REST server reads and writes.
	 */
	public static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

	/**
	 * The rating of a user who has none yet: the bottom of the 0 to 5 scale, as an absent
	 * "rating" reads on a profile.
	 */
	public static float MIN_RATING = 0f;

	/**
	 * ISO codes of the CIS countries, upper case as the geocoder's CountryNameCode. Addresses
	 * there are resolved with Yandex, elsewhere with Google.
	 */
	public static final List<String> SNG_COUNTRIES = Arrays.asList(
			"AM", "AZ", "BY", "KG", "KZ", "MD", "RU", "TJ", "TM", "UA", "UZ");

	private Tracker mTracker;

	@Override
	public void onCreate() {
		super.onCreate();

		ParseObject.registerSubclass(AppMessage.class);
		ParseObject.registerSubclass(AppSettings.class);
		ParseObject.registerSubclass(CameraLocation.class);
		ParseObject.registerSubclass(DriverFilter.class);
		ParseObject.registerSubclass(DriverTariff.class);
		ParseObject.registerSubclass(ParseAddress.class);
		ParseObject.registerSubclass(ParseSequence.class);
		ParseObject.registerSubclass(ParseTaxiOrder.class);
		ParseObject.registerSubclass(ParseUserProfile.class);
		ParseObject.registerSubclass(ReadMessage.class);
		ParseObject.registerSubclass(Referral.class);
		ParseObject.registerSubclass(SMSCode.class);
		ParseObject.registerSubclass(SafetyController.class);
		ParseObject.registerSubclass(SpecialOffer.class);
		ParseObject.registerSubclass(UserCarOption.class);
		ParseObject.registerSubclass(UserCarRating.class);
		ParseObject.registerSubclass(UserDebt.class);
		ParseObject.registerSubclass(UserDevice.class);
		ParseObject.registerSubclass(UserLocation.class);
		ParseObject.registerSubclass(UserMessage.class);
		ParseObject.registerSubclass(UserPoint.class);
		ParseObject.registerSubclass(UserRating.class);
		ParseObject.registerSubclass(UserToken.class);
		ParseObject.registerSubclass(UserVisit.class);

		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(System.getProperty("mobitaxi.parse.appId", "mobitaxi"))
				.server(System.getProperty("mobitaxi.parse.server", "http://127.0.0.1:1337/parse/"))
				.build());
	}

	/**
	 * Created on first use and kept for the life of the application.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker("YOUR_TRACKING_ID");
		}
		return mTracker;
	}
}
