/*
 * Maps the Parse-backed taxi order record to typed getters and setters, each of which reads or
 * writes one named key on the underlying ParseObject. The static query helper builds fetches of up
 * to 1000 orders, and compareTo gives a status-first ordering for sorting loaded orders. Setters
 * only change the local object; storing the change is left to the ParseObject save calls.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

/**
 * The annotation binds this subclass to the "ParseTaxiOrder" class name on the Parse backend, so
 * queries and saves use that collection.
 */
@ParseClassName("ParseTaxiOrder")
public class ParseTaxiOrder extends ParseObject implements
		Comparable<ParseTaxiOrder> {
	public int getOrderId() {
		return getInt("orderId");
	}

	public void setOrderId(int orderId) {
		put("orderId", orderId);
	}

	public int getUserId() {
		return getInt("userId");
	}

	public void setUserId(int userId) {
		put("userId", userId);
	}

	public String getStatus() {
		return getString("status");
	}

	public void setStatus(String status) {
		put("status", status);
	}

	public int getPerformerId() {
		return getInt("performerId");
	}

	public void setPerformerId(int performerId) {
		put("performerId", performerId);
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

	/**
	 * getInt returns a primitive int that is autoboxed, so this Integer getter never returns null
	 * even though the setter accepts one.
	 */
	public Integer getPrice() {
		return getInt("price");
	}

	public void setPrice(Integer price) {
		put("price", price);
	}

	public Integer getPoints() {
		return getInt("points");
	}

	public void setPoints(Integer points) {
		put("points", points);
	}

	public Integer getPriceInCash() {
		return getInt("priceInCash");
	}

	public void setPriceInCash(Integer priceInCash) {
		put("priceInCash", priceInCash);
	}

	public String getTime() {
		return getString("time");
	}

	public void setTime(String time) {
		put("time", time);
	}

	/**
	 * This no-argument method is a separate overload from ParseObject.getDate(String), which it
	 * calls with the "date" key.
	 */
	public Date getDate() {
		return getDate("date");
	}

	public void setDate(Date date) {
		put("date", date);
	}
	/**
	 * getBoolean yields a primitive that is boxed here, so callers receive a non-null Boolean.
	 */
	public Boolean isPointsPay() {
		return getBoolean("pointsPay");
	}

	public void setPointsPay(Boolean pointsPay) {
		put("pointsPay", pointsPay);
	}

	public Double getFromLatitude() {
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

	public Double getDistance() {
		return getDouble("distance");
	}

	public void setDistance(Double distance) {
		put("distance", distance);
	}

	public Boolean hasChildrenSeat() {
		return getBoolean("childrenSeat");
	}

	public void setChildrenSeat(Boolean childrenSeat) {
		put("childrenSeat", childrenSeat);
	}

	public Boolean isNonSmoking() {
		return getBoolean("nonSmoking");
	}

	public void setNonSmoking(Boolean nonSmoking) {
		put("nonSmoking", nonSmoking);
	}

	public Boolean hasFreeWifi() {
		return getBoolean("freeWifi");
	}

	public void setFreeWifi(Boolean freeWifi) {
		put("freeWifi", freeWifi);
	}

	public Boolean doAllBeltsWork() {
		return getBoolean("allBeltsWork");
	}

	public void setAllBeltsWork(Boolean allBeltsWork) {
		put("allBeltsWork", allBeltsWork);
	}

	public Boolean hasAirConditioner() {
		return getBoolean("airConditioner");
	}

	public void setAirConditioner(Boolean airConditioner) {
		put("airConditioner", airConditioner);
	}


	/**
	 * The query is capped at 1000 results per fetch, so larger result sets need paging by the
	 * caller.
	 */
	public static ParseQuery<ParseTaxiOrder> getQuery() {
		return ParseQuery.getQuery(ParseTaxiOrder.class).setLimit(1000);
	}

	/**
	 * Orders sort in three groups: archived first, then any other status, then in-work last;
	 * within one group they sort by ascending date. For example, an in-work order compared with an
	 * archived one returns 1, and the reverse comparison returns -1. Both orders need a non-null
	 * status and date, because equals and compareTo are called on them directly.
	 */
	public int compareTo(ParseTaxiOrder another) {
		// Here this order is in work, so it ranks after anything that is not also in work.
		if (this.getStatus().equals("ORDER_IN_WORK")) {
			if (another.getStatus().equals("ORDER_IN_WORK")) {
				return this.getDate().compareTo(another.getDate());
			} else
				return 1;
		} else if (this.getStatus().equals("ORDER_ARCHIVED")) {
			// An archived order ranks before every order that is not archived.
			if (another.getStatus().equals("ORDER_ARCHIVED"))
				return this.getDate().compareTo(another.getDate());
			else
				return -1;
		} else {
			// Here this order is in neither named status; two such orders compare by date, and an
			// in-work order ranks after it.
			if (!another.getStatus().equals("ORDER_IN_WORK") && !another.getStatus().equals("ORDER_ARCHIVED"))
				return this.getDate().compareTo(another.getDate());
			else if (another.getStatus().equals("ORDER_IN_WORK"))
				return -1;
		}
		// Reached only when this order is in neither named status and the other is archived, so
		// the archived one sorts first.
		return 1;
	}

}
