/*
 * Typed access to a Parse "UserLocation" row, registered in ParseApplication so queries return
 * this class; each getter reads and each setter puts the key of the same name.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

/**
 * The last known position of a user.
 */
@ParseClassName("UserLocation")
public class UserLocation extends ParseObject {
	/**
	 * Parse's getInt gives 0 when userId is unset.
	 */
	public int getUserId() {
		return getInt("userId");
	}

	public void setUserId(int userId) {
		put("userId", userId);
	}

	public double getLatitude() {
		return getDouble("latitude");
	}

	public void setLatitude(double latitude) {
		put("latitude", latitude);
	}

	public double getLongitude() {
		return getDouble("longitude");
	}

	public void setLongitude(double longitude) {
		put("longitude", longitude);
	}

	public Date getDate() {
		return getDate("date");
	}

	public void setDate(Date date) {
		put("date", date);
	}

	public static ParseQuery<UserLocation> getQuery() {
		return ParseQuery.getQuery(UserLocation.class);
	}
}
