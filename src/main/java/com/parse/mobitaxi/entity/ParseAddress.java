/*
 * Parse-backed saved trip address for a user. It holds city and country, main and additional lines
 * for the pickup and destination, their coordinates, and a use count. Each property maps to one
 * string key on the ParseObject, and getQuery starts a query over this class.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("ParseAddress")
public class ParseAddress extends ParseObject {

    public int getUserId() {
        return getInt("userId");
    }

    public void setUserId(int userId) {
        put("userId", userId);
    }

    public String getCity() {
        return getString("city");
    }

    public void setCity(String city) {
        put("city", city);
    }

    public String getCountry() {
        return getString("country");
    }

    public void setCountry(String country) {
        put("country", country);
    }

    public String getFromMain() {
        // getString returns null when the key is unset, so callers must handle a missing address
        // line.
        return getString("fromMain");
    }

    public void setFromMain(String fromMain) {
        put("fromMain", fromMain);
    }

    public String getFromAdditional() {
        return getString("fromAdditional");
    }

    public void setFromAdditional(String fromAdditional) {
        put("fromAdditional", fromAdditional);
    }

    public String getToMain() {
        return getString("toMain");
    }

    public void setToMain(String toMain) {
        put("toMain", toMain);
    }

    public String getToAdditional() {
        return getString("toAdditional");
    }

    public void setToAdditional(String toAdditional) {
        put("toAdditional", toAdditional);
    }

    public Double getFromLatitude() {
        // getDouble returns a primitive that is boxed here, so an unset coordinate comes back as
        // 0.0, not null.
        return getDouble("fromLatitude");
    }

    public void setFromLatitude(Double fromLatitude) {
        put("fromLatitude", fromLatitude);
    }

    public Double getFromLongitude() {
        return getDouble("fromLongitude");
    }

    public void setFromLongitude(Double fromLongitude) {
        put("fromLongitude", fromLongitude);
    }

    public Double getToLatitude() {
        return getDouble("toLatitude");
    }

    public void setToLatitude(Double toLatitude) {
        put("toLatitude", toLatitude);
    }

    public Double getToLongitude() {
        return getDouble("toLongitude");
    }

    public void setToLongitude(Double toLongitude) {
        put("toLongitude", toLongitude);
    }

    public int getUseFrequency() {
        // Reads 0 when the key has not been set, so an address that was never used and one with no
        // stored count read the same.
        return getInt("useFrequency");
    }

    public void setUseFrequency(int useFrequency) {
        put("useFrequency", useFrequency);
    }

    public static ParseQuery<ParseAddress> getQuery() {
        // Queries are typed to ParseAddress, so results come back as this subclass.
        return ParseQuery.getQuery(ParseAddress.class);
    }
}
