/*
 * Typed access to a Parse "UserToken" row linking a user id to one token string; getQuery starts
 * an unfiltered query over the class.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * The push token of a user's device.
 */
@ParseClassName("UserToken")
public class UserToken extends ParseObject {
	public int getUserId() {
		return getInt("userId");
	}

	public void setUserId(int userId) {
		put("userId", userId);
	}

	/**
	 * Null when the field was never set.
	 */
	public String getUserToken() {
		return getString("userToken");
	}

	public void setUserToken(String userToken) {
		put("userToken", userToken);
	}

	public static ParseQuery<UserToken> getQuery() {
		return ParseQuery.getQuery(UserToken.class);
	}
}
