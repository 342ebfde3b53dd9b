/*
 * Maps the Parse class "UserRating", storing a double rating, a userId, a rater id and a rate date
 * under their own keys. For missing keys, getInt and getDouble give 0, while getDate gives null.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

@ParseClassName("UserRating")
public class UserRating extends ParseObject {
	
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
	
	public void setRateDate(Date rateDate){
		put("rateDate", rateDate);
	}
	
	public Date getRateDate(){
		return getDate("rateDate");
	}
	
	public static ParseQuery<UserRating> getQuery(){
		return ParseQuery.getQuery(UserRating.class);
	}
}
