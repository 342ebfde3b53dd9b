/*
 * Typed accessors over a Parse object of class UserDevice, one field each, and getQuery starts an
 * unfiltered query on that class.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * A device a phone number has been confirmed on.
 */
@ParseClassName("UserDevice")
public class UserDevice extends ParseObject {
	/**
	 * A missing userId reads as 0, while a missing phone number or device id reads as null.
	 */
	public int getUserId() {
		return getInt("userId");
	}

	public void setUserId(int userId) {
		put("userId", userId);
	}

	public String getPhoneNumber() {
		return getString("phoneNumber");
	}

	public void setPhoneNumber(String phoneNumber) {
		put("phoneNumber", phoneNumber);
	}

	public String getDeviceId() {
		return getString("deviceId");
	}

	public void setDeviceId(String deviceId) {
		put("deviceId", deviceId);
	}

	public static ParseQuery<UserDevice> getQuery() {
		return ParseQuery.getQuery(UserDevice.class);
	}
}
