/*
 * Static helpers for a taxi app. They tie Android screens and one private SharedPreferences file
 * to two back ends: Parse queries, and the app's own entity classes, whose background finds return
 * JSON text that stringToArray turns into lists through the application's Gson instance. Taking an
 * order runs in a fixed order: the profile and balance are checked, the order is set to
 * ORDER_IN_WORK with the driver as performer, the customer is notified through their newest push
 * token, a commission debt may be recorded, and checkIfUserControlled and
 * checkIfUserHasOrdersInWork then start or stop the GPS services. Many methods call the blocking
 * ParseQuery.find() or count(), so they hold their thread until the server answers. Several server
 * values are cached in the preferences file and read from there afterwards, such as car options,
 * tariff, point balance and the rating reminder time. The static fields punctuality, userRating
 * and userCarRating are shared state for showDriverRatingDialog.
 */
package com.parse.mobitaxi.util;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.mobitaxi.BroadcastViewActivity;
import com.parse.mobitaxi.ParseApplication;
import com.parse.mobitaxi.R;
import com.parse.mobitaxi.SettingsActivity;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.MTCallback;
import com.parse.mobitaxi.api.SaveMTCallback;
import com.parse.mobitaxi.entity.AppSettings;
import com.parse.mobitaxi.entity.CameraLocation;
import com.parse.mobitaxi.entity.Contact;
import com.parse.mobitaxi.entity.DriverTariff;
import com.parse.mobitaxi.entity.MobiTaxiObject;
import com.parse.mobitaxi.entity.ParseTaxiOrder;
import com.parse.mobitaxi.entity.ParseUserProfile;
import com.parse.mobitaxi.entity.SMSCode;
import com.parse.mobitaxi.entity.SafetyController;
import com.parse.mobitaxi.entity.SafetyController2;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.UserCarOption;
import com.parse.mobitaxi.entity.UserCarRating;
import com.parse.mobitaxi.entity.UserDebt;
import com.parse.mobitaxi.entity.UserDevice;
import com.parse.mobitaxi.entity.UserLocation;
import com.parse.mobitaxi.entity.UserLocation2;
import com.parse.mobitaxi.entity.UserPoint;
import com.parse.mobitaxi.entity.UserProfile;
import com.parse.mobitaxi.entity.UserRating;
import com.parse.mobitaxi.entity.UserToken2;
import com.parse.mobitaxi.service.ControlGpsService;
import com.parse.mobitaxi.service.DriverGpsService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class MobiTaxiUtil {
	/**
	 * Used to build half-hour windows around now: 30 * 60000 = 1,800,000 ms.
	 */
	static final long ONE_MINUTE_IN_MILLIS = 60000;//millisecs	
	/**
	 * Number of digits in a verification code. getCode also uses it to check message length:
	 * "Code: " has 6 characters, plus 4 digits gives 10.
	 */
	static final long CODE_LENGTH = 4;
	/**
	 * Set by the rating dialog's radio group (0 on time, 1 late, 2 very late, 3 did not arrive)
	 * and written into the car rating when OK is pressed. It is static and not reset when a dialog
	 * opens, so it starts at 0 and afterwards holds the last choice made in any dialog.
	 */
	private static int punctuality = 0; 
	/**
	 * The driver rating record being edited by the open rating dialog. It is set to null when each
	 * dialog opens, replaced by this rater's stored record if the background query finds one, and
	 * created on OK otherwise.
	 */
	private static UserRating userRating;
	/**
	 * The car rating record for the open rating dialog. It follows the same life cycle as
	 * userRating and also carries the punctuality value.
	 */
	private static UserCarRating userCarRating;
	
	public static void sendSMS(String phone_number, String msg_text) {
		// Runs SendSMSTask on the shared thread pool, so it does not queue behind other AsyncTasks
		// on the default serial executor. This method returns before the message is sent.
		SendSMSTask sendSMSTask = new SendSMSTask(phone_number, msg_text);
		sendSMSTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public static void sendSMS(Context context, String phone_number) {
		if (context != null) {
			Random r = new SecureRandom();
			// min = 10^3 = 1000 and max = 10^4 = 10000, so nextInt(9000) + 1000 gives 1000..9999:
			// always exactly four digits and never a leading zero.
			int min = (int) Math.pow(10, CODE_LENGTH - 1);
			int max = (int) Math.pow(10, CODE_LENGTH);
			int code = r.nextInt(max - min) + min;
			String msgText = "Code: " + code;
	
			// The SMS is sent first and the code record is saved afterwards. Both run in the
			// background, so checkCode finds the code only after the save has reached the server.
			sendSMS(phone_number, msgText);
			
			saveSMSCode(context, phone_number, String.valueOf(code));
		}
	}
	
	/**
	 * Normalizes a phone number to 11 digits starting with 8. Null input throws at replaceAll.
	 */
	public static String checkPhoneNumber(String _phoneNumber) {
		// Removes every non-digit. Example: "+7 (900) 000-00-00" becomes "79000000000", and the
		// 11-digit branch below turns it into "89000000000".
		String phoneNumber = _phoneNumber.replaceAll("[^\\d]", "");
		if (phoneNumber.length() == 10) {
			// Ten digits are taken to lack the leading trunk digit, so "9000000000" becomes
			// "89000000000".
			phoneNumber = "8" + phoneNumber;
		} else {
			if (phoneNumber.length() == 11) {
				// An 11-digit number starting with any digit other than 7 is returned unchanged.
				if (phoneNumber.charAt(0) == '7') {
					phoneNumber = "8" + phoneNumber.substring(1);
				}
			} else {
				// Any other length returns this marker string instead of a number. fetchContacts
				// compares against it, and getUser passes it on as a username.
				phoneNumber = "error_incorrect_phone_number";				
			}
		}
		return phoneNumber;
	}	
		
	public static String getPhoneNumber(Context context) {
		if(context!=null){	
			SharedPreferences sharedPreferences = context.getSharedPreferences("kz.mobitaxi", context.MODE_PRIVATE);
			
			// Returns null when no number has been stored yet.
			String phoneNumber = sharedPreferences.getString("PHONE_NUMBER", null);
			
			return phoneNumber;
		}	
		
		return null;
	}
	
	public static boolean isAuthorized(Context context) {
		if(context!=null){	
			SharedPreferences sharedPreferences = context.getSharedPreferences("kz.mobitaxi", context.MODE_PRIVATE);
			// Defaults to false, so a fresh install or a null context counts as not authorized.
			return sharedPreferences.getBoolean("AUTHORIZED", false);
		}	
		
		return false;
	}
	
	public static void setBooleanPreference(Context context, String prefName, boolean prefValue){
		if(context!=null){	
			SharedPreferences sharedPreferences = context.getSharedPreferences("kz.mobitaxi", context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(prefName, prefValue);
		    // commit() writes synchronously, so the getters below see the new value as soon as
		    // this returns.
		    editor.commit();
		}
	}
	
	public static boolean getBooleanPreference(Context context, String prefName, boolean defaultValue){
		if(context!=null){	
			SharedPreferences sharedPreferences = context.getSharedPreferences("kz.mobitaxi", context.MODE_PRIVATE);
		    boolean result = sharedPreferences.getBoolean(prefName, defaultValue);
		    return result;
		}
		
		return defaultValue;
	}

	public static void setLongPreference(Context context, String prefName, Long prefValue){
		if(context!=null){	
			SharedPreferences sharedPreferences = context.getSharedPreferences("kz.mobitaxi", context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// prefValue is unboxed for putLong, so a null Long throws NullPointerException.
			editor.putLong(prefName, prefValue);
		    editor.commit();
		}
	}
	
	public static Long getLongPreference(Context context, String prefName, Long defaultValue){
		if(context!=null){	
			SharedPreferences sharedPreferences = context.getSharedPreferences("kz.mobitaxi", context.MODE_PRIVATE);
			// The default is unboxed for getLong, so a null defaultValue with a live context
			// throws.
			Long result = sharedPreferences.getLong(prefName, defaultValue);
			
			return result;
		}
		
		return defaultValue;
	}
	
	public static int getIntPreference(Context context, String prefName, int defaultValue) {
		if (context!=null) {	
			SharedPreferences sharedPreferences = context.getSharedPreferences("kz.mobitaxi", context.MODE_PRIVATE);
			int result = sharedPreferences.getInt(prefName, defaultValue);
			
			return result;
		}
		
		return defaultValue;
	}
	
	public static void setIntPreference(Context context, String prefName, Integer prefValue) {
		if (context!=null) {	
			SharedPreferences sharedPreferences = context.getSharedPreferences("kz.mobitaxi", context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// prefValue is unboxed, so null throws NullPointerException.
			editor.putInt(prefName, prefValue);
		    editor.commit();
		}
	}
	
	public static String getUserId(Context context) {
		if (context != null) {	
			SharedPreferences sharedPreferences = context.getSharedPreferences("kz.mobitaxi", context.MODE_PRIVATE);			
			// Returns "-1" when no id is stored and null only when there is no context.
			// checkIfUserControlled and checkIfUserHasOrdersInWork pass the result to
			// Integer.parseInt, which throws NumberFormatException on null.
			return sharedPreferences.getString("userId", "-1");
		}	
		
		return null;
	}
	
	public static String getMode(Context context) {
		if (context != null) {	
			SharedPreferences sharedPreferences = context.getSharedPreferences("kz.mobitaxi", context.MODE_PRIVATE);		
			// Holds "TAXI_MODE" or "PASSENGER_MODE" as compared in checkOrdersInWork.
			// showDriverRatingDialog writes the second value.
			return sharedPreferences.getString("MODE", null);
		}	
		
		return null;
	}

	
	public static void setStringPreference(Context context, String prefName, String prefValue){
		if (context != null) {	
			SharedPreferences sharedPreferences = context.getSharedPreferences("kz.mobitaxi", context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(prefName, prefValue);
		    editor.commit();
		}
	}
	
	public static String getStringPreference(Context context, String prefName, String defaultValue){
		if(context!=null){	
			SharedPreferences sharedPreferences = context.getSharedPreferences("kz.mobitaxi", context.MODE_PRIVATE);
			String result = sharedPreferences.getString(prefName, defaultValue);
			
			return result;
		}
		
		return defaultValue;
	}
	
	/**
	 * Removes the key, so later getters fall back to their defaults.
	 */
	public static void removePreference(Context context, String prefName){
		if(context!=null){	
			SharedPreferences sharedPreferences = context.getSharedPreferences("kz.mobitaxi", context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove(prefName);
		    editor.commit();
		}
	}
	
	/**
	 * Blocking lookup of the first user whose given field equals value. Returns null when none
	 * match or the query fails; on failure the message is toasted when a context is given.
	 */
	public static ParseUser getUser(Context context, String value, String field){
		ParseUser user = null;
		
		ParseQuery<ParseUser> query = ParseUser.getQuery();
		query.whereEqualTo(field, value);
		List<ParseUser> users;
		try {
			users = query.find();
			
			if (users != null && users.size() > 0) {
				user = users.get(0);
			}
		} catch (ParseException e) {
			if (context != null) {
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();					
			}
		}
		
		return user;
	}
	
	/**
	 * Finds a user either by the userId field or by a username equal to the normalized phone form
	 * of the same value.
	 */
	public static ParseUser getUser(Context context, String value){
		ParseUser user = null;
		
		List<ParseQuery<ParseUser>> queries = new ArrayList<ParseQuery<ParseUser>>();
		
		ParseQuery<ParseUser> query1 = ParseUser.getQuery();
		query1.whereEqualTo("userId", value);
		
		ParseQuery<ParseUser> query2 = ParseUser.getQuery();
		// Normalizing lets "7..." and "8..." spellings of one number find the same username. A
		// value of any other length becomes the error marker string.
		String phoneNumber = checkPhoneNumber(value);
		query2.whereEqualTo("username", phoneNumber);
		
		queries.add(query1);
		queries.add(query2);
		
		// The OR query returns users matching either branch, and only the first result is
		// returned.
		ParseQuery<ParseUser> query = ParseQuery.or(queries);

		List<ParseUser> users;
		try {
			users = query.find();
			
			if (users != null && users.size() > 0) {
				user = users.get(0);
			}
		} catch (ParseException e) {
			if (context != null) {
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();					
			}
		}
		
		return user;
	}

	/**
	 * Returns null when the stored profile is complete, otherwise a list of message keys. userId
	 * must be a decimal integer string, or parseInt throws NumberFormatException.
	 */
	public static List<String> checkDriverProfile(String userId){
		List<String> lines = new ArrayList<String>();
		
		ParseQuery<ParseUserProfile> query = ParseUserProfile.getQuery();
		query.whereEqualTo("userId", Integer.parseInt(userId));
		List<ParseUserProfile> userProfiles;
		try {
			userProfiles = query.find();
			
			if (userProfiles != null && userProfiles.size() > 0) {
				ParseUserProfile userProfile = userProfiles.get(0);
				// Only the first profile returned is checked. Its null-when-complete result is
				// passed straight through.
				lines = checkDriverProfile(userProfile);
			} else {
				// No profile at all yields a single key instead of the per-field list.
				lines.add("please_fill_profile");
			}
		} catch (ParseException e) {
			e.printStackTrace();
			lines.add("fill profile");
		}
		
		return lines;
	}
	
	/**
	 * Checks five fields for null or empty text. A value of only spaces counts as filled here,
	 * unlike the trim checks in takeOrder.
	 */
	public static List<String> checkDriverProfile(ParseUserProfile userProfile) {
		List<String> lines = new ArrayList<String>();
		
		if((userProfile.getCarColor()==null) || (userProfile.getCarColor().equals(""))){
        	lines.add("fill_car_color");
        }
        if((userProfile.getCarModel()==null) || (userProfile.getCarModel().equals(""))){
        	lines.add("fill_car_model");
        }
        if((userProfile.getCarNumber()==null) || (userProfile.getCarNumber().equals(""))){
        	lines.add("fill_car_number");
        }
        if((userProfile.getName()==null) || (userProfile.getName().equals(""))){
        	lines.add("fill_name");
        }
        if((userProfile.getCarYear()==null) || (userProfile.getCarYear().equals(""))){
        	lines.add("fill_car_year");
        }
                
        // An empty list becomes null, and callers test for null (listFields == null) to mean
        // "profile complete".
        if(lines.isEmpty()){
        	lines = null;
        }
        
        return lines;
	}
	
	/**
	 * Looks up the user's push tokens newest first (ordered by id descending) and notifies only
	 * the first. Nothing is sent on an error, when no token exists, or when context is null.
	 */
	public static void sendNotification(final Context context, int userId, final int notificationCode) {
		UserToken2.findByQueryInBackground("where o.userId = " + userId + " order by o.id desc", new FindMTCallback<UserToken2>() {
			@Override
			public void done(String result, Exception e) {
				if (e == null) {
					if (context != null) {
						List<UserToken2> list = stringToArray(result, UserToken2[].class);
						if (list != null && list.size() > 0) {
							String userToken = list.get(0).getUserToken();							
							SendNotificationTask sendNotif = new SendNotificationTask(context, userToken, notificationCode);
							// The task runs on the thread pool, and the code is passed to it
							// unchanged. This file uses 5 for a new nearby order.
							sendNotif.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Same token lookup as sendNotification, but performerId and orderPrice are passed on to the
	 * task as well. takeOrder calls it with code 1.
	 */
	public static void sendOrderNotification(final Context context, int userId, final int performerId, final int orderPrice, final int notificationCode) {
		UserToken2.findByQueryInBackground("where o.userId = " + userId + " order by o.id desc", new FindMTCallback<UserToken2>() {
			@Override
			public void done(String result, Exception e) {
				if (e == null) {
					if (context != null) {
						List<UserToken2> list = stringToArray(result, UserToken2[].class);
						if (list != null && list.size() > 0) {
							String userToken = list.get(0).getUserToken();							
							SendNotificationTask sendNotif = new SendNotificationTask(context, userToken, notificationCode, performerId, orderPrice);
							sendNotif.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Blocking check that returns true only when at least one record matches both phone number and
	 * code.
	 */
	public static boolean checkCode(Context context, String phoneNumber, String code) {
		boolean result = true;
		
		ParseQuery<SMSCode> query = SMSCode.getQuery();
		query.whereEqualTo("phoneNumber", phoneNumber).whereEqualTo("code", code);
		List<SMSCode> smsCodes; 
		try {
			smsCodes = query.find();
			
			if (smsCodes != null && smsCodes.size() > 0) {
				// Every matching record is marked confirmed and saved in the background. The
				// method returns true before those saves finish.
				for (SMSCode smsCode : smsCodes) {
					smsCode.setConfirmed(true);
					smsCode.saveInBackground();
				}
			} else {
				result = false;
			}
		} catch (ParseException e) {
			// A query failure counts as a wrong code, and its message is toasted when there is a
			// context.
			result = false;
			
			if (context != null) {
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();					
			}
		}
		
		return result;
	}
	
	public static void saveSMSCode(final Context context, String phoneNumber, String code) {
		SMSCode smsCode = new SMSCode();
		smsCode.setPhoneNumber(phoneNumber);
		smsCode.setCode(code);
		// The record gets public read and write access, so checkCode can find it and set its
		// confirmed flag from any session.
		ParseACL acl = new ParseACL();
		acl.setPublicReadAccess(true);
		acl.setPublicWriteAccess(true);
		smsCode.setACL(acl);
		smsCode.saveInBackground();
	}

    /**
     * Reads the SMS inbox to pick up a code sent to this device. It returns "" when there is no
     * context or no message matches.
     */
    public static String getCode(Context context, String phoneNumber) {
    	String code = "";
    	String Body = "Code: ";
    	String Address = "";
    	
    	if (context != null) {
    		// All inbox rows and columns are requested, and rows are walked in the order the
    		// provider returns them.
    		Cursor cur = context.getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null);
    		
    		if (cur.moveToFirst()) {
    			do {    				
    				Address = "";
    				String _Body = "";
    				
    				// Each column is matched by name, so only the body and address values are kept
    				// for the row.
    				for(int idx = 0; idx < cur.getColumnCount(); idx++) {        
    					String name = cur.getColumnName(idx);
    					String value = cur.getString(idx);
    					
    					if (name.equals("body")) {
    						_Body = value;
    					}
    					
    					if (name.equals("address")) {
    						Address = value;
    					}
    				}
    				
    				// The sender address must equal phoneNumber exactly as passed in, including
    				// its format.
    				if (Address.equals(phoneNumber)) {
    					// Accepts only "Code: " followed by exactly CODE_LENGTH characters. For
    					// "Code: 4821" the lengths are 10 = 6 + 4, and the substring after the
    					// prefix is "4821". The first matching message wins.
    					if (_Body.length() == Body.length() + CODE_LENGTH) {
    						if (_Body.substring(0, Body.length()).equals(Body)) {
    							code = _Body.substring(Body.length(), _Body.length());
    							break;
    						}
    					}
    				}
    			} while (cur.moveToNext());
    		}
    		
    	}
    			    	
    	return code; 
   }
	
	/**
	 * Great-circle (haversine) distance in kilometers, using an earth radius of 6371 km.
	 */
	public static double distance(LatLng userLatLng, LatLng simpleLatLng) {
        double R = 6371;

        double dLat = deg2rad(simpleLatLng.latitude - userLatLng.latitude);
        double dLon = deg2rad(simpleLatLng.longitude - userLatLng.longitude);

        // Example: two points one degree of latitude apart on one meridian. dLat = 0.017453 rad, a
        // = sin²(0.0087266) ≈ 7.615e-5, c ≈ 0.017453, so d ≈ 111.19 km.
        double a = sin(dLat/2) * sin(dLat/2) + cos(deg2rad(userLatLng.latitude)) * cos(deg2rad(simpleLatLng.latitude)) * sin(dLon/2) * sin(dLon/2);
        double c = 2 * atan2(Math.sqrt(a), Math.sqrt(1 - a)); 
        double d = R * c;

        return d;

    }
	
	/**
	 * The same haversine formula on raw coordinates. The radius filters below compare its result
	 * directly, so their radius arguments are in kilometers.
	 */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double R = 6371;

        double dLat = deg2rad(lat2 - lat1);
        double dLon = deg2rad(lng2 - lng1);

        double a = sin(dLat/2) * sin(dLat/2) + cos(deg2rad(lat1)) * cos(deg2rad(lat2)) * sin(dLon/2) * sin(dLon/2);
        double c = 2 * atan2(Math.sqrt(a), Math.sqrt(1 - a)); 
        double d = R * c;

        return d;

    }
	
	private static double deg2rad(double deg){
		// Example: 180 degrees gives π and 90 gives π/2.
		return Math.PI * deg / 180;
	}
	
    private static double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }    
    
	/**
	 * Clears the route lines drawn by an earlier call from the map, then has ReadTask download and
	 * draw the new route into the same list.
	 */
	public static void drawPath(List<Polyline> polylines, LatLng userLatLng, LatLng destLatLng, GoogleMap map, TextView distanceView) {
    	// When polylines is null, a new list is made here. It is passed to ReadTask but not
    	// returned to the caller.
    	if (polylines == null) {
    		polylines = new ArrayList<Polyline>();
    	}
    	
        for (Polyline polyline : polylines) {
        	polyline.remove();
        }
    	
    	// Lines are removed from the map first and then from the list, so the list only ever holds
    	// lines that the running ReadTask adds.
    	polylines.clear();
    	
    	String url = getMapsApiDirectionsUrl(userLatLng, destLatLng);
        ReadTask downloadTask = new ReadTask(map, distanceView, polylines);
        
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
    
    /**
     * Builds a Directions request URL. The host comes from the system property
     * "mobitaxi.google.maps.url" and falls back to the public endpoint when unset.
     */
    private static String getMapsApiDirectionsUrl(LatLng userLatLng, LatLng destLatLng) {
        String waypoints = "waypoints=optimize:true|" 
        				+ userLatLng.latitude + "," 
        				+ userLatLng.longitude + "||" 
        				+ destLatLng.latitude + "," 
        				+ destLatLng.longitude;

        String sensor = "sensor=false";
        String origin = "origin=" + userLatLng.latitude + "," + userLatLng.longitude;
        String dest = "destination=" + destLatLng.latitude + "," + destLatLng.longitude;

        // Only origin, destination and sensor form the query. Example:
        // ".../maps/api/directions/json?origin=43.2,76.9&destination=43.25,76.95&sensor=false".
        String params = origin + "&" + dest + "&" + sensor;

        String output = "json";
        String url = System.getProperty("mobitaxi.google.maps.url", "https://maps.googleapis.com") + "/maps/api/directions/" + output + "?" + params;

        return url;
    }
    
    /**
     * Same URL as the LatLng overload, built from four raw doubles.
     */
    private static String getMapsApiDirectionsUrl(double lat1, double lng1, double lat2, double lng2) {        
        String sensor = "sensor=false";
        String origin = "origin=" + lat1 + "," + lng1;
        String dest = "destination=" + lat2 + "," + lng2;

        String params = origin + "&" + dest + "&" + sensor;

        String output = "json";
        String url = System.getProperty("mobitaxi.google.maps.url", "https://maps.googleapis.com") + "/maps/api/directions/" + output + "?" + params;

        return url;
    }
    
    /**
     * Builds an address-suggestion request URL, with the base host taken from a system property.
     */
    public static String getMapSuggestionsUrl(String address, Double latitude, Double longitude) {
    	String url = System.getProperty("mobitaxi.yandex.suggest.url", "http://suggest-maps.yandex.ru") + "/suggest-geo?";
    	try {
			// The text is URL-encoded as UTF-8, so "Abay 10" becomes "part=Abay+10". Java
			// guarantees UTF-8, so the catch branch does not run in practice.
			address = "part=" + URLEncoder.encode(address, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	String lang = "lang=ru";
    	String searchType = "search_type=all&fullpath=1&v=7&rspn=1";
    	
    	String ll = "";
    	
    	// The ll pair is written longitude first. It is added only when both coordinates are
    	// given.
    	if (longitude != null && latitude != null) {
    		ll = "&ll="+longitude+","+latitude;
    	}
    	
    	// A 2-degree by 2-degree span around ll bounds the area the suggestions come from.
    	String spn = "spn=2.0,2.0";
    	
    	String params = address + "&" + lang + "&" + searchType + ll + "&" + spn;
    	
    	return url + params;
    }
    
    /**
     * Builds a geocoder request URL that returns JSON and, through results=1, only the single best
     * match.
     */
    public static String getGeocodeUrl(String address, Double latitude, Double longitude) {
    	String url = System.getProperty("mobitaxi.yandex.geocode.url", "https://geocode-maps.yandex.ru") + "/1.x/?";
    	String apikey = "apikey=YOUR_YANDEX_API_KEY";
    	
    	try {
			address = "geocode=" + URLEncoder.encode(address, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
    	String ll = "";
    	
    	if (longitude != null && latitude != null) {
    		ll = "&ll="+longitude+","+latitude;
    	}
    	
    	String spn = "spn=2.0,2.0";
    	String format = "format=json";
    	String results = "results=1";
    	
    	// Order of parts: base, apikey, geocode, optional ll (longitude first), spn, format and
    	// results. Example without coordinates:
    	// "...?apikey=...&geocode=Abay+10&spn=2.0,2.0&format=json&results=1".
    	String params = url + 
    			apikey + "&" +
    			address +
    			ll + "&" +
    			spn + "&" +
    			format + "&" +
    			results;
    	
    	return params;
    }
    
    /**
     * Calendar starts at the current moment and only year, month and day are replaced, so the time
     * of day in the result is the moment of the call. DatePicker months are 0-based, as Calendar
     * expects.
     */
    public static Date getDateFromDatePicker(DatePicker datePicker){
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year =  datePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        return calendar.getTime();
    }
    
    /**
     * Keeps today's date and the current seconds and milliseconds, and replaces only the hour
     * (0-23) and minute.
     */
    public static Date getDateFromTimePicker(TimePicker timePicker){
        int hour = timePicker.getCurrentHour();
        int minute = timePicker.getCurrentMinute();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        return calendar.getTime();
    }
    
    /**
     * Blocking fetch of every stored location except this user's, then keeps those within radius
     * km of the given point. It returns an empty list on error.
     */
    public static List<UserLocation> getNearbyUserLocations(final double latitude, final double longitude, final double radius, final int userId) {
    	final List<UserLocation> userLocations = new ArrayList<UserLocation>();
    	    	
    	ParseQuery<UserLocation> query = UserLocation.getQuery();
    	
    	query.whereNotEqualTo("userId", userId);
    	try {
			final List<UserLocation> listLocation = query.find();
			
			if (listLocation != null && listLocation.size() > 0) {
				for (UserLocation ul : listLocation) {
					// Distance is measured from the given point to each stored location, and the
					// filter is inclusive at exactly radius.
					final double dist = distance(latitude, longitude, ul.getLatitude(), ul.getLongitude());
					
					if (dist <= radius) {
						userLocations.add(ul);
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	    	
    	return userLocations;
    }
    
    /**
     * Active orders dated strictly within 30 minutes either side of now whose pickup point lies
     * within radius km.
     */
    public static List<ParseTaxiOrder> getNearbyOrderLocations(final double latitude, final double longitude, final double radius) {
    	final List<ParseTaxiOrder> orderLocations = new ArrayList<ParseTaxiOrder>();
    	    	
    	ParseQuery<ParseTaxiOrder> query = ParseTaxiOrder.getQuery();
    	
    	Date now = new Date();
    	
    	// Example at 12:00: orders dated after 11:30 and before 12:30 qualify, and the end points
    	// themselves do not.
    	query.whereGreaterThan("date", new Date(now.getTime() - 30*ONE_MINUTE_IN_MILLIS));
    	query.whereLessThan("date", new Date(now.getTime() + 30*ONE_MINUTE_IN_MILLIS));
    	query.whereEqualTo("status", "ORDER_ACTIVE"); 
    	
    	List<ParseTaxiOrder> parseTaxiOrders = null;
    	try {
    		parseTaxiOrders = query.find();
    		
    		if (parseTaxiOrders != null && parseTaxiOrders.size() > 0) {
				for (ParseTaxiOrder ul : parseTaxiOrders) {
					final double dist = MobiTaxiUtil.distance(latitude, longitude, ul.getFromLatitude(), ul.getFromLongitude());
					
					if (dist <= radius) {
						orderLocations.add(ul);
					}
				}
    		}
    	} catch (ParseException e) {
    		e.printStackTrace();
    	}
      	    	
    	return orderLocations;
    }
    
    /**
     * Returns the setting named name + "_" + the upper-cased device language, for example
     * "SHARE_TEXT_RU" on a device set to "ru". context must be non-null.
     */
    public static String getAppSettingsString(Context context, String name) {
    	final Resources res = context.getResources();
    	final Configuration config = res.getConfiguration();
    	final Locale conf_locale = config.locale;
    	String lang = conf_locale.getLanguage();
    	
    	ParseQuery<AppSettings> appQuery = AppSettings.getQuery();
    	try {
    		// Every settings record is fetched and scanned in this process, and the first name
    		// match wins.
    		final List<AppSettings> appSettings = appQuery.find();
    		
    		if (appSettings != null) {
    			for (AppSettings app : appSettings) {
					if (app.getName().equals(name + "_" + lang.toUpperCase())) {
						return app.getValue();
					}
				}
    		}
    	} catch (ParseException e) {
			e.printStackTrace();
		}
    	
    	// "" comes back both when no setting matches and when the query fails.
    	return "";
    }
    
    public static void inviteUser(Context context, String phoneNumber) {
		if (context != null) {
			// The invite text is the localized INVITE_USER_TEXT setting, which is a blocking
			// server read.
			String shareText = getAppSettingsString(context, "INVITE_USER_TEXT");
			
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			context.startActivity(
					Intent.createChooser(sharingIntent, context.getString(R.string.invite_using)));
		}
	}
    
    /**
     * Shares the app picture plus text. The text is SHARE_TEXT followed by two spaces and the
     * stored userId when one exists.
     */
    public static void share(Context context) {
		if (context != null) {
			String shareText = getAppSettingsString(context, "SHARE_TEXT");
			
			String userId = getStringPreference(context, "userId", null);
			
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
	        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.mobi_taxi_share);
	        
	        sharingIntent.setType("image/jpeg");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText + " " + ((userId != null) ? " " + userId : ""));
			
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	        icon.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	        // The bitmap is written to the media store so it can be sent as a content Uri in
	        // EXTRA_STREAM.
	        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), icon, "MobiTaxi", null);
	        Uri imageUri =  Uri.parse(path);
	        sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			context.startActivity(
					Intent.createChooser(sharingIntent, context.getString(R.string.share_in)));
		}
	}
    
    /**
     * Returns "name surname" from the last profile found for the stored userId. A null part prints
     * as "null", and the method returns null without a user id or profile.
     */
    public static String getFIO(Context context) {
		if (context != null) {
			String userId = getStringPreference(context, "userId", null);
			
			if (userId != null) {						
				ParseQuery<ParseUserProfile> query = ParseUserProfile.getQuery();
				query.whereEqualTo("userId", Integer.parseInt(userId));
				try {
					final List<ParseUserProfile> userProfile = query.find();
					
					if (userProfile != null && userProfile.size() > 0) {
						ParseUserProfile profile = userProfile.get(userProfile.size() - 1);
						return profile.getName() + " "+ profile.getSurname();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}			
			}
		}
		
		return null;
	}
    
    /**
     * Reads the stored userId and delegates to the blocking getUserProfile(int). It returns null
     * without context or id, and the id must parse as an integer.
     */
    public static ParseUserProfile getUserProfile(Context context) {	
		if (context != null) {			
			String userId = getStringPreference(context, "userId", null);
			
			if (userId != null) {		
				int uId = Integer.parseInt(userId);
				
				ParseUserProfile profile = getUserProfile(uId);
				
				return profile;
			}
		}
		
		return null;
	}
    
    /**
     * Notifies available drivers whose stored location is within 10 km of a new order's pickup
     * point. The profile lookup blocks, while the location fetches run in the background.
     */
    public static void sendNewOrderNotification(Context context, final double lat, final double lon) {
    	List<ParseUserProfile> availableDrivers = getUserProfiles(context, "status", "DRIVER_AVAILABLE");
    	// null when the profile query failed
    	if (availableDrivers == null) {
    		return;
    	}
    	
    	List<Integer> userIds = new ArrayList<Integer>();
		
    	for (final ParseUserProfile availableDriver : availableDrivers) {
    		userIds.add(availableDriver.getUserId());
    	}
    	
		final ParseQuery<UserLocation> query = UserLocation.getQuery();
		query.whereContainedIn("userId", userIds);
		// pages of 1000, as the loop below skips
		query.setLimit(1000);
		query.countInBackground(new CountCallback() {
			public void done(int count, ParseException e) {
				if (e == null) {
					// Example: with count 2500 the loop requests skips 0, 1000 and 2000. A count
					// of exactly 1000 also requests skip 1000, which comes back empty.
					for (int i=0; i <= count; i+=1000) {
						query.setSkip(i);
						query.findInBackground(new FindCallback<UserLocation>() {
							public void done(List<UserLocation> list,
									ParseException e) {
								if (e == null && list != null && context!=null) {
									for (UserLocation ul : list) {
										// Each driver within 10 km inclusive gets notification
										// code 5 through the token lookup.
										if (MobiTaxiUtil.distance(lat, lon, ul.getLatitude(), ul.getLongitude()) <= 10) {
											MobiTaxiUtil.sendNotification(context, ul.getUserId(), 5);
										}
									}														
								}
							}
						});
					}
				}
			}
		});    		
    }
    
    /**
     * Blocking fetch of all profiles whose field equals the value. It counts first, then runs one
     * find per 1000 skipped. No match gives an empty list, and any error gives null.
     */
    public static List<ParseUserProfile> getUserProfiles(Context context, String whereField, String whereValue) {
    	List<ParseUserProfile> profiles = new ArrayList<ParseUserProfile>();
    	
    	ParseQuery<ParseUserProfile> query = ParseUserProfile.getQuery();
    	query.whereEqualTo(whereField, whereValue);
    	
    	try {
			int count = query.count();
			
			for (int i=0; i <= count; i+=1000) {
				query.setSkip(i);
				List<ParseUserProfile> _profiles = query.find();
				
				profiles.addAll(_profiles);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			profiles = null;
		}
    	
    	return profiles;
    }
    
    /**
     * Returns the last profile in the result list for that id, or null when none exist or the
     * query fails.
     */
    public static ParseUserProfile getUserProfile(int userId) {
    	ParseUserProfile profile = null;
    	
    	ParseQuery<ParseUserProfile> query = ParseUserProfile.getQuery();
    	query.whereEqualTo("userId", userId);
    	try {
			final List<ParseUserProfile> list = query.find();
			
			if (list != null && list.size() > 0) {
				profile = list.get(list.size() - 1);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	
    	return profile;
    }
    
    /**
     * Non-blocking variant that hands the lookup and its JSON result straight to the caller's
     * callback.
     */
    public static void getUserProfile(int userId, FindMTCallback<UserProfile> callback) {
    	UserProfile.findByUserIdInBackground(userId, callback);
    }
    
    /**
     * Reads a whole file into a buffer sized by file.length() cast to int, with a single read
     * call. An empty file yields an empty array, because reading zero bytes returns 0 and not -1.
     */
    public static byte[] read(File file) throws IOException {
        byte[] buffer = new byte[(int) file.length()];
        InputStream ios = null;
        try {
            ios = new FileInputStream(file);
            if (ios.read(buffer) == -1) {
                throw new IOException(
                        "EOF reached while trying to read the whole file");
            }
        } finally {
            try {
                if (ios != null)
                    ios.close();
            } catch (IOException e) {
            }
        }
        return buffer;
    }
    
    // Filters
    public static List<ParseTaxiOrder> getFilteredOrders(Context context, int userId, boolean considerPrice, double lat, double lon, double radius, double rating, int cancels) {
		List<ParseTaxiOrder> filteredOrders = new ArrayList<ParseTaxiOrder>();
    	
		// These flags decide whether car options and tariff come from preferences or from the
		// server. After the first successful server load they are cached and server changes are no
		// longer read.
		boolean carOptionValuesSet = getBooleanPreference(context, "carOptionValuesSet", false);
		boolean driverTariffValuesSet = getBooleanPreference(context, "driverTariffValuesSet", false);
		
		boolean beltsWork = false;
		boolean childrenSeat = false;
		boolean freeWifi = false;
		boolean nonSmoking = false;
		boolean airConditioner = false;
		
		int minAmount = 0;
		int kmAmount = 0;
		int forTakeAmount = 0;
		int waitingAmount = 0;		
		
		if (carOptionValuesSet) {
			beltsWork = getBooleanPreference(context, "beltsWork", false);
			childrenSeat = getBooleanPreference(context, "childrenSeat", false);
			freeWifi = getBooleanPreference(context, "freeWifi", false);
			nonSmoking = getBooleanPreference(context, "nonSmoking", false);
			airConditioner = getBooleanPreference(context, "airConditioner", false);
		} else {
			// Only the first option record is used. When none exists, every option stays false and
			// the flag stays unset, so the next call queries again.
			try {
				ParseQuery<UserCarOption> carOptionQuery = UserCarOption.getQuery();
				carOptionQuery.whereEqualTo("userId", userId);
				List<UserCarOption> carOptionList;
				carOptionList = carOptionQuery.find();
				if (carOptionList != null && carOptionList.size() > 0) {
					UserCarOption carOption = carOptionList.get(0);
					beltsWork = carOption.doAllBeltsWork();
					childrenSeat = carOption.hasChildrenSeat();
					freeWifi = carOption.hasFreeWifi();
					nonSmoking = carOption.isNonSmoking();
					airConditioner = carOption.hasAirConditioner();
					
					setBooleanPreference(context, "beltsWork", beltsWork);
					setBooleanPreference(context, "childrenSeat", childrenSeat);
					setBooleanPreference(context, "freeWifi", freeWifi);
					setBooleanPreference(context, "nonSmoking", nonSmoking);
					setBooleanPreference(context, "airConditioner", airConditioner);
					
					setBooleanPreference(context, "carOptionValuesSet", true);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		// The tariff amounts are cached the same way as the options: preferences once flagged,
		// otherwise the first tariff record, and zeros when none exists.
		if (driverTariffValuesSet) {
			minAmount = getIntPreference(context, "minAmount", 0);
			kmAmount = getIntPreference(context, "kmAmount", 0);
			forTakeAmount = getIntPreference(context, "forTakeAmount", 0);
			waitingAmount = getIntPreference(context, "waitingAmount", 0);
		} else {
			try {
				ParseQuery<DriverTariff> tariffQuery = DriverTariff.getQuery();
				tariffQuery.whereEqualTo("userId", userId);
				List<DriverTariff> tariffList;
				tariffList = tariffQuery.find();
				if (tariffList != null && tariffList.size() > 0) {
					DriverTariff tariff = tariffList.get(0);
					minAmount = tariff.getMinAmount();
					kmAmount = tariff.getKmAmount();
					forTakeAmount = tariff.getForTakeAmount();
					waitingAmount = tariff.getWaitingAmount();
					
					setIntPreference(context, "minAmount", minAmount);
					setIntPreference(context, "kmAmount", kmAmount);
					setIntPreference(context, "forTakeAmount", forTakeAmount);
					setIntPreference(context, "waitingAmount", waitingAmount);
					
					setBooleanPreference(context, "driverTariffValuesSet", true);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
				
		Date now = new Date();
				
		// Active orders dated 30 minutes ago or later, with no upper bound here, newest orderId
		// first.
		ParseQuery<ParseTaxiOrder> query = ParseTaxiOrder.getQuery();
		query.whereEqualTo("status", "ORDER_ACTIVE");
		query.whereGreaterThanOrEqualTo("date", new Date(now.getTime() - 30*ONE_MINUTE_IN_MILLIS));
		// Each option the driver lacks restricts results to orders that did not ask for it. An
		// option the driver has adds no condition. Example: without Wi-Fi only freeWifi = false
		// orders are returned, and with Wi-Fi both kinds are.
		if (!beltsWork)
			query.whereEqualTo("allBeltsWork", beltsWork);
		if (!childrenSeat)
			query.whereEqualTo("childrenSeat", childrenSeat);
		if (!freeWifi)
			query.whereEqualTo("freeWifi", freeWifi);
		if (!nonSmoking)
			query.whereEqualTo("nonSmoking", nonSmoking);
		if (!airConditioner)
			query.whereEqualTo("airConditioner", airConditioner);
		query.addDescendingOrder("orderId");
				
		try {
			final List<ParseTaxiOrder> list = query.find();
			
			if (list != null) {
				for (ParseTaxiOrder parseTaxiOrder : list) {
					final Double distance = parseTaxiOrder.getDistance();
					final Integer price = parseTaxiOrder.getPrice();
					final double dist = MobiTaxiUtil.distance(lat, lon, parseTaxiOrder.getFromLatitude(), parseTaxiOrder.getFromLongitude());
					
					boolean addOrder = true;
					
					if (considerPrice) {
						// The order distance is divided by 1000 and the price must reach both the
						// minimum and the distance-based fare. Example: distance 5400, kmAmount
						// 100, forTakeAmount 300 gives (int)(5.4 * 100 + 300) = 840, so a price of
						// 800 is rejected.
						if (price < minAmount || price < (int)((distance/1000)*kmAmount+forTakeAmount)) {
							addOrder = false;
						}
					}
					
					// Pickup points farther than radius km from the driver are dropped, whatever
					// the price check decided.
					if (dist > radius) {
						addOrder = false;
					}
					
					if (addOrder) {
						// Runs only when a rating threshold is given and the order is still kept.
						// Each such order costs a blocking profile query, and the MIN_RATING
						// fallback counts as the customer's rating.
						if (rating > 0.0) {
							final double rt = MobiTaxiUtil.getAverageRatingFromProfile(parseTaxiOrder.getUserId());
							if (rt < rating) {
								addOrder = false;
							}
						}
					}
					
					if (addOrder) {
						// Customers with more than cancels cancelled orders are dropped, and
						// exactly cancels still passes. Each order checked costs a blocking query
						// over all of that customer's orders.
						if (cancels > 0) {
							final int cn = MobiTaxiUtil.getOrdersCount(parseTaxiOrder.getUserId(), "ORDER_CANCELLED");
							if (cn > cancels) {
								addOrder = false;
							}
						}
					}
					
					if (addOrder) {
						filteredOrders.add(parseTaxiOrder);
					}
				}		
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	        	
		return filteredOrders;
    }
    
    /**
     * Cameras detected within the last cameraLifetime minutes. The result is null when the query
     * fails.
     */
    public static List<CameraLocation> getCameraLocations(int cameraLifetime) {
    	List<CameraLocation> cameraLocations = null;
    	
    	Date now = new Date();
    	
    	ParseQuery<CameraLocation> query = CameraLocation.getQuery();
    	// The window is computed in int milliseconds: 60 minutes gives 3,600,000. Above 35,791
    	// minutes the product exceeds Integer.MAX_VALUE and wraps.
    	query.whereGreaterThanOrEqualTo("detectedTime", new Date(now.getTime() - cameraLifetime*60*1000));
        
    	try {
			cameraLocations = query.find();
		} catch (ParseException e) {
			e.printStackTrace();
		}
  	
    	return cameraLocations;
    }
    
    /**
     * Arithmetic mean of all stored ratings for the user: ratings 5, 4 and 3 give 4.0. MIN_RATING
     * is returned when none exist or the query fails.
     */
    public static float getAverageRating(int userId) {    	
    	ParseQuery<UserRating> query = UserRating.getQuery();
    	query.whereEqualTo("userId", userId);
		try {
			List<UserRating> userRatingList = query.find();
			
			if (userRatingList != null && userRatingList.size() > 0) {
				float summa = 0;
				
				for (UserRating userRating : userRatingList) {
					summa += userRating.getRating();
				}
				
				return summa / userRatingList.size();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return ParseApplication.MIN_RATING;
    }
    
    /**
     * Reads the average already stored on the user's last profile rather than recomputing it from
     * rating records. MIN_RATING is the fallback.
     */
    public static float getAverageRatingFromProfile(int userId) {    	
    	ParseQuery<ParseUserProfile> query = ParseUserProfile.getQuery();
    	query.whereEqualTo("userId", userId);
		try {
			List<ParseUserProfile> profiles = query.find();
			
			if (profiles != null && profiles.size() > 0) {				
				return (float) profiles.get(profiles.size() - 1).getRating();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return ParseApplication.MIN_RATING;
    }
    
    /**
     * Returns null on a query failure and an empty list when the user has no ratings.
     */
    public static List<UserRating> getRatings(int userId) {    	
    	ParseQuery<UserRating> query = UserRating.getQuery();
    	query.whereEqualTo("userId", userId);
		List<UserRating> userRatingList = null;
		try {
			userRatingList = query.find();						
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return userRatingList;
    }
    
    /**
     * Mean of the car ratings, with the same MIN_RATING fallback as getAverageRating.
     */
    public static float getCarAverageRating(int userId) {    	
    	ParseQuery<UserCarRating> query = UserCarRating.getQuery();
    	query.whereEqualTo("userId", userId);
		try {
			List<UserCarRating> userRatingList = query.find();
			
			if (userRatingList != null && userRatingList.size() > 0) {
				float sum = 0;
				
				for (UserCarRating userRating : userRatingList) {
					sum += userRating.getRating();
				}
				
				return sum / userRatingList.size();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return ParseApplication.MIN_RATING;
    }
    
    public static List<UserCarRating> getCarRatings(int userId) {    	
    	ParseQuery<UserCarRating> query = UserCarRating.getQuery();
    	query.whereEqualTo("userId", userId);
		List<UserCarRating> userRatingList = null;
		try {
			userRatingList = query.find();
		} catch (ParseException e) {
			e.printStackTrace();
		}			
		
		return userRatingList;
    }
   
    /**
     * Updates one location record per user. Callers keep the returned object and pass it back, so
     * the blocking lookup happens only on the first call.
     */
    public static UserLocation saveUserLocation(UserLocation ul, double lat, double lon, int userId) {
    	if (ul == null) {
	        ParseQuery<UserLocation> query = UserLocation.getQuery();
	        query.whereEqualTo("userId", userId);
	        try {
				List<UserLocation> userLocations = query.find();
				
				if (userLocations != null && userLocations.size() > 0) {
	        		// The last matching record is reused. A new record with public read and write
	        		// access is made only when the user has none.
	        		ul = userLocations.get(userLocations.size() - 1);
	        	} else {
	        		ul = new UserLocation();
	        		ul.setUserId(userId);
	        		ParseACL acl = new ParseACL();
	        		acl.setPublicWriteAccess(true);
	        		acl.setPublicReadAccess(true);
	        		ul.setACL(acl);
	        	}
	        	
	        	ul.setLatitude(lat);
	            ul.setLongitude(lon);
	            ul.setDate(new Date());            
	            ul.saveInBackground();	
			} catch (ParseException e) {
				e.printStackTrace();
				// On a query failure nothing is saved and null is returned, so the next call
				// repeats the lookup.
				ul = null;
			}
    	} else {
    		ul.setLatitude(lat);
            ul.setLongitude(lon);
            ul.setDate(new Date());  
    		ul.saveInBackground();
    	}

		return ul;
    }
    
    /**
     * Background variant on UserLocation2 that reuses the first record found or makes a new one.
     * Nothing is saved when the lookup fails or returns no text.
     */
    public static void saveUserLocation(final double lat, final double lon, final int userId) {
    	UserLocation2.findByUserIdInBackground(userId, new FindMTCallback<UserLocation2>() {
			
			@Override
			public void done(String result, Exception e) {
				UserLocation2 ul;
				
				if (e == null) {
					if (result != null) {
						final List<UserLocation2> list = stringToArray(result, UserLocation2[].class);
						
						if (list != null && list.size() > 0) {
				    		ul = list.get(0);
		    			} else {
				        	ul = new UserLocation2();
				        	ul.setUserId(userId);
					    }
				    	
				    	ul.setLatitude(lat);
			            ul.setLongitude(lon);
			            ul.setDate(new Date());            
			            ul.saveInBackground();					
					}
				}				
			}
		});
    }
	
	public static void saveUserLocationToPref(Context context, double lat, double lon) {
		if(context!=null){	
			// Coordinates are kept as decimal strings under userLatitude and userLongitude.
			setStringPreference(context, "userLatitude", String.valueOf(lat));
			setStringPreference(context, "userLongitude", String.valueOf(lon));
		}
	}
    
    /**
     * Uses the cached USER_POINTS preference when present, so a stale value wins over the server.
     * That value must be an integer string or parseInt throws.
     */
    public static int getUserBalance(Context context, int userId) {    	
    	int sum = 0;
    	
    	String userPoints = MobiTaxiUtil.getStringPreference(context, "USER_POINTS", null);
		
		if (userPoints != null) {
			sum = Integer.parseInt(userPoints);
		} else {
	    	ParseQuery<UserPoint> query = UserPoint.getQuery();
	    	query.whereEqualTo("userId", userId);
			try {
				final List<UserPoint> list = query.find();
				
				if (list != null && list.size() > 0) {
					// Without the cache, the points of every record are summed: 500 and -200 give
					// 300. takeOrder compares this sum to -1000.
					for (UserPoint up : list) {
						sum += up.getPoints();
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return sum;
    }
    
    /**
     * Starts taking an order for a driver. The profile prompt only offers the settings screen, and
     * the order request further down is sent either way.
     */
    public static void takeOrder(final Context context, int orderId, final int userId, final MTCallback callback) {
    	boolean profileExists = getBooleanPreference(context, "SETTINGS_SAVED", false);
    	
    	// When settings were saved locally, completeness is judged from the cached name, car and
    	// car-number preferences, trimmed, with no server call.
    	if (profileExists) {
    		String name = getStringPreference(context, "USER_NAME", null);
			String car = getStringPreference(context, "USER_CAR", null);
			String carNum = getStringPreference(context, "USER_CAR_NUM", null);
			
			if (name == null || name.trim().length() == 0
					|| car == null || car.trim().length() == 0
					|| carNum == null || carNum.trim().length() == 0) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    	builder.setMessage(context.getString(R.string.please_fill_profile)).setCancelable(false)
		    	       .setPositiveButton(context.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	        	   context.startActivity(new Intent(context, SettingsActivity.class));
			           			
			    	           dialog.cancel();
		    	           }
		    	       }).setNegativeButton(context.getString(R.string.later), new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	                dialog.cancel();
		    	           }
		    	       });
		    	AlertDialog alert = builder.create();
		    	alert.show();
			}
    	} else {    	
	    	// Without local settings the profile is read from the server. Missing name, car model
	    	// or car number, or no profile at all, trigger the same prompt.
	    	UserProfile.findByUserIdInBackground(userId, new FindMTCallback<UserProfile>() {
				
				@Override
				public void done(String result, Exception e) {
					final List<String> lines = new ArrayList<String>();
			    	final Map<String, String> params = new HashMap<String, String>();
					
					if (e == null) {
						List<UserProfile> profiles = stringToArray(result, UserProfile[].class);
						int field_count = 0;
						
						if (profiles != null && profiles.size() > 0) {
							UserProfile profile = profiles.get(0);

							String name = profile.getName();
							String carNumber = profile.getCarNumber();
							String carModel = profile.getCarModel();
							
							if(name == null || name.trim().length() == 0){
				    			field_count++;
				            }				
						    if(carModel == null || carModel.trim().length() == 0){
				    			field_count++;
						    }
						    if(carNumber == null || carNumber.trim().length() == 0){
				    			field_count++;
						    }
						} else {
							// no profile saved yet
							field_count++;
						}
				        
				        // context must be an Activity. No dialog is shown once that activity is
				        // finishing, since its window may already be gone.
				        if (field_count > 0 && !((Activity)context).isFinishing()) {
				        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
					    	builder.setMessage(context.getString(R.string.please_fill_profile)).setCancelable(false)
					    	       .setPositiveButton(context.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
					    	           public void onClick(DialogInterface dialog, int id) {
					    	        	   context.startActivity(new Intent(context, SettingsActivity.class));
				    			           			
				    	        		   dialog.cancel();
					    	           }
					    	       }).setNegativeButton(context.getString(R.string.later), new DialogInterface.OnClickListener() {
					    	           public void onClick(DialogInterface dialog, int id) {
					    	                dialog.cancel();
					    	           }
					    	       });
					    	AlertDialog alert = builder.create();
					    	alert.show();
				        }
					}				
				}
			});
    	}
    	
    	// The order is re-read by id so its current server status is checked before it is claimed.
    	TaxiOrder.findByIdInBackground(""+orderId, new FindMTCallback<TaxiOrder>() {
			
			@Override
			public void done(String result, Exception e) {
				if (e == null) {
					List<TaxiOrder> orders = stringToArray(result, TaxiOrder[].class);
					
					// Exactly one order is expected. Zero or several results do nothing, with no
					// toast and no callback.
					if (orders != null && orders.size() == 1 && !"ORDER_ACTIVE".equals(orders.get(0).getStatus())) {
						// taken or cancelled since the driver saw it: it stays as it is
						Toast.makeText(context, context.getString(R.string.order_not_active), Toast.LENGTH_LONG).show();
					} else if (orders != null && orders.size() == 1) {
						TaxiOrder _order = orders.get(0);					
						// Claims the order for this driver. The follow-up steps run only after the
						// save reports success.
						_order.setStatus("ORDER_IN_WORK");
						_order.setPerformerId(userId);
						
						_order.saveInBackground(new SaveMTCallback() {
							
							@Override
							public void done(MobiTaxiObject object, Exception e) {
								if (e == null) {
									if (context != null) {
										MobiTaxiUtil.sendOrderNotification(context, _order.getUserId(), userId, _order.getPrice(), 1);
										Toast.makeText(context, context.getString(R.string.order_accepted), Toast.LENGTH_LONG).show();								
										
										// The caller hears back only on success, and always with
										// nulls.
										callback.done(null, null);
																		
										// After the claim, the safety-control and driver GPS
										// services are re-evaluated against the new order state.
										MobiTaxiUtil.checkIfUserControlled(context);
										MobiTaxiUtil.checkIfUserHasOrdersInWork(context);
										
									}
								}
							}
						});
					}
				} else {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
    }
    
    /**
     * Same as the id overload, but it uses the order object as given and does not re-read its
     * status from the server before setting ORDER_IN_WORK.
     */
    public static void takeOrder(final Context context, final TaxiOrder order, final int userId, final MTCallback callback) {
    	boolean profileExists = getBooleanPreference(context, "SETTINGS_SAVED", false);
    	
    	if (profileExists) {
    		String name = getStringPreference(context, "USER_NAME", null);
			String car = getStringPreference(context, "USER_CAR", null);
			String carNum = getStringPreference(context, "USER_CAR_NUM", null);
			
			if (name == null || name.trim().length() == 0
					|| car == null || car.trim().length() == 0
					|| carNum == null || carNum.trim().length() == 0) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    	builder.setMessage(context.getString(R.string.please_fill_profile)).setCancelable(false)
		    	       .setPositiveButton(context.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	        	   context.startActivity(new Intent(context, SettingsActivity.class));
			           			
			    	           dialog.cancel();
		    	           }
		    	       }).setNegativeButton(context.getString(R.string.later), new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	                dialog.cancel();
		    	           }
		    	       });
		    	AlertDialog alert = builder.create();
		    	alert.show();
			}
    	} else {    	
	    	UserProfile.findByUserIdInBackground(userId, new FindMTCallback<UserProfile>() {
				
				@Override
				public void done(String result, Exception e) {
					final List<String> lines = new ArrayList<String>();
			    	final Map<String, String> params = new HashMap<String, String>();
					
					if (e == null) {
						List<UserProfile> profiles = stringToArray(result, UserProfile[].class);
						int field_count = 0;
						
						if (profiles != null && profiles.size() > 0) {
							UserProfile profile = profiles.get(0);

							String name = profile.getName();
							String carNumber = profile.getCarNumber();
							String carModel = profile.getCarModel();
							
							if(name == null || name.trim().length() == 0){
				    			field_count++;
				            }				
						    if (carModel == null || carModel.trim().length() == 0) {
				    			field_count++;
						    }
						    if (carNumber == null || carNumber.trim().length() == 0) {
				    			field_count++;
						    }
						} else {
							// no profile saved yet
							field_count++;
						}
				        
				        if (field_count > 0 && !((Activity)context).isFinishing()) {
				        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
					    	builder.setMessage(context.getString(R.string.please_fill_profile)).setCancelable(false)
					    	       .setPositiveButton(context.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
					    	           public void onClick(DialogInterface dialog, int id) {
					    	        	   context.startActivity(new Intent(context, SettingsActivity.class));
				    			           			
				    	        		   dialog.cancel();
					    	           }
					    	       }).setNegativeButton(context.getString(R.string.later), new DialogInterface.OnClickListener() {
					    	           public void onClick(DialogInterface dialog, int id) {
					    	                dialog.cancel();
					    	           }
					    	       });
					    	AlertDialog alert = builder.create();
					    	alert.show();
				        }
					}				
				}
			});
    	}
    	
    	// The status change is saved whatever the profile check above found, and without a null
    	// check on context.
    	order.setStatus("ORDER_IN_WORK");
    	order.setPerformerId(userId);
		
		order.saveInBackground(new SaveMTCallback() {
			
			@Override
			public void done(MobiTaxiObject object, Exception e) {
				if (e == null) {
					MobiTaxiUtil.sendOrderNotification(context, order.getUserId(), userId, order.getPrice(), 1);
					Toast.makeText(context, context.getString(R.string.order_accepted), Toast.LENGTH_LONG).show();								
					
					callback.done(null, null);
													
					MobiTaxiUtil.checkIfUserControlled(context);
					MobiTaxiUtil.checkIfUserHasOrdersInWork(context);
				}
			}
		});
    }
    
    /**
     * Returns null when the claim was started. Otherwise it returns message keys naming the failed
     * checks: not authorized, profile field keys, or please_pay_debt.
     */
    public static List<String> takeOrder(Context context, int orderId, int userId) {
    	final boolean authorized = isAuthorized(context);
    	final List<String> listFields = checkDriverProfile("" + userId);
    	
    	// checkDriverProfile and getUserBalance may both block on server queries before any check
    	// is made.
    	int balance = getUserBalance(context, userId);
    	
    	// A balance of exactly -1000 still passes. -1001 and lower produce please_pay_debt.
    	if (authorized && listFields == null && balance >= -1000) {
    	
	    	TaxiOrder.findByIdInBackground(""+orderId, new FindMTCallback<TaxiOrder>() {
				
				@Override
				public void done(String result, Exception e) {
					if (e == null) {
						List<TaxiOrder> orders = stringToArray(result, TaxiOrder[].class);
						
						if (orders != null && orders.size() == 1 && !"ORDER_ACTIVE".equals(orders.get(0).getStatus())) {
							// taken or cancelled since the driver saw it: it stays as it is
							Toast.makeText(context, context.getString(R.string.order_not_active), Toast.LENGTH_LONG).show();
						} else if (orders != null && orders.size() == 1) {
							TaxiOrder _order = orders.get(0);					
							int orderPrice = _order.getPrice();					
							_order.setStatus("ORDER_IN_WORK");
							_order.setPerformerId(userId);
							// Saved without waiting, so the notification and debt record below are
							// issued whether or not this save succeeds.
							_order.saveInBackground();
							
							// send notification
							MobiTaxiUtil.sendOrderNotification(context, _order.getUserId(), userId, orderPrice, 1);
							
							// save user debt
							MobiTaxiUtil.saveUserDebt(context, userId, orderPrice, _order.getOrderId());
							
							Toast.makeText(context, context.getString(R.string.order_accepted), Toast.LENGTH_LONG).show();								
						}
					} else {
						Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
					}
				};				
			});
    	
    		return null;
    	} else {
    		List<String> lines = new ArrayList<String>();
    		
    		if (!authorized) {
        		lines.add("please_authorize");
        	}
        	if (listFields != null && listFields.size() > 0) {
        		lines.addAll(listFields);
        	}
        	if (balance < -1000) {
        		lines.add("please_pay_debt");
        	}
        	
        	return lines;
    	}
    }
        
    /**
     * Same checks as the id overload, but it claims the given object directly, waits for the save
     * before notifying and recording debt, and reports any profile problem as a single
     * please_fill_profile key.
     */
    public static List<String> takeOrder(Context context, TaxiOrder order, int userId) {
    	final boolean authorized = isAuthorized(context);
    	final List<String> listFields = checkDriverProfile("" + userId);
    	int balance = getUserBalance(context, userId);
    	
    	if (authorized && listFields == null && balance >= -1000) {	    	
    		order.setStatus("ORDER_IN_WORK");
    		order.setPerformerId(userId);
    		
    		order.saveInBackground(new SaveMTCallback() {
				
				@Override
				public void done(MobiTaxiObject object, Exception e) {
					if (e == null) {		
			    		
			    		MobiTaxiUtil.sendOrderNotification(context, order.getUserId(), userId, order.getPrice(), 1);
			    		
			    		// save user debt
						MobiTaxiUtil.saveUserDebt(context, userId, order.getPrice(), order.getOrderId());
			    		
			    		Toast.makeText(context, context.getString(R.string.order_accepted), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			});
	    	
    		return null;
    	} else {
    		List<String> lines = new ArrayList<String>();
    		
    		if (!authorized) {
        		lines.add("please_authorize");
        	}
        	if (listFields != null && listFields.size() > 0) {
        		lines.add("please_fill_profile");
        	}
        	if (balance < -1000) {
        		lines.add("please_pay_debt");
        	}
        	
        	return lines;
    	}
    }
    
    /**
     * Entry point for callers that do not need to know when the profile save finishes.
     */
    public static void saveUserRating(final Context context, final UserRating userRating, final int userId) {
    	saveUserRating(context, userRating, userId, null);
    }

    // saved runs when the profile with the new average is saved: the profile is saved whole, so a car rating
    // saved with it waits for that, or it would write back the rating read before.
    public static void saveUserRating(final Context context, final UserRating userRating, final int userId, final SaveMTCallback saved) {
    	UserProfile.findByUserIdInBackground(userId, new FindMTCallback<UserProfile>() {
			
			@Override
			public void done(String result, Exception e) {
				if (e == null) {
					final List<UserProfile> profiles = stringToArray(result, UserProfile[].class);
					
					UserProfile profile = null;
					
					if (profiles != null && profiles.size() > 0) {
						profile = profiles.get(0);
					} else {
						// With no profile found, a new empty one is created to hold the average.
						profile = new UserProfile();
					}
					
					List<UserRating> listRating = getRatings(userId); 
					
					// The new rating is counted once, and every stored rating with a different
					// objectId is added. Example: stored 4 and 5 from others plus a new 3 give (3
					// + 4 + 5) / 3 = 4.0. A rating not saved yet has a null objectId, so every
					// stored one counts.
					double ratingSum = userRating.getRating();
					
					int counter = 1;
					
					if (listRating != null) {
						// a rater's earlier rating that this one updates is replaced, not counted again
						for (UserRating earlier : listRating) {
							if (!earlier.getObjectId().equals(userRating.getObjectId())) {
								ratingSum += earlier.getRating();
								counter++;
							}
						}
					} 
					
					// The rating record and the profile average are saved separately in the
					// background. Only the profile save reports to saved.
					userRating.saveInBackground();
					profile.setRating(ratingSum / counter);
					profile.saveInBackground(saved);
				}
			}			
		});
    }
    
    /**
     * Recomputes the car average the same way and stores it in the profile's car rating. This save
     * has no callback.
     */
    public static void saveUserCarRating(final Context context, final UserCarRating userCarRating, final int userId) {
    	UserProfile.findByUserIdInBackground(userId, new FindMTCallback<UserProfile>() {
			
			@Override
			public void done(String result, Exception e) {
				if (e == null) {
					final List<UserProfile> profiles = stringToArray(result, UserProfile[].class);
					
					UserProfile profile = null;
					
					if (profiles != null && profiles.size() > 0) {
						profile = profiles.get(0);
					} else {
						profile = new UserProfile();
					}
					
					List<UserCarRating> listRating = getCarRatings(userId); 
					
					double ratingSum = userCarRating.getRating();
					
					int counter = 1;
					
					if (listRating != null) {
						// a rater's earlier rating that this one updates is replaced, not counted again
						for (UserCarRating userRating : listRating) {
							if (!userRating.getObjectId().equals(userCarRating.getObjectId())) {
								ratingSum += userRating.getRating();
								counter++;
							}
						}
					} 
					
					userCarRating.saveInBackground();
					profile.setCarRating(ratingSum / counter);
					profile.saveInBackground();
				}
			}			
		});
    }
    
    /**
     * Counts the user's orders with the given status by fetching all of that user's orders and
     * comparing the status on the device.
     */
    public static int getOrdersCount(int userId, String status) {
    	int ordersCount = 0;
    	
    	ParseQuery<ParseTaxiOrder> query = ParseTaxiOrder.getQuery();
    	query.whereEqualTo("userId", userId);
    	
    	try {
			List<ParseTaxiOrder> orders = query.find();
			
			if (orders != null) {
				for (ParseTaxiOrder parseTaxiOrder : orders) {
					if (parseTaxiOrder.getStatus().equals(status)) {
						ordersCount++;
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	
    	return ordersCount;
    }
    
	/**
	 * Lowers the user's total debt by commission, working on the last profile found and creating a
	 * public profile when none exists.
	 */
	public static void updateUserDebt(int userId, int commission) {
		ParseACL acl = new ParseACL();
		acl.setPublicReadAccess(true);
		acl.setPublicWriteAccess(true);
		
		ParseUserProfile profile = MobiTaxiUtil.getUserProfile(userId);
		if (profile == null) {
			profile = new ParseUserProfile();
			profile.setACL(acl);
		}
		int totalDebt = profile.getTotalDebt();
		profile.setTotalDebt(totalDebt - commission);
		profile.saveInBackground();
    }
    
    /**
     * Charges the configured commission for an order. The settings are loaded in the background,
     * and the profile and debt record are written from inside that callback.
     */
    public static void saveUserDebt(Context context, final int userId, final int orderSum, final int orderId) {
    	final ParseACL acl = new ParseACL();
		acl.setPublicReadAccess(true);
		acl.setPublicWriteAccess(true);
		
		ParseQuery<AppSettings> appQuery = AppSettings.getQuery();
    	appQuery.findInBackground(new FindCallback<AppSettings>() {
 			
			@Override
			public void done(List<AppSettings> appList, ParseException e) {
				if (e == null) {
					if (appList != null && appList.size() > 0) {
						for (AppSettings appSettings : appList) {
							if (appSettings.getName().equals("COMMISSION")) {
								int commission = Integer.parseInt(appSettings.getValue());
								// COMMISSION is an integer percent, and integer division
								// truncates: 1500 * 10 / 100 = 150, and 999 * 15 / 100 = 149.
								int commissionSum = orderSum * commission / 100;
																
								ParseUserProfile profile = getUserProfile(userId);
								if (profile == null) {
									profile = new ParseUserProfile();
									profile.setACL(acl);
								}
								// The commission is added to the running total on the profile, and
								// a separate per-order UserDebt record is saved. Each settings
								// entry named COMMISSION is applied.
								int totalDebt = profile.getTotalDebt();
								profile.setTotalDebt(totalDebt + commissionSum);
								profile.saveInBackground();
								
								UserDebt userDebt = new UserDebt();
								userDebt.setUserId(userId);
								userDebt.setDebt(commissionSum);
								userDebt.setOrderId(orderId);
								userDebt.setACL(acl);
								userDebt.saveInBackground();								
							}
						}
					}
				}
			}
		});
    }
    
    /**
     * Prefers the telephony device id and falls back to the build serial when there is no context
     * or the id is null.
     */
    public static String getDeviceId(Context context) {
    	String deviceId = null;
    	
    	if (context != null) {
    		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    		deviceId = telephonyManager.getDeviceId();
    		
    		if (deviceId != null) {
    			return deviceId;
    		}
    	}
    	
    	deviceId = Build.SERIAL;
    	
    	return deviceId;
    }
    
    /**
     * Each call saves a new device record, and existing ones are not looked up.
     */
    public static void saveUserDevice(String phoneNumber, String deviceId, int userId) {
    	UserDevice userDevice = new UserDevice();
    	userDevice.setUserId(userId);
    	userDevice.setPhoneNumber(phoneNumber);
    	userDevice.setDeviceId(deviceId);
    	
    	ParseACL acl = new ParseACL();
		acl.setPublicReadAccess(true);
		acl.setPublicWriteAccess(true);
		userDevice.setACL(acl);
    	
		userDevice.saveInBackground();
    }
    
    /**
     * True when the user already has an active order from the last 30 minutes whose pickup point
     * is under 0.2 km (200 m) from the new one. Returns false on error.
     */
    public static boolean checkUserSameOrders(int userId, LatLng fromLatLng) {
     	ParseQuery<ParseTaxiOrder> query = ParseTaxiOrder.getQuery();
    	query.whereEqualTo("userId", userId);
    	query.whereEqualTo("status", "ORDER_ACTIVE");
     	query.whereGreaterThanOrEqualTo("date", new Date(new Date().getTime() - 30*ONE_MINUTE_IN_MILLIS));
    	
    	try {
    		final List<ParseTaxiOrder> list = query.find();
    		
    		if (list != null) {
	    		for (ParseTaxiOrder parseTaxiOrder : list) {
	    			final double dist = MobiTaxiUtil.distance(fromLatLng.latitude, fromLatLng.longitude, 
	    					parseTaxiOrder.getFromLatitude(), parseTaxiOrder.getFromLongitude());
	    			if (dist < 0.2) {
	    				return true;
	    			}
	    		}
    		}
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	
    	return false;
    }

    /**
     * Value of the first setting with that name. The result is null when none exists or the query
     * fails.
     */
    public static String getAppSettings(String settingsName) {
    	String settingsValue = null;
    	
    	ParseQuery<AppSettings> query = AppSettings.getQuery();
		query.whereEqualTo("name", settingsName);
		try {
			List<AppSettings> list = query.find();
			if (list != null && list.size() > 0) {
				settingsValue = list.get(0).getValue();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return settingsValue;
    }
    
    /**
     * RATE holds the epoch-ms time after which to ask again: 0 means never asked, and
     * Long.MAX_VALUE means never ask. context must be an Activity, and every path finishes it.
     */
    public static void showRateDialog(final Context context) {
    	Long rateTime = 0L;
    	
   		rateTime = MobiTaxiUtil.getLongPreference(context, "RATE", 0L);
   		    		
		final Date now = new Date();
		
		// This reduces to rateTime == 0 or now > rateTime, so Long.MAX_VALUE never passes.
		if (rateTime == 0 || (rateTime != 0 && now.getTime() > rateTime)) {		
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    	builder.setMessage(context.getString(R.string.rate_application)).setCancelable(false)
	    	       .setPositiveButton(context.getString(R.string.rate), new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	        	   final Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
			       			final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			       			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
			       					Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
			       					Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			       			// Tries the market: scheme first and opens the web store page when no
			       			// app handles it.
			       			try {
			       			    context.startActivity(goToMarket);
			       			} catch (ActivityNotFoundException e) {
			       				context.startActivity(new Intent(Intent.ACTION_VIEW,
			       						Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
			       			}
			       			
			       			MobiTaxiUtil.setLongPreference(context, "RATE", Long.MAX_VALUE);
			       			
	    	                dialog.cancel();
			    	           
	    	                ((Activity) context).finish();
	    	           }
	    	       }).setNegativeButton(context.getString(R.string.later), new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	        	    // 2 * 7 * 24 * 60 * 60 = 1,209,600 is computed as int, then times
	    	        	    // 1000L as long, so now + 1,209,600,000 ms without overflow.
	    	        	    MobiTaxiUtil.setLongPreference(context, "RATE", now.getTime() + 2*7*24*60*60*1000L);
	    	            	
	    	            	// two weeks later
	    	        	   	dialog.cancel();

	    	        	   	((Activity) context).finish();
	    	           }
	    	       }).setNeutralButton(context.getString(R.string.never), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MobiTaxiUtil.setLongPreference(context, "RATE", Long.MAX_VALUE);
						
						dialog.cancel();
						
						((Activity) context).finish();
					}
				});
	    	AlertDialog alert = builder.create();
	    	alert.show();
		} else {
			((Activity) context).finish();
		}
    }
    
    // for google analytics
    
    public static void sendActivityToGA(Tracker mTracker, String activityName) {
    	// The screen name set on the tracker is sent with the screen-view hit built next.
    	mTracker.setScreenName(activityName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    public static void sendEventToGA(Tracker mTracker, String category, String action) {
    	// Sends an event hit with only category and action.
    	mTracker.send(new HitBuilders.EventBuilder()
        .setCategory(category)
        .setAction(action)
        .build());
    }
    
    /**
     * Parses a JSON array into a list. It returns null for null or blank text, and otherwise a
     * fixed-size list backed by the parsed array, so add and remove throw.
     */
    public static <T> List<T> stringToArray(String s, Class<T[]> clazz)
    {
        final T[] arr;
        if (s == null || s.trim().length() == 0) {
    		return null;
    	} else {
    		arr = ParseApplication.gson.fromJson(s, clazz);
    	}

        return Arrays.asList(arr);
    }
    
    /**
     * True when any running service reported by ActivityManager has this class's fully qualified
     * name.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    
	    return false;
	}
    
    /**
     * TAXI_MODE matches orders this user performs, and PASSENGER_MODE matches orders this user
     * placed, in either the in-work or the driver-arrived status. Any other mode never calls the
     * callback, and a null mode throws.
     */
    public static void checkOrdersInWork(String mode, int userId, FindMTCallback<TaxiOrder> callback) {
		if (mode.equals("TAXI_MODE")) {
	        TaxiOrder.findByQueryInBackground("where o.performerId = " + userId + " and (o.status = 'ORDER_IN_WORK' or o.status = 'ORDER_DRIVER_ARRIVED')", callback);
		} else if (mode.equals("PASSENGER_MODE")) {
	        TaxiOrder.findByQueryInBackground("where o.userId = " + userId + " and (o.status = 'ORDER_IN_WORK' or o.status = 'ORDER_DRIVER_ARRIVED')", callback);
        }
	}
    
    /**
     * Left-pads with zeros to five characters: 42 becomes "00042", longer numbers stay unchanged,
     * and -7 becomes "000-7".
     */
    public static String getFormattedUserId(int userId) {
    	String userIdStr = "" + userId;
    	
    	int len = userIdStr.length();
    	
    	for (int i=0; i < 5 - len; i++) {
    		userIdStr = "0" + userIdStr;
    	}
    	
		return userIdStr;
    }
    
    public static void showUpdateDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	// Offers the store page with the same market-then-web fallback as showRateDialog. Unlike
    	// it, this dialog does not finish the activity.
    	builder.setMessage(context.getString(R.string.update_available)).setCancelable(false)
    	       .setPositiveButton(context.getString(R.string.update), new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	   final Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		       			final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		       			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
		       					Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
		       					Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		       			try {
		       			    context.startActivity(goToMarket);
		       			} catch (ActivityNotFoundException e) {
		       				context.startActivity(new Intent(Intent.ACTION_VIEW,
		       						Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
		       			}
		       			
		                dialog.cancel();		    	    
	           }
	       }).setNegativeButton(context.getString(R.string.later), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   	dialog.cancel();
	           }
	       });
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    public static void showBroadcastMessage(Context context, String broadcastMessage) {
		// The text travels to BroadcastViewActivity as the "message" extra.
		Intent broadcastViewIntent = new Intent(context, BroadcastViewActivity.class);
		broadcastViewIntent.putExtra("message", broadcastMessage);
		context.startActivity(broadcastViewIntent);
	}

	/**
	 * Links each controller record whose phone number equals phone to this user id. The id is
	 * parsed and re-printed, so "007" is stored as "7", and a non-numeric id throws inside the
	 * callback.
	 */
	public static void ifSafetyController(String phone, final String userId) {
		ParseQuery<SafetyController> query = SafetyController.getQuery();
		query.whereEqualTo("scPhoneNumber", phone);
		
		query.findInBackground(new FindCallback<SafetyController>() {
			public void done(List<SafetyController> list, ParseException e) {
				if (e == null && list != null && list.size() > 0) {
					for (SafetyController safetyController : list) {
						safetyController.setSCUserId(""+Integer.parseInt(userId));
						safetyController.saveInBackground();
					}
				}
			}
		});
	}

	/**
	 * Starts ControlGpsService when the user is watched at all times, or is watched during orders
	 * and has an order in progress, and stops it otherwise. Only unarchived records with a linked
	 * controller user count.
	 */
	public static void checkIfUserControlled(final Context context) {    
		final Integer userId = Integer.parseInt(MobiTaxiUtil.getUserId(context));
		SafetyController2.findByQueryInBackground("where o.userId = " + userId + " and o.archived = 0 and o.scUserId is not null", new FindMTCallback<SafetyController2>() {
	
			@Override
			public void done(String result, Exception e) {
				if (e == null) {
					if (context != null) {
						final List<SafetyController2> list = MobiTaxiUtil.stringToArray(result, SafetyController2[].class);
						final List<SafetyController2> alwaysList = new ArrayList<SafetyController2>();
						final List<SafetyController2> ordersList = new ArrayList<SafetyController2>();
						
						if (list != null) {
							for (SafetyController2 safetyController : list) {
								if (safetyController.getControlType().equals("CONTROL_ALWAYS")) {
									alwaysList.add(safetyController);
								} else if (safetyController.getControlType().equals("CONTROL_ORDERS")) {
									ordersList.add(safetyController);
								}
							} 
						}
						
						// Any CONTROL_ALWAYS record wins outright. Records of other control types
						// are ignored.
						if (alwaysList.size() == 0) {
							if (ordersList.size() == 0) {
								if (MobiTaxiUtil.isServiceRunning(ControlGpsService.class, context)) {
						    		Intent i = new Intent(context, ControlGpsService.class);
						    		i.setAction("STOP_SERVICE");
						    		context.startService(i);
						    	}
							} else {
								// Builds an SQL-style list such as "(12,34)". Every record here
								// was selected by o.userId equal to this user, so the list repeats
								// that one id.
								String inString = "(";
								int counter = 0;
								int size = ordersList.size();
								for (SafetyController2 safetyController : ordersList) {
									inString += safetyController.getUserId();
									
									counter++;
									if (counter < size) {
										inString +=",";
									} else {
										inString +=")";
									}
								}
								
								// Orders where a listed id is customer or performer and the order
								// is in work or the driver has arrived. Finding none, or a failed
								// query, stops the service.
								TaxiOrder.findByQueryInBackground("where (o.userId in " + inString + " or o.performerId in " + inString + ") and o.status in ('ORDER_IN_WORK', 'ORDER_DRIVER_ARRIVED')", new FindMTCallback<TaxiOrder>() {
									
									@Override
									public void done(String result, Exception e) {
										if (e == null) {
									        if (context != null) {
										        final List<TaxiOrder> orderList = stringToArray(result, TaxiOrder[].class);
												if (orderList != null && orderList.size() > 0) {						        	
											    	// START_SERVICE and STOP_SERVICE are sent only when
											    	// the running state differs, so repeated calls do
											    	// not restart the service.
											    	if (!isServiceRunning(ControlGpsService.class, context)) {
											    		Intent i = new Intent(context, ControlGpsService.class);
											    		i.setAction("START_SERVICE");
											    		context.startService(i);
											    	}
												} else {
											    	if (isServiceRunning(ControlGpsService.class, context)) {
											    		Intent i = new Intent(context, ControlGpsService.class);
											    		i.setAction("STOP_SERVICE");
											    		context.startService(i);
											    	}
												}
									        }
										} else {
									    	if (isServiceRunning(ControlGpsService.class, context)) {
									    		Intent i = new Intent(context, ControlGpsService.class);
									    		i.setAction("STOP_SERVICE");
									    		context.startService(i);
									    	}
										}
									}
								});
							}
						} else {
							if (!isServiceRunning(ControlGpsService.class, context)) {
								Intent i = new Intent(context, ControlGpsService.class);
								i.setAction("START_SERVICE");
								context.startService(i);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Driver-side counterpart: DriverGpsService runs while this user performs an order in work or
	 * with the driver arrived, and is stopped when there is none or the query fails.
	 */
	public static void checkIfUserHasOrdersInWork(final Context context) {    
		final Integer userId = Integer.parseInt(MobiTaxiUtil.getUserId(context));
		MobiTaxiUtil.checkOrdersInWork("TAXI_MODE", userId, new FindMTCallback<TaxiOrder>() {
			
			@Override
			public void done(String result, Exception e) {
				if (e == null) {
					if (context != null) {
						List<TaxiOrder> orderList = MobiTaxiUtil.stringToArray(result, TaxiOrder[].class);
	                    if (orderList != null && orderList.size() > 0) {
	                        // start driver gps service
	                    	if (!MobiTaxiUtil.isServiceRunning(DriverGpsService.class, context)) {
								Intent i = new Intent(context, DriverGpsService.class);
								i.setAction("START_SERVICE");
								context.startService(i);
							}                        
	                    } else {
	                    	if (MobiTaxiUtil.isServiceRunning(DriverGpsService.class, context)) {
	                    		Intent i = new Intent(context, DriverGpsService.class);
	                    		i.setAction("STOP_SERVICE");
	                    		context.startService(i);
	                    	}
	                    }
					}
				} else {
					if (MobiTaxiUtil.isServiceRunning(DriverGpsService.class, context)) {
                		Intent i = new Intent(context, DriverGpsService.class);
                		i.setAction("STOP_SERVICE");
                		context.startService(i);
                	}
				}
			}
		});
	}
	
	/**
	 * True when any network reported by ConnectivityManager is in the CONNECTED state, and false
	 * when the service is unavailable.
	 */
	public static boolean isConnectingToInternet(Context context){
	    ConnectivityManager connectivity = (ConnectivityManager) 
	            context.getSystemService(Context.CONNECTIVITY_SERVICE);
	          if (connectivity != null)
	          {
	              NetworkInfo[] info = connectivity.getAllNetworkInfo();
	              if (info != null)
	                  for (int i = 0; i < info.length; i++)
	                      if (info[i].getState() == NetworkInfo.State.CONNECTED)
	                      {
	                          return true;
	                      }

	          }
	          return false;
	    }
	
	/**
	 * Builds one Contact per valid phone number, so a person with two numbers gives two entries.
	 * Numbers of the wrong length are skipped.
	 */
	public static List<Contact> fetchContacts(Context context) {
		final List<Contact> contacts = new ArrayList<Contact>();				
				
        String phoneNumber = null;
      
        Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
        String _ID = ContactsContract.Contacts._ID;
        String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
        String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;
      
        Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
      
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(CONTENT_URI, null, null, null, null);
      
        // Loop for every contact in the phone
        if (cursor.getCount() > 0) {
      
            while (cursor.moveToNext()) {
      
                String contact_id = cursor.getString(cursor.getColumnIndex(_ID));
                String name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));

                // HAS_PHONE_NUMBER comes back as text such as "0" or "1" and is parsed before the
                // comparison.
                int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(HAS_PHONE_NUMBER)));
      
                if (hasPhoneNumber > 0) {
                      
                    // Query and loop for every phone number of the contact
                    Cursor phoneCursor = contentResolver.query(PhoneCONTENT_URI, null, Phone_CONTACT_ID + " = ?", new String[] { contact_id }, null);
      
                    while (phoneCursor.moveToNext()) {
                        phoneNumber = checkPhoneNumber(phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER)));
                        
                        if (!phoneNumber.equals("error_incorrect_phone_number")) {
                        	Contact contact = new Contact();
                        	contact.setName(name);
                        	// The number is already normalized, and normalizing again leaves an
                        	// 11-digit number starting with 8 unchanged.
                        	contact.setPhoneNumber(checkPhoneNumber(phoneNumber));
                        	
                        	contacts.add(contact);
                        }
                    }
      
                    phoneCursor.close();
      
                }
            }
        }
      
		return contacts;
	}
	
	public static void showDriverRatingDialog(final Context context, final int performerId, final int userId) {
	       // Switches the stored mode to PASSENGER_MODE before the dialog is built.
	       setStringPreference(context, "MODE", "PASSENGER_MODE");
	       
	       final Dialog dialogRatingBox;
	        
	        RadioGroup passengerFeedbackRadioGroup;
	        final RadioButton driverOnTimeRadioButton, driverLateRadioButton, driverMuchLateRadioButton, driverDidntArriveRadioButton;
	        
	        dialogRatingBox = new Dialog(context);
	        dialogRatingBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialogRatingBox.setContentView(R.layout.taxi_rating_layout);
	        
	        // Clears the records from any earlier dialog so this one starts from this rater's
	        // stored records or new ones.
	        userRating = null;
	        userCarRating = null;
	        
	        final RatingBar driverRatingBar = (RatingBar) dialogRatingBox.findViewById(R.id.driverRatingBar);
	        final RatingBar carRatingBar = (RatingBar) dialogRatingBox.findViewById(R.id.carRatingBar);
	        
	        // Both bars default to 5 until a stored rating from this rater arrives from the
	        // background queries.
	        driverRatingBar.setRating(5.0F);
	        carRatingBar.setRating(5.0F);
	        
	        passengerFeedbackRadioGroup = (RadioGroup) dialogRatingBox.findViewById(R.id.passengerFeedbackRadioGroup);
	        
	        driverOnTimeRadioButton = (RadioButton) dialogRatingBox.findViewById(R.id.driverOnTimeRadioButton);
	        driverLateRadioButton = (RadioButton) dialogRatingBox.findViewById(R.id.driverLateRadioButton);
	        driverMuchLateRadioButton = (RadioButton) dialogRatingBox.findViewById(R.id.driverMuchLateRadioButton);
	        driverDidntArriveRadioButton = (RadioButton) dialogRatingBox.findViewById(R.id.driverDidntArriveRadioButton);
	        
			ParseQuery<UserRating> query = UserRating.getQuery();
			query.whereEqualTo("userId", performerId);
			query.whereEqualTo("rater", userId);
			query.findInBackground(new FindCallback<UserRating>() {
				@Override
				public void done(List<UserRating> list, ParseException e) {
					if (e == null && list != null && list.size() > 0) {
						// For the driver rating the first match is used, while the car query below
						// takes the last match.
						userRating = list.get(0);
						driverRatingBar.setRating(Float.parseFloat(String.valueOf(userRating.getRating())));
					}
				}
			});
			
			ParseQuery<UserCarRating> carQuery = UserCarRating.getQuery();
			carQuery.whereEqualTo("userId", performerId);
			carQuery.whereEqualTo("rater", userId);
			carQuery.findInBackground(new FindCallback<UserCarRating>() {
				@Override
				public void done(List<UserCarRating> list, ParseException e) {
					if (e == null && list != null && list.size() > 0) {
						userCarRating = list.get(list.size()-1);
						carRatingBar.setRating(Float.parseFloat(String.valueOf(userCarRating.getRating())));    		
			    		
						if (userCarRating.getPunctuality() != null) {
							int punc = userCarRating.getPunctuality();
				    		
				    		// Stored punctuality 0..3 preselects the matching radio button. Other
				    		// values leave the selection empty.
				    		switch (punc) {
							case 0:
								driverOnTimeRadioButton.setChecked(true);
								break;
							case 1:
								driverLateRadioButton.setChecked(true);
								break;
							case 2:
								driverMuchLateRadioButton.setChecked(true);
								break;
							case 3:
								driverDidntArriveRadioButton.setChecked(true);
								break;		
							default:
								break;
							}
						}
					}
				}
			});    		
	        
	        passengerFeedbackRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Maps the chosen button to punctuality 0..3, the same scale written to the
					// car rating on OK.
					switch (checkedId) {
					case R.id.driverOnTimeRadioButton:
						punctuality = 0;
						break;
					case R.id.driverLateRadioButton:
						punctuality = 1;
						break;
					case R.id.driverMuchLateRadioButton:
						punctuality = 2;
						break;
					case R.id.driverDidntArriveRadioButton:
						punctuality = 3;
						break;		
					default:
						break;
					}
				}
			});
	        
	        Button userRatingOkButton = (Button) dialogRatingBox.findViewById(R.id.userRatingOkButton);
	        userRatingOkButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	float rating = driverRatingBar.getRating();
	            	
	            	// A new record is made when no stored rating has arrived yet. Otherwise the
	            	// stored record is updated in place, and saveUserRating then excludes its old
	            	// value by objectId.
	            	if (userRating == null) {
		    			userRating = new UserRating();
		    			userRating.setUserId(performerId);
		    			userRating.setRater(userId);
	            	}
	            	
	            	userRating.setRating(rating);
	            	userRating.setRateDate(new Date());
	            	
	            	// The callback reads the static userCarRating when it runs rather than now.
	            	// The lines below fill it in and set its rating and punctuality within this
	            	// handler, and the car save waits for the profile save.
	            	MobiTaxiUtil.saveUserRating(context, userRating, performerId, new SaveMTCallback() {
	            		@Override
	            		public void done(MobiTaxiObject object, Exception e) {
	            			MobiTaxiUtil.saveUserCarRating(context, userCarRating, performerId);
	            		}
	            	});
	            	
	            	float carRating = carRatingBar.getRating();
	            	
	            	if (userCarRating == null) {
	            		userCarRating = new UserCarRating();
	            		userCarRating.setUserId(performerId);
	            		userCarRating.setRater(userId);
	            	}
	            	
	            	userCarRating.setRating(carRating);
	            	userCarRating.setRateDate(new Date());
	            	
	            	// set punctuality
	            	userCarRating.setPunctuality(punctuality);
	            	
	            	// Closing the dialog does not wait for the background saves, which continue
	            	// after it is gone.
	            	dialogRatingBox.cancel();
	            }
	        });
	        
	        dialogRatingBox.show();
	    }
}
