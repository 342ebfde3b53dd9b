/*
 * Maps the Parse class "UserDebt", keeping an integer debt tied to a userId and an orderId.
 * Through getInt, any missing key reads back as 0.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("UserDebt")
public class UserDebt extends ParseObject {
	
	public int getUserId(){
		return getInt("userId");
	}
	
	public void setUserId(int userId){
		put("userId", userId);
	}
	
	public int getDebt(){
		return getInt("debt");
	}
	
	public void setDebt(int debt){
		put("debt", debt);
	}
	
	public int getOrderId(){
		return getInt("orderId");
	}
	
	public void setOrderId(int orderId){
		put("orderId", orderId);
	}
	
	public static ParseQuery<UserDebt> getQuery(){
		return ParseQuery.getQuery(UserDebt.class);
	}
	
}
