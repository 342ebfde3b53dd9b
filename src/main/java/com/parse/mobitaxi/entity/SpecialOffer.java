/*
 * Typed accessors over a Parse object of class SpecialOffer, each reading or writing one named
 * field. getQuery starts a query on that class with no date or order constraints.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

/**
 * An offer shown between its start and end dates, sorted by "order".
 */
@ParseClassName("SpecialOffer")
public class SpecialOffer extends ParseObject {
	public String getTitle() {
		return getString("title");
	}

	public void setTitle(String title) {
		put("title", title);
	}

	public String getText() {
		return getString("text");
	}

	public void setText(String text) {
		put("text", text);
	}

	public Date getStartDate() {
		return getDate("startDate");
	}

	public void setStartDate(Date startDate) {
		put("startDate", startDate);
	}

	/**
	 * A missing end date reads as null.
	 */
	public Date getEndDate() {
		return getDate("endDate");
	}

	public void setEndDate(Date endDate) {
		put("endDate", endDate);
	}

	/**
	 * A missing "order" reads as 0, so such offers sort together with those set to 0.
	 */
	public int getOrder() {
		return getInt("order");
	}

	public void setOrder(int order) {
		put("order", order);
	}

	public static ParseQuery<SpecialOffer> getQuery() {
		return ParseQuery.getQuery(SpecialOffer.class);
	}
}
