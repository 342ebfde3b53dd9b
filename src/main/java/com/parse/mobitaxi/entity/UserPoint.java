/*
 * Typed access to a Parse "UserPoint" row; its three int fields read back as 0 when unset, since
 * Parse's getInt returns 0 for a missing key.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Points credited to a user, here for inviting the donor user.
 */
@ParseClassName("UserPoint")
public class UserPoint extends ParseObject {
	public int getUserId() {
		return getInt("userId");
	}

	public void setUserId(int userId) {
		put("userId", userId);
	}

	public int getDonorUserId() {
		return getInt("donorUserId");
	}

	public void setDonorUserId(int donorUserId) {
		put("donorUserId", donorUserId);
	}

	public int getPoints() {
		return getInt("points");
	}

	public void setPoints(int points) {
		put("points", points);
	}

	/**
	 * An unfiltered query over the class; callers add their own constraints.
	 */
	public static ParseQuery<UserPoint> getQuery() {
		return ParseQuery.getQuery(UserPoint.class);
	}
}
