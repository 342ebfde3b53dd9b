/*
 * Holds one taxi order as plain fields with getters and setters, ranks orders by status group and
 * date, and starts background saves and lookups. Every network call builds a helper task from the
 * api package and runs it with executeOnExecutor on AsyncTask.THREAD_POOL_EXECUTOR. As a result,
 * calls return at once, can run in parallel with each other, and hand back their outcome only
 * through the callback passed in. Saves and id or query lookups name the resource with the literal
 * "taxiorder", which equals path. The filtered search instead hands a TaxiOrderFilter to
 * FilteredTaxiOrder as the task argument.
 */
package com.parse.mobitaxi.entity;

import android.os.AsyncTask;

import com.parse.mobitaxi.api.FilteredTaxiOrder;
import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.MobiTaxiObjectFinder;
import com.parse.mobitaxi.api.MobiTaxiObjectSaver;
import com.parse.mobitaxi.api.SaveMTCallback;
import com.parse.mobitaxi.api.TaxiOrderFilter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaxiOrder extends MobiTaxiObject implements Comparable<TaxiOrder>{

	/**
	 * Resource name for orders. The saver and finder calls below repeat the same literal instead
	 * of reading this constant, so a rename must change both.
	 */
	public static final String path = "taxiorder";

	/**
	 * These two are primitive ints, so an order that never had them assigned reads back 0 rather
	 * than null. Every other field is a boxed type or reference that stays null until it is set.
	 */
	private int id;
	private int orderId;
	private String city;
	private String country;
	private Date date;
	private String time;
	private String fromAddress;
	private Double fromLatitude;
	private Double fromLongitude;
	private String destAddress;
	private Double destLatitude;
	private Double destLongitude;
	private Double distance;
	private Integer price;
	private Integer priceInCash;
	private Boolean pointsPay;
	private Integer points;
	private String status;
	private Integer userId;
	private Integer performerId;
	private Boolean freeWifi;
	private Boolean nonSmoking;
	private Boolean childrenSeat;
	private Boolean airConditioner;
	private Boolean allBeltsWork;
	private String comment;
	private Boolean controlled;
	private Date userDate;
    private Long taxiStationId;
    private String phone;
    private String contactName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String from) {
		this.fromAddress = from;
	}

	public Double getFromLatitude() {
		return fromLatitude;
	}

	public void setFromLatitude(Double fromLatitude) {
		this.fromLatitude = fromLatitude;
	}

	public Double getFromLongitude() {
		return fromLongitude;
	}

	public void setFromLongitude(Double fromLongitude) {
		this.fromLongitude = fromLongitude;
	}

	public String getDestAddress() {
		return destAddress;
	}

	public void setDestAddress(String destination) {
		this.destAddress = destination;
	}

	public Double getDestLatitude() {
		return destLatitude;
	}

	public void setDestLatitude(Double destLatitude) {
		this.destLatitude = destLatitude;
	}

	public Double getDestLongitude() {
		return destLongitude;
	}

	public void setDestLongitude(Double destLongitude) {
		this.destLongitude = destLongitude;
	}

	public Double getDistance() {
		return distance;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}

	public Integer getPrice() {
		return price;
	}

	public void setPrice(Integer price) {
		this.price = price;
	}

	public Integer getPriceInCash() {
		return priceInCash;
	}

	public void setPriceInCash(Integer priceInCash) {
		this.priceInCash = priceInCash;
	}

	public Boolean getPointsPay() {
		return pointsPay;
	}

	public void setPointsPay(Boolean pointsPay) {
		this.pointsPay = pointsPay;
	}

	public Integer getPoints() {
		return points;
	}

	public void setPoints(Integer points) {
		this.points = points;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Integer getPerformerId() {
		return performerId;
	}

	public void setPerformerId(Integer performerId) {
		this.performerId = performerId;
	}

	/**
	 * The feature flags are boxed Booleans returned as stored. An unset flag comes back null, and
	 * unboxing it in a condition throws NullPointerException.
	 */
	public Boolean hasFreeWifi() {
		return freeWifi;
	}

	public void setFreeWifi(Boolean freeWifi) {
		this.freeWifi = freeWifi;
	}

	public Boolean isNonSmoking() {
		return nonSmoking;
	}

	public void setNonSmoking(Boolean nonSmoking) {
		this.nonSmoking = nonSmoking;
	}

	public Boolean hasChildrenSeat() {
		return childrenSeat;
	}

	public void setChildrenSeat(Boolean childrenSeat) {
		this.childrenSeat = childrenSeat;
	}

	public Boolean hasAirConditioner() {
		return airConditioner;
	}

	public void setAirConditioner(Boolean airConditioner) {
		this.airConditioner = airConditioner;
	}

	public Boolean doAllBeltsWork() {
		return allBeltsWork;
	}

	public void setAllBeltsWork(Boolean allBeltsWork) {
		this.allBeltsWork = allBeltsWork;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Boolean isControlled() {
		return controlled;
	}

	public void setControlled(Boolean controlled) {
		this.controlled = controlled;
	}

	public Date getUserDate() {
		return userDate;
	}

	public void setUserDate(Date userDate) {
		this.userDate = userDate;
	}

    public Long getTaxiStationId() {
        return taxiStationId;
    }

    public void setTaxiStationId(Long taxiStationId) {
        this.taxiStationId = taxiStationId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    /**
     * Sorts orders into groups: ORDER_ARCHIVED first, then other statuses such as ORDER_ACTIVE,
     * then ORDER_IN_WORK. Dates are compared ascending only when both orders share one of those
     * three statuses. For example, an archived order against an active one returns -1 and the
     * reverse returns 1, while two in-work orders return the comparison of their dates. Status
     * strings are matched exactly. A null status, or a null date in a same-status comparison,
     * throws NullPointerException.
     */
    @Override
	public int compareTo(TaxiOrder another) {
		// Default for cases the branches leave alone, placing this order after the other, such as
		// an in-work order against any order that is not in work.
		int result = 1;
		if(getStatus().equals("ORDER_IN_WORK")){
			if(another.getStatus().equals("ORDER_IN_WORK")){
				result = getDate().compareTo(another.getDate());
			}
		}else if(getStatus().equals("ORDER_ARCHIVED")){
			if(another.getStatus().equals("ORDER_ARCHIVED")){
				result = getDate().compareTo(another.getDate());
			}else {
				// An archived order goes before any order that is not archived.
				result = -1;
			}
		}else{
			if(another.getStatus().equals("ORDER_ACTIVE")){
				result = getDate().compareTo(another.getDate());
			}else if(another.getStatus().equals("ORDER_IN_WORK")){
				// An order that is neither archived nor in work goes before an in-work one.
				// Against an archived order, the default 1 stands.
				result = -1;
			}
		}
		return result;
	}

	/**
	 * No callback is handed to the saver, so this call gives the caller no outcome.
	 */
	@Override
	public void saveInBackground() {
		new MobiTaxiObjectSaver(this, "taxiorder").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Same save, with the callback handed to the task so the outcome can reach the caller.
	 */
	@Override
	public void saveInBackground(SaveMTCallback callback){
		new MobiTaxiObjectSaver(callback, this, "taxiorder").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public Class getTClass() {
		return TaxiOrder.class;
	}

	public static List<TaxiOrder> find() throws Exception{
		return null;
	}
	
	/**
	 * The id string goes into the request parameters under key "id" unchanged, and
	 * MobiTaxiObjectFinder delivers the result through callback.
	 */
	public static void findByIdInBackground(String objectId, FindMTCallback<TaxiOrder> callback){
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", objectId);
		new MobiTaxiObjectFinder<TaxiOrder>(callback, "taxiorder", TaxiOrder.class, params)
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * The query text is forwarded unchanged under key "query" with no checks here. It must already
	 * be in the form the server accepts, like the "where o.userId = ..." strings built by the
	 * other entity classes.
	 */
	public static void findByQueryInBackground(String query, FindMTCallback<TaxiOrder> callback){
		Map<String, String> params = new HashMap<String, String>();
		params.put("query", query);
		new MobiTaxiObjectFinder<TaxiOrder>(callback, "taxiorder", TaxiOrder.class, params)
													.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	//filter parameters
	//userId (driver),
	//considerPrice (whether or not to consider driver price),
	//latitude,
	//longitude,
	//radius,
	//rating,
	//cancels,
	//carOptionValuesSet (whether or not there are driver car option requests),
	//driverTariffValuesSet (whether or not driver tariff values are set)
	public static void getFilteredOrdersInBackground(int userId, boolean considerPrice,
													 double latitude, double longitude,
													 double radius, double rating, int cancels, boolean carOptionValuesSet,
													 boolean driverTariffValuesSet,
													 FindMTCallback callback){
		// Unlike the other lookups, the criteria travel as the task's execute argument instead of
		// constructor parameters. The callback is a raw FindMTCallback, so its result type is not
		// checked at compile time.
		TaxiOrderFilter filter = new TaxiOrderFilter(userId, considerPrice, latitude, longitude, radius,
				rating, cancels, carOptionValuesSet, driverTariffValuesSet);
		new FilteredTaxiOrder(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filter);
	}
}
