/*
 * Each accessor reads or writes one named field of a Parse object of class CameraLocation, and
 * getQuery starts an unfiltered query on that class.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

/**
 * A speed camera reported by a user, with the time it was last seen.
 */
@ParseClassName("CameraLocation")
public class CameraLocation extends ParseObject {
	public int getUserId() {
		return getInt("userId");
	}

	public void setUserId(int userId) {
		put("userId", userId);
	}

	/**
	 * The coordinates are two plain double fields, not a ParseGeoPoint, and a missing field reads
	 * as 0.
	 */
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

	/**
	 * Reads as null when the field was never set.
	 */
	public Date getDetectedTime() {
		return getDate("detectedTime");
	}

	public void setDetectedTime(Date detectedTime) {
		put("detectedTime", detectedTime);
	}

	public static ParseQuery<CameraLocation> getQuery() {
		return ParseQuery.getQuery(CameraLocation.class);
	}
}
