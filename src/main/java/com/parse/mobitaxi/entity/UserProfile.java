/*
 * Holds a user's profile as plain fields: personal data, rating, mode, role and status, total
 * debt, car details, car features and four integer amounts. Like the other MobiTaxiObject
 * entities, it saves itself to the "user" resource with MobiTaxiObjectSaver and is found with
 * MobiTaxiObjectFinder. Both run on AsyncTask.THREAD_POOL_EXECUTOR, so calls return immediately
 * and results arrive only through callbacks. findByUserIdInBackground builds a query string and
 * delegates to findByQueryInBackground.
 */
package com.parse.mobitaxi.entity;

import android.os.AsyncTask;

import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.MobiTaxiObjectFinder;
import com.parse.mobitaxi.api.MobiTaxiObjectSaver;
import com.parse.mobitaxi.api.SaveMTCallback;

import java.util.HashMap;
import java.util.Map;

public class UserProfile extends MobiTaxiObject {

    /**
     * Same value as the "user" literal used by the save and find calls, so keep them in step.
     */
    public static final String path = "user";

	/**
	 * Every field is a boxed type or String, so any value never set by the caller or the loaded
	 * data stays null.
	 */
	private Long id;
	private String name;
	private String surname;
	private String gender;
	/**
	 * Years are kept as text, as is carYear, so numeric comparisons or range checks need parsing
	 * first.
	 */
	private String yearOfBirth;
	private Double rating;
	private String mode;
	private Integer totalDebt;
	private Integer userId;
	private String status;
	private String role;
	private String carModel;
	private String carBrand;
	private String carNumber;
	private String carYear;
	private String carColor;
	private Double carRating;
	private Boolean allBeltsWork;
	private Boolean childrenSeat;
	private Boolean nonSmoking;
	private Boolean freeWifi;
	/**
	 * These amounts are boxed Integers. Auto-unboxing one that is null, for example in arithmetic,
	 * throws NullPointerException.
	 */
	private Integer minAmount;
	private Integer kmAmount;
	private Integer forTakeAmount;
    private Integer waitingAmount;

	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getSurname() {
		return surname;
	}
	
	public void setSurname(String surname) {
		this.surname = surname;
	}
	
	public Double getRating() {
		return rating;
	}
	
	public void setRating(Double rating) {
		this.rating = rating;
	}
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public Integer getTotalDebt() {
		return totalDebt;
	}
	
	public void setTotalDebt(Integer totalDebt) {
		this.totalDebt = totalDebt;
	}
	
	public Integer getUserId() {
		return userId;
	}
	
	public void setUserId(Integer userId) {
		this.userId = userId;
	}
	
	public String getYearOfBirth() {
		return yearOfBirth;
	}
	
	public void setYearOfBirth(String yearOfBirth) {
		this.yearOfBirth = yearOfBirth;
	}
	
	public String getRole() {
		return role;
	}
	
	public void setRole(String role) {
		this.role = role;
	}
	
	public String getMode() {
		return mode;
	}
	
	public void setMode(String mode) {
		this.mode = mode;
	}
	
	/**
	 * Returns the boxed field directly, so null is possible, unlike the Parse-backed car option
	 * getters that fall back to false.
	 */
	public Boolean isAllBeltsWork() {
		return allBeltsWork;
	}
	
	public void setAllBeltsWork(Boolean allBeltsWork) {
		this.allBeltsWork = allBeltsWork;
	}
	
	public Boolean isChildrenSeat() {
		return childrenSeat;
	}
	
	public void setChildrenSeat(Boolean childrenSeat) {
		this.childrenSeat = childrenSeat;
	}
	
	public Boolean isFreeWifi() {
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
	
	public String getCarColor() {
		return carColor;
	}
	
	public void setCarColor(String carColor) {
		this.carColor = carColor;
	}
	
	public String getCarModel() {
		return carModel;
	}
	
	public void setCarModel(String carModel) {
		this.carModel = carModel;
	}
	
	public String getCarBrand() {
		return carBrand;
	}
	
	public void setCarBrand(String carBrand) {
		this.carBrand = carBrand;
	}
	
	public String getCarNumber() {
		return carNumber;
	}
	
	public void setCarNumber(String carNumber) {
		this.carNumber = carNumber;
	}
	
	public Double getCarRating() {
		return carRating;
	}
	
	public void setCarRating(Double carRating) {
		this.carRating = carRating;
	}
	
	public String getCarYear() {
		return carYear;
	}
	
	public void setCarYear(String carYear) {
		this.carYear = carYear;
	}
	
	public String getGender() {
		return gender;
	}
	
	public void setGender(String gender) {
		this.gender = gender;
	}
	
	public Integer getForTakeAmount() {
		return forTakeAmount;
	}
	
	public void setForTakeAmount(Integer forTakeAmount) {
		this.forTakeAmount = forTakeAmount;
	}
	
	public Integer getKmAmount() {
		return kmAmount;
	}
	
	public void setKmAmount(Integer kmAmount) {
		this.kmAmount = kmAmount;
	}
	
	public Integer getMinAmount() {
		return minAmount;
	}
	
	public void setMinAmount(Integer minAmount) {
		this.minAmount = minAmount;
	}

    public Integer getWaitingAmount() {
        return waitingAmount;
    }

    public void setWaitingAmount(Integer waitingAmount) {
        this.waitingAmount = waitingAmount;
    }

    /**
     * No callback is handed to the saver, so this call returns no outcome to the caller.
     */
    @Override
	public void saveInBackground() {
		new MobiTaxiObjectSaver(this, "user").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Passes the callback to the saver task so the caller can get the outcome.
	 */
	@Override
	public void saveInBackground(SaveMTCallback callback) {
		new MobiTaxiObjectSaver(callback, this, "user").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Gives the concrete class to code that handles this object as a MobiTaxiObject.
	 */
	@Override
	public Class getTClass() {
		return UserProfile.class;
	}

	/**
	 * For userId 7 the query sent is "where o.userId = 7", with the int concatenated as a bare
	 * number.
	 */
	public static void findByUserIdInBackground(int userId, FindMTCallback<UserProfile> callback){
		String query = "where o.userId = " + userId;
		findByQueryInBackground(query, callback);
	}

	/**
	 * The id is sent as the "id" parameter exactly as given, with no parsing or check here.
	 */
	public static void findByIdInBackground(String objectId, FindMTCallback<UserProfile> callback){
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", objectId);
		new MobiTaxiObjectFinder<UserProfile>(callback, "user", UserProfile.class, params)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The query text is forwarded under key "query" without change, so callers must build it in
	 * the form the server accepts.
	 */
	public static void findByQueryInBackground(String query, FindMTCallback<UserProfile> callback){
		Map<String, String> params = new HashMap<String, String>();
		params.put("query", query);
		new MobiTaxiObjectFinder<UserProfile>(callback, "user", UserProfile.class, params)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
