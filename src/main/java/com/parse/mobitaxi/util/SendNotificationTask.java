/*
 * Builds a push-message JSON and posts it to the GCM send endpoint on a background thread. The
 * constructor used decides which fields are set, and notificationCode picks which of them go into
 * the data object: codes 1 and 3 add car info from preferences, performer id and price; code 4
 * adds the performer id; code 6 adds the order's performer, Base64-encoded addresses and price.
 * The params passed to execute are ignored. The response is printed and null is returned in every
 * case.
 */
package com.parse.mobitaxi.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.parse.mobitaxi.entity.ParseTaxiOrder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class SendNotificationTask extends AsyncTask<String, Void, String> {

	/**
	 * Int fields not set by the chosen constructor keep their default of 0 and are still sent for
	 * codes 1, 3 and 4.
	 */
	private int notificationCode, performerId, orderPrice;
	private String token;
	private Context context;
	/**
	 * Set only by the order constructor; code 6 reads its fields, so it needs an instance built
	 * that way.
	 */
	private ParseTaxiOrder order;

	public SendNotificationTask(Context context, String token, int notificationCode) {
		super();
		this.context = context;
		this.notificationCode = notificationCode;
		this.token = token;
	}
	
	/**
	 * Argument order differs from the five-argument form: here performerId comes before
	 * notificationCode.
	 */
	public SendNotificationTask(Context context, String token, int performerId, int notificationCode) {
		super();
		this.context = context;
		this.notificationCode = notificationCode;
		this.token = token;
		this.performerId = performerId;
	}
	
	public SendNotificationTask(Context context, String token, int notificationCode, int performerId, int orderPrice) {
		super();
		this.context = context;
		this.notificationCode = notificationCode;
		this.token = token;
		this.orderPrice = orderPrice;
		this.performerId = performerId;
	}
	
	public SendNotificationTask(Context context, String token, int notificationCode, ParseTaxiOrder order) {
		super();
		this.context = context;
		this.notificationCode = notificationCode;
		this.token = token;
		this.order = order;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			JSONObject jGcmData = new JSONObject();
			JSONObject jData = new JSONObject();
			
			jData.put("notificationCode", notificationCode);
			if(notificationCode == 1 
					|| notificationCode == 3){
				// orderPrice stays 0 unless the five-argument constructor was used.
				// The performer sends it from his phone: his car is what the settings screen saved there.
				jData.put("carInfo", MobiTaxiUtil.getStringPreference(context, "USER_CAR", "") + " " + MobiTaxiUtil.getStringPreference(context, "USER_CAR_NUM", ""));
				jData.put("performerId", performerId);
				jData.put("orderPrice", orderPrice);
			}else if(notificationCode == 4){
				jData.put("performerId", performerId);
			}else if(notificationCode == 6){
				jData.put("performerId", order.getPerformerId());
				// Base64 DEFAULT inserts line breaks into long output and ends with a newline; the
				// bytes use the platform default charset.
				String fromMain = Base64.encodeToString(order.getFromMain().getBytes(), android.util.Base64.DEFAULT);
				String destinationMain = Base64.encodeToString(order.getToMain().getBytes(), android.util.Base64.DEFAULT);
				jData.put("fromAddress", fromMain);
				jData.put("destinationAddress", destinationMain);
				jData.put("price", order.getPrice());
			}
			// A null token sends the message to the global topic instead of a single device.
			if (token != null) {
				jGcmData.put("to", token);
			} else {
				jGcmData.put("to", "/topics/global");
			}
			jGcmData.put("data", jData);

			// Get connection
			URL url = new URL(System.getProperty("mobitaxi.gcm.url", "https://android.googleapis.com") + "/gcm/send");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Authorization", "key="
					+ "YOUR_GCM_SERVER_KEY");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestMethod("POST");
			// Required before getOutputStream so the JSON can be written as the request body.
			conn.setDoOutput(true);

			// Send notification JSON Data
			OutputStream outputStream = conn.getOutputStream();
			outputStream.write(jGcmData.toString().getBytes());

			// Read GCM response.
			InputStream inputStream = conn.getInputStream();
			// The \A delimiter matches only at input start, so next() returns the whole response
			// as one token.
			Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
			String resp = scanner.hasNext() ? scanner.next() : "";
			System.out.println(resp);
			return null;
		} catch (IOException e) {
			// Errors are only printed; the task still completes and returns null.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
