/*
 * Holds a phone number, a code sent by SMS and a confirmed flag as a Parse record. A caller can
 * look up the record by phone number with getQuery, compare the code, and then call
 * setConfirmed(true) and save.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("SMSCode")
public class SMSCode extends ParseObject {
	public String getPhoneNumber() {
		return getString("phoneNumber");
	}

	public void setPhoneNumber(String phoneNumber) {
		put("phoneNumber", phoneNumber);
	}
	
	public String getCode() {
		return getString("code");
	}
	
	public void setConfirmed(boolean confirmed) {
		put("confirmed", confirmed);
	}

	/**
	 * getBoolean yields a primitive boolean, so this getter returns a plain true or false.
	 */
	public boolean isConfirmed() {
		return getBoolean("confirmed");
	}
	
	public void setCode(String code) {
		put("code", code);
	}

	public static ParseQuery<SMSCode> getQuery() {
		return ParseQuery.getQuery(SMSCode.class);
	}
}
