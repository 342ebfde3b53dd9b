/*
 * Maps the Parse class "UserCarOption" to one user's car features. Each value is stored under its
 * own key with put and read back with getInt or getBoolean, and getQuery is the starting point for
 * fetching such records.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("UserCarOption")
public class UserCarOption extends ParseObject{
	
	public int getUserId(){
		return getInt("userId");
	}
	public void setUserId(int value){
		put("userId", value);
	}
	
	/**
	 * getBoolean yields false for a missing key, so these getters never return null despite the
	 * boxed return type.
	 */
	public Boolean hasChildrenSeat(){
		return getBoolean("childrenSeat");
	}
	public void setChildrenSeat(Boolean value){
		put("childrenSeat", value);
	}
	
	public Boolean isNonSmoking(){
		return getBoolean("nonSmoking");
	}
	public void setNonSmoking(Boolean value){
		put("nonSmoking", value);
	}
	
	public Boolean hasFreeWifi(){
		return getBoolean("freeWifi");
	}
	public void setFreeWifi(Boolean value){
		put("freeWifi", value);
	}
	
	public Boolean doAllBeltsWork(){
		return getBoolean("allBeltsWork");
	}
	public void setAllBeltsWork(Boolean value){
		put("allBeltsWork", value);
	}
	
	public Boolean hasAirConditioner(){
		return getBoolean("airConditioner");
	}
	public void setAirConditioner(Boolean value){
		put("airConditioner", value);
	}
	
	/**
	 * The limit of 1000 lets one query return up to that many rows.
	 */
	public static ParseQuery<UserCarOption> getQuery(){
		return ParseQuery.getQuery(UserCarOption.class).setLimit(1000);
	}
}
