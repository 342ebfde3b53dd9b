/*
 * Maps the Parse class "UserCarRating", keeping a double rating, a userId, a rater id, a
 * punctuality score and a rate date under separate keys. getQuery is the entry point for fetching
 * them.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

@ParseClassName("UserCarRating")
public class UserCarRating extends ParseObject {
	
	public void setUserId(int userId){
		put("userId", userId);
	}
	
	public int getUserId(){
		return getInt("userId");
	}
	
	public void setRating(double rating){
		put("rating", rating);
	}
	
	public double getRating(){
		return getDouble("rating");
	}
	
	public void setRater(int rater){
		put("rater", rater);
	}
	
	public int getRater(){
		return getInt("rater");
	}
	
	public void setPunctuality(Integer punctuality){
		put("punctuality", punctuality);
	}
	
	/**
	 * Built on getInt, so a missing punctuality reads back as 0, never null, even though the
	 * return type is Integer.
	 */
	public Integer getPunctuality(){
		return getInt("punctuality");
	}
	
	public void setRateDate(Date rateDate){
		put("rateDate", rateDate);
	}
	
	public Date getRateDate(){
		return getDate("rateDate");
	}
	
	public static ParseQuery<UserCarRating> getQuery(){
		return ParseQuery.getQuery(UserCarRating.class);
	}
	
}
