/*
 * Records a referral link on Parse between a user, a referring user and a referral id, all stored
 * as strings. This differs from the entities that store integer user ids, so callers must convert
 * ids before matching across them.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("Referral")
public class Referral extends ParseObject {
	public String getUserId() {
		return getString("userId");
	}

	public void setUserId(String userId) {
		put("userId", userId);
	}
	
	public String getRefUserId() {
		return getString("refUserId");
	}

	public void setRefUserId(String refUserId) {
		put("refUserId", refUserId);
	}
	
	public String getRefId() {
		return getString("refId");
	}

	public void setRefId(String refId) {
		put("refId", refId);
	}

	public static ParseQuery<Referral> getQuery() {
		return ParseQuery.getQuery(Referral.class);
	}
}
