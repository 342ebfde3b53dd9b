/*
 * Typed access to a Parse "UserMessage" row holding the writer's id, a title, the text and a date;
 * setters only change the local object, which reaches the server when saved.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

/**
 * A message a user writes to the service.
 */
@ParseClassName("UserMessage")
public class UserMessage extends ParseObject {
	public int getUserId() {
		return getInt("userId");
	}

	public void setUserId(int userId) {
		put("userId", userId);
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

	/**
	 * Null when no date was ever set.
	 */
	public Date getDate() {
		return getDate("date");
	}

	public void setDate(Date date) {
		put("date", date);
	}

	public static ParseQuery<UserMessage> getQuery() {
		return ParseQuery.getQuery(UserMessage.class);
	}
}
