/*
 * Parse-backed driver filter for a user, holding a minimum rating and a maximum cancel count. Each
 * value is read and written under a string key on the ParseObject, and getQuery starts a query for
 * this class.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("DriverFilter")
public class DriverFilter extends ParseObject {

    public int getUserId() {
        // getInt yields 0 when the key has not been set.
        return getInt("userId");
    }

    public void setUserId(int userId) {
        put("userId", userId);
    }

    public void setMinRating(double minRating) {
        put("minRating", minRating);
    }

    public double getMinRating() {
        return getDouble("minRating");
    }

    public void setMaxCancel(int maxCancel) {
        put("maxCancel", maxCancel);
    }

    public int getMaxCancel() {
        return getInt("maxCancel");
    }

    public static ParseQuery<DriverFilter> getQuery() {
        return ParseQuery.getQuery(DriverFilter.class);
    }
}
