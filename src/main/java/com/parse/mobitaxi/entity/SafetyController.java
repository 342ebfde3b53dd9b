/*
 * Links a user, identified by an integer id, to a safety-control contact on Parse, keeping the
 * contact's user id, phone number and name plus an archived flag. The contact's user id is a
 * string, unlike the integer owner id.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("SafetyController")
public class SafetyController extends ParseObject {
	public int getUserId() {
		return getInt("userId");
	}

	public void setUserId(int userId) {
		put("userId", userId);
	}
	
	public String getSCUserId() {
		return getString("scUserId");
	}

	/**
	 * A null id is stored as an empty string, so after this setter runs the key always holds a
	 * string value.
	 */
	public void setSCUserId(String userId) {
		if (userId == null) {
			put("scUserId", "");
		} else {
			put("scUserId", userId);
		}
	}
	
	

	public String getSCPhoneNumber() {
		return getString("scPhoneNumber");
	}

	public void setSCPhoneNumber(String phoneNumber) {
		put("scPhoneNumber", phoneNumber);
	}
	
	public String getSCName() {
		return getString("scName");
	}

	public void setSCName(String scName) {
		put("scName", scName);
	}
	
	/**
	 * getBoolean returns a primitive that is boxed here, so the result is not null.
	 */
	public Boolean getArchived() {
		return getBoolean("archived");
	}

	public void setArchived(Boolean archived) {
		put("archived", archived);
	}

	public static ParseQuery<SafetyController> getQuery() {
		return ParseQuery.getQuery(SafetyController.class);
	}
}
