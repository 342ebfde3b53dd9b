/*
 * Typed access to a Parse "UserVisit" row: the user id and the visit time, read and written under
 * the keys "userId" and "visitTime".
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

/**
 * One start of the app by a user.
 */
@ParseClassName("UserVisit")
public class UserVisit extends ParseObject {
	public int getUserId() {
		return getInt("userId");
	}

	public void setUserId(int userId) {
		put("userId", userId);
	}

	/**
	 * Null when visitTime is unset.
	 */
	public Date getVisitTime() {
		return getDate("visitTime");
	}

	public void setVisitTime(Date visitTime) {
		put("visitTime", visitTime);
	}

	public static ParseQuery<UserVisit> getQuery() {
		return ParseQuery.getQuery(UserVisit.class);
	}
}
