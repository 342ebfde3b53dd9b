/*
 * Stores on Parse the time at which a given user read a given message, keyed by integer user and
 * message ids. One getQuery helper returns an unbounded query builder over these records.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

@ParseClassName("ReadMessage")
public class ReadMessage extends ParseObject {
	public int getUserId() {
		return getInt("userId");
	}

	public void setUserId(int userId) {
		put("userId", userId);
	}

	public int getMessageId() {
		return getInt("messageId");
	}

	public void setMessageId(int messageId) {
		put("messageId", messageId);
	}

	public void setReadDate(Date date) {
		put("readDate", date);
	}
	
	public Date getReadDate() {
		return getDate("readDate");
	}

	/**
	 * No limit is set here, so the SDK's default result limit applies.
	 */
	public static ParseQuery<ReadMessage> getQuery() {
		return ParseQuery.getQuery(ReadMessage.class);
	}

}
