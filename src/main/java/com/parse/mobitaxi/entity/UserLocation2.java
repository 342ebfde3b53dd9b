/*
 * Holds one user's latitude, longitude and date as a MobiTaxiObject, and saves it to or fetches it
 * from the "location" resource through background tasks on AsyncTask.THREAD_POOL_EXECUTOR. Saves
 * go through MobiTaxiObjectSaver, and lookups go through MobiTaxiObjectFinder with either an id or
 * a query string. findByUserIdInBackground only builds such a query and delegates, and results
 * come back only through the callbacks.
 */
package com.parse.mobitaxi.entity;

import android.os.AsyncTask;

import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.MobiTaxiObjectFinder;
import com.parse.mobitaxi.api.MobiTaxiObjectSaver;
import com.parse.mobitaxi.api.SaveMTCallback;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UserLocation2 extends MobiTaxiObject {

    /**
     * Equals the literal passed to the saver and finder below, so both must change together.
     */
    public static final String path = "location";
	private Long id;
	private Double latitude;
	private Double longitude;
	private Integer userId;
	private Date date;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Double getLatitude() {
		return latitude;
	}
	
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	
	public Double getLongitude() {
		return longitude;
	}
	
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	
	public Integer getUserId() {
		return userId;
	}
	
	public void setUserId(Integer userId) {
		this.userId = userId;
	}
	
	public Date getDate() {
		return date;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * No callback is handed to the saver, so the caller learns nothing of the outcome.
	 */
	@Override
	public void saveInBackground() {
		new MobiTaxiObjectSaver(this, "location").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void saveInBackground(SaveMTCallback callback) {
		new MobiTaxiObjectSaver(callback, this, "location").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public Class getTClass() {
		return UserLocation2.class;
	}

	/**
	 * For userId 42 the query becomes "where o.userId = 42". Because the value is an int, it is
	 * inserted as a bare number without quotes.
	 */
	public static void findByUserIdInBackground(int userId, FindMTCallback<UserLocation2> callback){
		String query = "where o.userId = " + userId;
		findByQueryInBackground(query, callback);
	}

	/**
	 * The id string is sent as the "id" parameter exactly as given, with no parsing here.
	 */
	public static void findByIdInBackground(String objectId, FindMTCallback<UserLocation2> callback){
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", objectId);
		new MobiTaxiObjectFinder<UserLocation2>(callback, "location", UserLocation2.class, params)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The query is forwarded under key "query" unchanged, so callers must build it in the form the
	 * server accepts.
	 */
	public static void findByQueryInBackground(String query, FindMTCallback<UserLocation2> callback){
		Map<String, String> params = new HashMap<String, String>();
		params.put("query", query);
		new MobiTaxiObjectFinder<UserLocation2>(callback, "location", UserLocation2.class, params)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
