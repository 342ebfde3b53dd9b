/*
 * Holds a user's token string, device type and userId as a MobiTaxiObject stored at the "token"
 * resource. Saves run a MobiTaxiObjectSaver and lookups a MobiTaxiObjectFinder, each on
 * AsyncTask.THREAD_POOL_EXECUTOR, so several can run at once and results reach only the callbacks.
 * findByUserIdInBackground turns the id into a query string and reuses findByQueryInBackground.
 */
package com.parse.mobitaxi.entity;

import android.os.AsyncTask;

import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.MobiTaxiObjectFinder;
import com.parse.mobitaxi.api.MobiTaxiObjectSaver;
import com.parse.mobitaxi.api.SaveMTCallback;

import java.util.HashMap;
import java.util.Map;

public class UserToken2 extends MobiTaxiObject {

    /**
     * Matches the "token" literal used in the save and find calls, so both must stay equal.
     */
    public static final String path = "token";

	/**
	 * Boxed fields stay null until set, so an unsaved token has a null id.
	 */
	private Long id;
	private Integer userId;
	private String userToken;
    private String deviceType;

	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public Integer getUserId() {
		return userId;
	}
	
	public void setUserId(Integer userId) {
		this.userId = userId;
	}
	
	public String getUserToken() {
		return userToken;
	}
	
	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * No callback is handed to the saver, so the caller gets no result from this call.
     */
    @Override
	public void saveInBackground() {
		new MobiTaxiObjectSaver(this, "token").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The callback goes to the saver task so the outcome can reach the caller.
	 */
	@Override
	public void saveInBackground(SaveMTCallback callback) {
		new MobiTaxiObjectSaver(callback, this, "token").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public Class getTClass() {
		return UserToken2.class;
	}

	/**
	 * For userId 15 the query is "where o.userId = 15", with the int concatenated as a bare number
	 * and no quotes.
	 */
	public static void findByUserIdInBackground(int userId, FindMTCallback<UserToken2> callback){
		String query = "where o.userId = " + userId;
		findByQueryInBackground(query, callback);
	}

	/**
	 * The object id string is passed as the "id" parameter unchanged.
	 */
	public static void findByIdInBackground(String objectId, FindMTCallback<UserToken2> callback){
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", objectId);
		new MobiTaxiObjectFinder<UserToken2>(callback, "token", UserToken2.class, params)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The query text goes under key "query" as given, so it must already be in the server's
	 * expected form.
	 */
	public static void findByQueryInBackground(String query, FindMTCallback<UserToken2> callback){
		Map<String, String> params = new HashMap<String, String>();
		params.put("query", query);
		new MobiTaxiObjectFinder<UserToken2>(callback, "token", UserToken2.class, params)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
