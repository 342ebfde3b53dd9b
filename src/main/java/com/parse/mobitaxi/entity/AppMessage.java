/*
 * Typed accessors over a Parse object of class AppMessage, each reading or writing one field by
 * name. A missing field gets ParseObject's defaults: getInt and getBoolean give 0 and false, and
 * getString and getDate give null.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

/**
 * A message from the service to all users; archived messages are not listed.
 */
@ParseClassName("AppMessage")
public class AppMessage extends ParseObject {
	public int getMessageId() {
		return getInt("messageId");
	}

	public void setMessageId(int messageId) {
		put("messageId", messageId);
	}

	public String getTitle() {
		return getString("title");
	}

	public void setTitle(String title) {
		put("title", title);
	}

	public String getMessage() {
		return getString("message");
	}

	public void setMessage(String message) {
		put("message", message);
	}

	public Date getStartDate() {
		return getDate("startDate");
	}

	public void setStartDate(Date startDate) {
		put("startDate", startDate);
	}

	public boolean isArchived() {
		return getBoolean("archived");
	}

	public void setArchived(boolean archived) {
		put("archived", archived);
	}

	/**
	 * The query has no constraints, so archived messages come back unless the caller adds a
	 * condition on "archived".
	 */
	public static ParseQuery<AppMessage> getQuery() {
		return ParseQuery.getQuery(AppMessage.class);
	}
}
