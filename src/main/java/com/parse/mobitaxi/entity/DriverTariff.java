/*
 * Parse-backed tariff for a user, holding four whole-number amounts: minimum, per kilometre, for
 * take and waiting. Each is stored under its own string key, and getQuery starts a query over this
 * class.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("DriverTariff")
public class DriverTariff extends ParseObject {

    public int getUserId() {
        return getInt("userId");
    }

    public void setUserId(int userId) {
        put("userId", userId);
    }

    public int getMinAmount() {
        // getInt returns 0 for an unset key, so a tariff that was never filled in reads as zero
        // amounts instead of failing.
        return getInt("minAmount");
    }

    public void setMinAmount(int minAmount) {
        put("minAmount", minAmount);
    }

    public int getKmAmount() {
        return getInt("kmAmount");
    }

    public void setKmAmount(int kmAmount) {
        put("kmAmount", kmAmount);
    }

    public int getForTakeAmount() {
        return getInt("forTakeAmount");
    }

    public void setForTakeAmount(int forTakeAmount) {
        put("forTakeAmount", forTakeAmount);
    }

    public int getWaitingAmount() {
        return getInt("waitingAmount");
    }

    public void setWaitingAmount(int waitingAmount) {
        put("waitingAmount", waitingAmount);
    }

    /**
     * Queries are typed to DriverTariff, so results come back as this subclass.
     */
    public static ParseQuery<DriverTariff> getQuery() {
        return ParseQuery.getQuery(DriverTariff.class);
    }
}
